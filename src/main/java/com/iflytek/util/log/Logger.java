/*
 * Thin wrapper over android.util.Log; d, i and w always write, and only callers that test
 * isEnabled skip work when debugging is off.
 */
package com.iflytek.util.log;

import android.util.Log;

/**
 * 库内统一的日志门面，输出到 {@link android.util.Log}。
 * 调用方用 {@link #isEnabled()} 判断是否需要拼接调试日志。
 */
public final class Logger {

    /** 打开调试日志的开关：adb shell setprop log.tag.iflytek DEBUG */
    private static final String SWITCH_TAG = "iflytek";

    private Logger() {
    }

    /**
     * True when debug logging is switched on for the library's tag.
     */
    public static boolean isEnabled() {
        return Log.isLoggable(SWITCH_TAG, Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        // String.valueOf lets a null message log as "null" instead of reaching Log as null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
