/*
 * Shows a list of fence reminder options, each as a title with a check box, with only the entry at
 * checkedPosition ticked. Row clicks are passed on to an OnItemClickListener.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.List;

public class ElectronicFenceRemindWayAdapter extends RecyclerView.Adapter<ElectronicFenceRemindWayAdapter.ViewHolder> {

    private Context context;
    private List<String> msgWays;
    private OnItemClickListener itemClickListener;
    /**
     * Index into msgWays of the row that is drawn ticked. Any value outside the list, such as -1,
     * leaves every box unticked.
     */
    private int checkedPosition;

    public ElectronicFenceRemindWayAdapter(Context context, List<String> msgWays, int checkedPosition) {
        this.context = context;
        this.msgWays = msgWays;
        this.checkedPosition = checkedPosition;
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    /**
     * Only stores the index. Rows already on screen keep their old tick until they are bound
     * again, for example after notifyDataSetChanged.
     */
    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.electronic_fence_remind_way_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    private void bindItem(ViewHolder holder, int position) {
        holder.titleView.setText(msgWays.get(position));
        // Each bind sets the box explicitly, so a recycled row cannot keep a tick from the row it
        // showed before.
        holder.checkBox.setChecked(position == checkedPosition);
    }

    @Override
    public int getItemCount() {
        return msgWays.size();
    }

    /**
     * Call this before the list is laid out. The listener is read only when a ViewHolder is
     * constructed, so holders created earlier never get a click handler.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        CheckBox checkBox;

        public ViewHolder(View v) {
            super(v);

            // ViewHolder is an inner class, so it reads the adapter's listener at construction
            // time. A null listener means the row is never clickable.
            if (itemClickListener != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is looked up at click time, so the position is still
                        // correct after items move without a rebind.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            titleView = (TextView) v.findViewById(R.id.tv_item_title);
            checkBox = (CheckBox) v.findViewById(R.id.cb_item);
            checkBox.setButtonDrawable(R.drawable.selector_check_box_single);
        }
    }
}
