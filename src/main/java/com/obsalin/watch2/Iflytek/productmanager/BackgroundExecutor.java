/*
 * Runs background work on one shared thread pool behind a lazily created singleton Executor.
 * ProductRepository hands it the product cache file write so that disk work stays off the network
 * callback thread.
 */
package com.obsalin.watch2.Iflytek.productmanager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor implements Executor {

    private static volatile BackgroundExecutor instance;
    private ThreadPoolExecutor threadPool;
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    private static final TimeUnit KEEP_ALIVED_UNIT = TimeUnit.SECONDS;

    private BackgroundExecutor() {
        // The queue is unbounded, so the pool runs at most 36 threads at once and any further
        // tasks wait in the queue instead of the pool growing toward 40.
        threadPool = new ThreadPoolExecutor(36, 40, 120L,
                KEEP_ALIVED_UNIT, workQueue);
    }

    public static synchronized Executor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    @Override
    public void execute(Runnable command) {
        threadPool.execute(command);
    }
}
