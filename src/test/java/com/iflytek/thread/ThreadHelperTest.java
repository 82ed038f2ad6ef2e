package com.iflytek.thread;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadHelperTest {

    @Test
    public void postedTasksRunOnBothPools() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(2);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        };
        ThreadHelper.post(task);
        ThreadHelper.post(task, true);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
