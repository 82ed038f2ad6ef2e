/*
 * Builds the rows of the watch menu from a snapshot of AppManager's watch list and current watch
 * id, both taken once in the constructor. Later changes appear only in a new adapter. Positions 0
 * to size-1 are watches, and the one extra last position is the add entry. The checked mark comes
 * from comparing each watch's id with the snapshot id.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchListModel;

import java.util.List;

/**
 * The rows of TitlePopMenu: every watch of the account, the current one checked, then the entry
 * that adds a watch. A tap hands the row's watch to the listener, null for the add entry.
 */
public class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.Holder> {

    /**
     * Implementers must accept a null argument, because that is how a tap on the add entry
     * arrives.
     */
    public interface OnItemSelectListener {
        void onItemSelect(WatchInfo watchInfo);
    }

    private final Context context;
    private final OnItemSelectListener listener;
    private final List<WatchInfo> watches;
    private final String currentWatchId;

    public TitleAdapter(Context context, OnItemSelectListener listener) {
        this.context = context;
        this.listener = listener;
        WatchListModel watchManager = AppManager.getInstance().getWatchManager();
        this.watches = watchManager.getWatchList();
        this.currentWatchId = watchManager.getCurrentWatchId();
    }

    @Override
    public int getItemCount() {
        // One row more than there are watches: with 3 watches the count is 4, and position 3 is
        // the add entry.
        return watches.size() + 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.pop_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Any position past the last watch gives null and so becomes the add row. With 3 watches,
        // position 2 gives watches.get(2) and position 3 gives null.
        final WatchInfo watch = position < watches.size() ? watches.get(position) : null;
        if (watch != null) {
            holder.name.setText(watch.getName());
            // Only the watch whose id equals the snapshot id is checked. The mark is set in both
            // branches because a recycled holder keeps its old state.
            holder.name.setChecked(watch.getId().equals(currentWatchId));
        } else {
            holder.name.setText(R.string.start_title_add_watch);
            // Cleared explicitly so a recycled row that showed the current watch does not carry
            // its mark onto the add entry.
            holder.name.setChecked(false);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the watch captured for this bind, which is null on the add row.
                listener.onItemSelect(watch);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        CheckedTextView name;

        Holder(View itemView) {
            super(itemView);
            name = (CheckedTextView) itemView.findViewById(R.id.ctv_pop_menu_item);
        }
    }
}
