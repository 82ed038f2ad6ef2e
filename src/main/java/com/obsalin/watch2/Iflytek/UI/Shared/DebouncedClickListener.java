/*
 * Passes a click on to onDebouncedClick only if more than 1000 ms have passed since the last click
 * let through, and drops the others.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = Calendar.getInstance().getTimeInMillis();
        if (now - lastClickTime > 1000) {
            lastClickTime = now;

            this.onDebouncedClick(v);
        }
    }
}
