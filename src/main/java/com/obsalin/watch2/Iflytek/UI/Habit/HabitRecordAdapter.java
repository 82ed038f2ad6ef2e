/*
 * Shows a list of habit records, one row per record. The RecyclerView callbacks hand off to
 * createRecordViewHolder and bindRecord, which inflate a row and fill it from the record at that
 * position. Rows that follow a record with the same formatted date leave the date blank, so a run
 * of same-day records sits under one date. Type 1 and type 11 records set different icons.
 * setRecords only swaps the list reference and does not refresh the view.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitRecordInfo;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.util.List;

public class HabitRecordAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<HabitRecordInfo> records;

    public HabitRecordAdapter(Context context, List<HabitRecordInfo> records) {
        this.context = context;
        this.records = records;
    }

    /**
     * The parent is passed only so the row's layout params resolve against the RecyclerView;
     * attachToRoot is false because the RecyclerView adds the row itself.
     */
    public RecordViewHolder createRecordViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.habit_record_item, parent, false);
        RecordViewHolder viewHolder = new RecordViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Looks up the four child views once per inflated row, so binding a reused row needs no
     * further findViewById calls.
     */
    protected class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        ImageView rewardIcon;
        TextView contentText;
        ImageView habitIcon;

        public RecordViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            rewardIcon = (ImageView) itemView.findViewById(R.id.iv_reward);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            habitIcon = (ImageView) itemView.findViewById(R.id.iv_habit_icon);
        }
    }

    public void bindRecord(RecordViewHolder holder, int position) {
        HabitRecordInfo record = records.get(position);
        String date = TimeFormatter.format(record.getCreateTime(), TimeFormatter.dateFormat);
        // the date is only shown on the first record of a day; type 11 records always show it
        if (position > 0 && record.getType() != 11) {
            // The grouping compares against the neighbouring record's formatted date, so it only
            // works if the list is ordered by time. For example, if positions 0 and 1 both format
            // to the same date and position 1 is not type 11, row 1 gets an empty date.
            HabitRecordInfo lastRecord = records.get(position - 1);
            String lastDate = TimeFormatter.format(lastRecord.getCreateTime(), TimeFormatter.dateFormat);
            if (lastDate.equals(date)) {
                // The text is cleared explicitly because holders are reused, and a recycled row
                // would otherwise keep the date of the record it showed before.
                holder.dateText.setText("");
            } else {
                holder.dateText.setText(date);
            }
        } else {
            holder.dateText.setText(date);
        }

        if (record.getType() == 1) {
            holder.rewardIcon.setVisibility(View.GONE);
            // The extra-point record is recognised by comparing its name with the localized
            // extra_point string. Any other name goes to HabitIcons.getIconRes for its icon.
            if (record.getGoodHabitName().equals(context.getString(R.string.extra_point))) {
                holder.habitIcon.setImageResource(R.drawable.habit_extra_point);
            } else {
                int imageRes = HabitIcons.getIconRes(context, record.getGoodHabitName());
                holder.habitIcon.setImageResource(imageRes);
            }
        } else if (record.getType() == 11) {
            holder.rewardIcon.setVisibility(View.VISIBLE);
            holder.habitIcon.setImageResource(R.drawable.habit_set_reward);
        }
        holder.contentText.setText(record.getContent());
    }

    public void setRecords(List<HabitRecordInfo> records) {
        this.records = records;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, which lets the adapter be built before any data exists.
        return records == null ? 0 : records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRecord((RecordViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecordViewHolder(parent, viewType);
    }
}
