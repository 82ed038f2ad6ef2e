/*
 * Polls a condition for up to 1000 rounds. Each round idles the Robolectric main looper and sleeps
 * 10 ms so background threads can post results, which bounds the wait near ten seconds.
 */
package com.iflytek;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Runs the main looper of a Robolectric test until a condition holds.
 */
public final class MainLooper {

    public interface Condition {
        boolean holds();
    }

    private MainLooper() {
    }

    public static void idleUntil(Condition condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted during the final sleep, so the assertion sees it
        // before failing on a still-false condition.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.holds());
    }
}
