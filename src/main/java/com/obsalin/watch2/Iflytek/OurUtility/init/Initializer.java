/*
 * Calls OurHttpClient.configure(30, 30, 30) on the first call only; the synchronized flag turns
 * repeated or concurrent calls into no-ops.
 */
package com.obsalin.watch2.Iflytek.OurUtility.init;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

/**
 * Sets up the shared HTTP client once, before the first request.
 */
public class Initializer {

    private static boolean initialized;

    public static synchronized void initialize() {
        if (!initialized) {
            OurHttpClient.configure(30, 30, 30);
            initialized = true;
        }
    }
}
