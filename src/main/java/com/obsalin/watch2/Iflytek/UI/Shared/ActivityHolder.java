/*
 * Tracks which Activity is in the foreground so that code with no Activity of its own can still
 * reach one. register hooks the application's lifecycle callbacks. A resume stores that Activity
 * in a static weak reference, and a pause of the same Activity clears it. getCurrentActivity
 * therefore returns null before register has run, between a pause and the next resume, and once
 * the Activity has been garbage collected.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Knows the Activity in front, for messages from parts that have none.
 */
public class ActivityHolder {

    /**
     * Weak, so the stored Activity can still be garbage collected. Starts empty, so the getter
     * returns null until the first resume.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);

    /**
     * May return null, so callers must check the result.
     */
    public static Activity getCurrentActivity() {
        return current.get();
    }

    /**
     * Follows the resumed Activity of the application from now on.
     */
    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Compared by identity, so a pause only clears the reference when the paused
                // Activity is the one stored. A pause arriving after another Activity has already
                // resumed therefore leaves the newer one in place.
                if (current.get() == activity) {
                    current = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
