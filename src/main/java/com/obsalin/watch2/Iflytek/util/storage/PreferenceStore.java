/*
 * Reads and writes typed values in the private SharedPreferences file "watch_app". The file is
 * looked up again through AppManager's Context on every call. Writes use apply, so they reach
 * memory at once and reach disk in the background.
 */
package com.obsalin.watch2.Iflytek.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's key-value settings, in one SharedPreferences file of the application Context.
 */
public class PreferenceStore {

    private static SharedPreferences prefs() {
        return AppManager.getInstance().getContext().getSharedPreferences("watch_app", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    /**
     * Named put rather than putLong, so a call with an int value widens to long and resolves here
     * instead of to the Set overload.
     */
    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * A copy, so the caller may change it and put it back.
     */
    public static Set<String> get(String key, Set<String> defValue) {
        Set<String> value = prefs().getStringSet(key, defValue);
        // A null default passes through as null. Otherwise a new HashSet is returned, because
        // Android forbids changing the set that getStringSet hands back.
        return value == null ? null : new HashSet<>(value);
    }

    public static void put(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).apply();
    }
}
