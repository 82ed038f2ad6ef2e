/*
 * Helpers for adapter tests: show places the adapter in a vertical RecyclerView that fills a fresh
 * Activity and lays it out, and row returns the bound row view at a position in that list.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;

/**
 * Shows an adapter in a RecyclerView on an Activity's screen, as the screens that use it do.
 */
public final class TestLists {

    private TestLists() {
    }

    public static RecyclerView show(RecyclerView.Adapter adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Running the looper lays the list out, so rows exist before the first row lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * The row at the position after the main looper has run (clicks rebind rows).
     */
    public static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only laid-out rows have a holder; asking for any other position gets null here and
        // throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
