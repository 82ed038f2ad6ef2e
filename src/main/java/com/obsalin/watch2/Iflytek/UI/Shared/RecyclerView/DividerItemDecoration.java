package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.content.Context;

/**
 * A thin line between the rows of a list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    public DividerItemDecoration(Context context, int orientation, boolean unused) {
        this(context, orientation);
    }
}
