/*
 * Extends the support library's divider decoration. setupWith replaces its drawable with the
 * theme's list divider, inset on the left and right so each line stops short of the list's edges.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v7.widget.RecyclerView;

/**
 * A thin line between the rows of a list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    /**
     * The boolean is ignored; this behaves exactly as the two-argument constructor.
     */
    public DividerItemDecoration(Context context, int orientation, boolean unused) {
        this(context, orientation);
    }

    /**
     * Keeps the lines of the list clear of its rounded corners: each line stops inset pixels short
     * of both ends. The theme's list divider is the line; without one nothing changes.
     */
    public void setupWith(RecyclerView recyclerView, int inset) {
        // The attribute is read from the RecyclerView's own context. setupWith only changes the
        // drawable, so the caller still has to add this decoration to the RecyclerView.
        TypedArray a = recyclerView.getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = a.getDrawable(0);
        a.recycle();
        if (divider != null) {
            setDrawable(new InsetDrawable(divider, inset, 0, inset, 0));
        }
    }
}
