package com.iflytek.thread;

import android.os.HandlerThread;

import com.iflytek.thread.pool.ThreadPools;

import java.util.concurrent.Executor;

/**
 * 异步任务调度工具类<br/>
 * 调度策略：
 * 1）默认线程池的核心线程数为CPU核数（最多4个），最多允许8个线程，超过核心线程数量后的线程空闲5s将被回收，
 *    等待队列容量为16，被拒绝的任务交给单线程执行器运行
 * 2）Cached线程池中的线程，如果在指定空闲时间内空闲，该线程自动被回收（10s）
 * 可以通过post(Runnable, cached)将较长时间的异步任务放入到Cached的线程池中运行
 */

public class ThreadHelper {

    /**
     * 获取一个HandlerThread对象
     * @param id Thread的唯一标识
     * @param name handlerThread的名字
     * @param priority handlerThread的优先级
     * @return {@link HandlerThread}
     */
    public static HandlerThread obtainHandlerThread(int id, String name, int priority) {
        // When a live thread is already registered under id, it is returned as is and name and
        // priority have no effect.
        return ThreadPools.getHandlerThread(id, name, priority);
    }

    /**
     * 获取一个Executor
     *
     * @param cached 是否缓存线程
     * @return {@link Executor}
     */
    public static Executor getExecutor(boolean cached) {
        // The default pool hands overflow to one serial thread, so long tasks there can hold up
        // others. Pass true for those.
        return cached ? ThreadPools.getCachedExecutor() : ThreadPools.getDefaultExecutor();
    }

    /**
     * 异步执行Runnable
     *
     * @param runnable {@link Runnable}
     */
    public static void post(final Runnable runnable) {
        // Always uses the default, bounded pool.
        runOnExecutor(runnable, false);
    }


    /**
     * 异步执行Runnable
     *
     * @param runnable {@link Runnable}
     * @param cache    是否缓存本线程
     */
    public static void post(final Runnable runnable, boolean cache) {
        runOnExecutor(runnable, cache);
    }

    static private void runOnExecutor(final Runnable runnable, boolean cache) {
        getExecutor(cache).execute(runnable);
    }

}
