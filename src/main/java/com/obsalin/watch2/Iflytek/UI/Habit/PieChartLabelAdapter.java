/*
 * Builds the legend rows for a pie chart, one per TargetCompleteDetailInfo. Each row shows a
 * colour swatch parsed from the item's colour string, its content text, and its points placed into
 * the habit_points pattern. The RecyclerView callbacks hand off to createLabelViewHolder and
 * bindRecord. setRecords replaces the list without refreshing, and a null list gives zero rows.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;

import java.util.List;

public class PieChartLabelAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<TargetCompleteDetailInfo> records;

    public PieChartLabelAdapter(Context context, List<TargetCompleteDetailInfo> records) {
        this.context = context;
        this.records = records;
    }

    public PieChartLabelAdapter.PieChartLabelViewHolder createLabelViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.habit_pie_chart_label_item, parent, false);
        PieChartLabelViewHolder viewHolder = new PieChartLabelViewHolder(itemView);
        return viewHolder;
    }

    protected class PieChartLabelViewHolder extends RecyclerView.ViewHolder {
        ImageView colorView;
        TextView titleText;
        TextView pointText;

        public PieChartLabelViewHolder(View itemView) {
            super(itemView);
            colorView = (ImageView) itemView.findViewById(R.id.iv_habit_color);
            titleText = (TextView) itemView.findViewById(R.id.tv_habit_title);
            pointText = (TextView) itemView.findViewById(R.id.tv_habit_point);
        }
    }

    public void bindRecord(PieChartLabelViewHolder holder, int position) {
        TargetCompleteDetailInfo targetCompleteDetailInfo = records.get(position);
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some colour names. It
        // throws IllegalArgumentException for anything else, so a malformed colour string aborts
        // the bind of that row.
        holder.colorView.setBackgroundColor(Color.parseColor(targetCompleteDetailInfo.getColor()));
        holder.titleText.setText(targetCompleteDetailInfo.getContent());
        // The points value fills the placeholder in the localized habit_points pattern. That
        // pattern's format specifier has to fit the type getPoints returns, or String.format
        // throws.
        holder.pointText.setText(String.format(context.getString(R.string.habit_points), targetCompleteDetailInfo.getPoints()));
    }

    public void setRecords(List<TargetCompleteDetailInfo> records) {
        this.records = records;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the adapter can be created before the data arrives.
        return records == null ? 0 : records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRecord((PieChartLabelViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLabelViewHolder(parent, viewType);
    }
}
