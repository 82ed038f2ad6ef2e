/*
 * Binds each fence of a list into a row inflated from a layout the caller gives. Labels for remind
 * ways and week days are read from resources once, in the constructor. Row taps and switch taps go
 * to two separate optional listeners, each with the row's current adapter position. The adapter
 * never changes a fence itself, so whoever handles a toggle must update the data and refresh the
 * list.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;

import java.util.List;

/**
 * Lists fences: name, remind way and range, trigger time and week days, and an on/off switch.
 * A null list shows no rows.
 */
public class FenceAdapter extends RecyclerView.Adapter<FenceAdapter.FenceViewHolder> {
    private Context context;
    private List<ElectronicFenceInfo> fenceList;
    /**
     * The layout must contain tv_fence_name, tv_fence_detail, tv_fence_time and iv_fence_switch,
     * which the holder looks up.
     */
    private int layoutResId;
    private String[] remindWays;
    /**
     * Index 0 to 6 holds the label of week day 1 to 7.
     */
    private String[] weekNumbers;
    private OnItemClickListener itemClickListener;
    private OnItemToggleListener itemToggleListener;

    public FenceAdapter(Context context, List<ElectronicFenceInfo> fenceList, int layoutResId) {
        this.context = context;
        this.fenceList = fenceList;
        this.layoutResId = layoutResId;
        remindWays = context.getResources().getStringArray(R.array.fence_remind_ways);
        weekNumbers = new String[]{context.getString(R.string.one), context.getString(R.string.two),
                context.getString(R.string.three), context.getString(R.string.four), context.getString(R.string.five),
                context.getString(R.string.six), context.getString(R.string.seven)};
    }

    /**
     * Does not notify the adapter; the caller must refresh it.
     */
    public void setData(List<ElectronicFenceInfo> fenceList) {
        this.fenceList = fenceList;
    }

    public ElectronicFenceInfo getItem(int position) {
        // Has no null check, unlike getItemCount, so it is only meant for positions that a shown
        // row reports.
        return fenceList.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemToggleListener(OnItemToggleListener itemToggleListener) {
        this.itemToggleListener = itemToggleListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding never runs for it.
        return fenceList == null ? 0 : fenceList.size();
    }

    @Override
    public FenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FenceViewHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(FenceViewHolder holder, int position) {
        ElectronicFenceInfo fence = fenceList.get(position);
        holder.nameView.setText(fence.getName());

        String detail = context.getString(R.string.fence_range, fence.getRange());
        // The type is used as an index into remindWays only when it is in range. Otherwise the
        // detail is the range text alone. For example, type 1 gives remindWays[1], then the pause
        // mark, then the range text.
        if (fence.getType() >= 0 && fence.getType() < remindWays.length) {
            detail = remindWays[fence.getType()] + context.getString(R.string.pause_mark) + detail;
        }
        holder.detailView.setText(detail);

        // The week days show only for a repeating fence.
        String week = "";
        if (fence.getRepeat() == ElectronicFenceInfo.REPEAT && fence.getWeek() != null) {
            for (Integer day : fence.getWeekIntList()) {
                // The first day is added without a mark and each later one with a leading mark.
                // For example, days [1, 3] give weekNumbers[0], the mark, then weekNumbers[2].
                week += (week.isEmpty() ? "" : context.getString(R.string.pause_mark)) + weekNumbers[day - 1];
            }
            // The week label and a colon go in front of the joined days.
            week = context.getString(R.string.week) + context.getString(R.string.colon) + week;
        } else {
            week = context.getString(R.string.fence_not_repeat);
        }
        // A null trigger time shows only the week text, with no leading space.
        holder.timeView.setText(fence.getTriggerTime() == null ? week : fence.getTriggerTime() + " " + week);

        // Any value other than ENABLE shows the off image.
        holder.switchView.setImageResource(fence.getEnable() == ElectronicFenceInfo.ENABLE
                ? R.drawable.switch_on_blue : R.drawable.switch_off);
    }

    public class FenceViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView detailView;
        TextView timeView;
        ImageView switchView;

        public FenceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_fence_name);
            detailView = (TextView) itemView.findViewById(R.id.tv_fence_detail);
            timeView = (TextView) itemView.findViewById(R.id.tv_fence_time);
            switchView = (ImageView) itemView.findViewById(R.id.iv_fence_switch);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Listeners are optional. A null listener or NO_POSITION makes the tap do
                    // nothing.
                    if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
            switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The switch has its own listener, so a tap on it is handled here and not by
                    // the row listener.
                    if (itemToggleListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemToggleListener.onItemToggle(view, getAdapterPosition());
                    }
                }
            });
        }
    }
}
