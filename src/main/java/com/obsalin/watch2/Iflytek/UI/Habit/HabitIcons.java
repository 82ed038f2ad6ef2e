/*
 * Keeps two parallel arrays, linked by index, for the built-in habits. getIconRes finds a habit's
 * icon by matching its name against each title string in the current locale.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.Context;

import com.hbxwatchfeidian.cn.R;

/**
 * The fixed habit catalog: titleIds[i] names a habit and iconIds[i] is its icon.
 */
public class HabitIcons {
    public static final int[] titleIds = new int[] {
            R.string.habit_title_early_sleep,
            R.string.habit_title_eat_on_time,
            R.string.habit_title_wash,
            R.string.habit_title_schoolbag,
            R.string.habit_title_homework,
            R.string.habit_title_reading,
            R.string.habit_title_exercise,
            R.string.habit_title_housework
    };

    public static final int[] iconIds = new int[] {
            R.drawable.habit_early_sleep,
            R.drawable.habit_eat_on_time,
            R.drawable.habit_wash,
            R.drawable.habit_schoolbag,
            R.drawable.habit_homework,
            R.drawable.habit_reading,
            R.drawable.habit_exercise,
            R.drawable.habit_housework
    };

    /**
     * The icon of the catalog habit with this name; a name outside the catalog (a habit the
     * parent made up) gets habit_custom.
     */
    public static int getIconRes(Context context, String name) {
        // The loop stops at the shorter array, so arrays of different lengths do not throw.
        for (int i = 0; i < titleIds.length && i < iconIds.length; i++) {
            // The name is compared with the localized text, so it only matches when it equals the
            // title in the device's current language; a null name never matches.
            if (context.getString(titleIds[i]).equals(name)) {
                return iconIds[i];
            }
        }
        return R.drawable.habit_custom;
    }
}
