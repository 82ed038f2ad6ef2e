/*
 * Callback for an action on a list row, with the row's view and its position.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.view.View;

public interface OnItemActionListener {
    void onItemAction(View view, int position);
}
