/*
 * Formats server times given in seconds with shared SimpleDateFormat instances, and parses text
 * back to milliseconds. Each instance is locked while in use, since SimpleDateFormat keeps state
 * between calls.
 */
package com.obsalin.watch2.Iflytek.common.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server times are seconds since the epoch; they are shown in the given format.
 */
public class TimeFormatter {

    /**
     * Shared instances: every method here locks the one it uses, and callers using them directly
     * need the same lock.
     */
    public static final SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * A numeric text in seconds gives the formatted time; any other text is returned as it is.
     */
    public static String format(String timestamp, SimpleDateFormat format) {
        // Empty, null or non-digit text, such as "-5" or "12.3", comes back unchanged instead of
        // failing.
        if (TextUtils.isEmpty(timestamp) || !TextUtils.isDigitsOnly(timestamp)) {
            return timestamp;
        }
        return format(Long.parseLong(timestamp), format);
    }

    public static String format(long seconds, SimpleDateFormat format) {
        synchronized (format) {
            // Seconds become Date's milliseconds: 1 gives 1000.
            return format.format(new Date(seconds * 1000L));
        }
    }

    /**
     * The reverse of format: the time that the text shows in that format, in milliseconds; 0
     * when it can't be read. Parsed strictly: "25:99" is refused, not rolled over.
     */
    public static long parseToMillis(String text, SimpleDateFormat format) {
        if (TextUtils.isEmpty(text)) {
            return 0L;
        }
        try {
            synchronized (format) {
                // Cloned under the lock so that setLenient changes only the copy and leaves the
                // shared format's own setting untouched.
                SimpleDateFormat strict = (SimpleDateFormat) format.clone();
                strict.setLenient(false);
                return strict.parse(text).getTime();
            }
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * A time of day in milliseconds, kept within one day: 25 h gives 1 h.
     */
    public static long convertTime(long millis) {
        // Example: 90,000,000 ms % 86,400,000 = 3,600,000 ms.
        return millis % DAY_MILLIS;
    }
}
