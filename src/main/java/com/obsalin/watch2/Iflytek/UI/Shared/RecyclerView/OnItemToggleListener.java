/*
 * Callback for a toggle on a list row, with the row's view and its position.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.view.View;

public interface OnItemToggleListener {
    void onItemToggle(View view, int position);
}
