/*
 * Spaces out a photo grid whose rows are broken by full-width month headers. getItemOffsets asks
 * getColumnIndex for the item's column, counted from the nearest header above it. It then shares
 * the gaps so every cell gets the same total side offset. Items with no column (-1) get no offsets
 * set here.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private int horizontalOffset;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        // Total of left and right offsets for each cell: with 3 columns and spacing 10 it is 40 /
        // 3 = 13 in integer division.
        horizontalOffset = ((spanCount + 1) * spacing) / spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int columnIndex = getColumnIndex(parent, view);

        if (columnIndex >= 0) {
            // The left offset shrinks as the column moves right. With 3 columns and spacing 10,
            // columns 0, 1 and 2 get left 10, 7, 4 and right 3, 6, 9.
            int leftOffset = spacing - columnIndex * spacing / spanCount;
            outRect.set(leftOffset, 0, horizontalOffset - leftOffset, spacing);
        }
    }

    // column of a photo counted from the nearest header above it; headers count as column 0
    private int getColumnIndex(RecyclerView parent, View view) {
        int position = parent.getChildAdapterPosition(view);
        int itemViewType = parent.getAdapter().getItemViewType(position);
        int columnIndex = -1;

        if (itemViewType == 1000) {
            columnIndex = 0;
        } else if (itemViewType == 1001) {
            // Walks back to the nearest header. position - i is 1 for the first photo after it, so
            // with 3 columns the distances 1, 2, 3, 4 give columns 0, 1, 2, 0.
            for (int i = position - 1; i >= 0; i--) {
                if (parent.getAdapter().getItemViewType(i) == 1000) {
                    if ((position - i) % spanCount != 0) {
                        columnIndex = (position - i) % spanCount - 1;
                    } else if ((position - i) % spanCount == 0) {
                        columnIndex = spanCount - 1;
                    }
                    break;
                }
            }
        }
        return columnIndex;
    }
}
