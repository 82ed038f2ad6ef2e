/*
 * Checks ThreadHelper's two post overloads and that LooperHandlers built from one HandlerConfig
 * share a single background Looper. Each test counts down a CountDownLatch from the worker side
 * and waits up to five seconds. A task or message that never runs therefore fails the test instead
 * of hanging it.
 */
package com.iflytek.thread;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import com.iflytek.thread.config.HandlerConfig;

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
        // The same task goes through each overload once, so the latch reaches zero only if both
        // runs happen.
        ThreadHelper.post(task, true);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void handlersOfOneConfigShareTheirOwnThread() throws InterruptedException {
        final CountDownLatch handled = new CountDownLatch(2);
        HandlerConfig config = new HandlerConfig(7, "test-looper");
        LooperHandler first = new LooperHandler(config) {
            @Override
            protected void onMessage(Message msg) {
                handled.countDown();
            }
        };
        LooperHandler second = new LooperHandler(config) {
            @Override
            protected void onMessage(Message msg) {
                handled.countDown();
            }
        };
        // One config must give one Looper, and not the main one, so messages are handled off the
        // main thread.
        assertSame(first.getLooper(), second.getLooper());
        assertTrue(first.getLooper() != Looper.getMainLooper());
        // One message per handler; each subclass counts down once in onMessage, so both handlers
        // must receive their message.
        first.sendEmptyMessage(1);
        second.sendEmptyMessage(2);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }
}
