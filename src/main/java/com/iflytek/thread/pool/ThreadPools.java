/*
 * Lazily creates process-wide executors and a registry of HandlerThreads, each built once under
 * the class lock by its synchronized getter. Tasks the default pool rejects go to the
 * single-thread serial executor, while the cached pool grows without bound. All three pools name
 * their threads from one shared counter.
 */
package com.iflytek.thread.pool;

import android.os.HandlerThread;
import android.util.SparseArray;

import com.iflytek.util.log.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    /**
     * 获取HandlerThread，相同id的线程仍存活时直接复用
     * @param id HandlerThread唯一标识
     * @param name 线程名称
     * @param priority 优先级
     * @return {@link HandlerThread}
     */
    public static HandlerThread getHandlerThread(int id, String name, int priority) {
        return obtainHandlerThread(id, name, priority);
    }

    private static Executor defaultExecutor;

    private static Executor cachedExecutor;

    private static Executor serialExecutor;

    /**
     * One counter serves all pools, so thread numbers are unique across them but not contiguous
     * within any one.
     */
    final static private ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "iFlyIME #" + threadCounter.getAndIncrement());
        }
    };

    final static private RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

            if (Logger.isEnabled()) {
                Logger.d("ThreadPool", "rejectedExecution, execute in cached executor");
            }

            // Rejected tasks are not dropped; they run one at a time on the serial executor.
            getSerialExecutor().execute(r);
        }
    };

    public final static synchronized Executor getDefaultExecutor() {

        if (null == defaultExecutor) {
            // On an 8-core device: 4 core threads take the first 4 tasks, the next 16 wait in the
            // queue, 4 more threads are added up to the maximum of 8, and the 25th concurrent task
            // goes to rejectionHandler. Threads above the core count end after 5 s idle.
            final int availableCores = Math.min(Runtime.getRuntime().availableProcessors(), 4);

            final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(16);

            defaultExecutor = new ThreadPoolExecutor(availableCores, 8, 5000, TimeUnit.MILLISECONDS, queue, threadFactory, rejectionHandler);
        }

        return defaultExecutor;
    }

    private static SparseArray<HandlerThread> handlerThreads;

    private static synchronized HandlerThread obtainHandlerThread(int id, String name, int priority) {

        if (null == handlerThreads) {
            handlerThreads = new SparseArray<HandlerThread>();
        }

        HandlerThread t = handlerThreads.get(id);

        // A missing or dead thread is replaced; while the stored thread is alive, the name and
        // priority of later calls are ignored.
        if (null == t || !t.isAlive()) {

            t = new HandlerThread(name, priority);
            t.start();

            handlerThreads.put(id, t);
        }

        return t;
    }

    public final static synchronized Executor getCachedExecutor() {

        if (null == cachedExecutor) {
            // SynchronousQueue holds nothing, so each task with no idle thread available starts a
            // new one; with a core size of 0, every thread ends after 10 s idle.
            cachedExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 10000, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),
                    threadFactory);
        }

        return cachedExecutor;
    }

    private final static synchronized Executor getSerialExecutor() {

        if (null == serialExecutor) {
            serialExecutor = Executors.newSingleThreadExecutor(threadFactory);
        }

        return serialExecutor;
    }
}
