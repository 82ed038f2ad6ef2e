/*
 * Feeds a RecyclerView with ScheduleInfo rows. onCreateViewHolder inflates the given layout into a
 * ScheduleViewHolder, and onBindViewHolder fills in the row from the list entry at that position:
 * the time, a date or weekday line, the content text, the switch image and the selected state.
 * Localized weekday names and separators are read once in the constructor and reused on every
 * bind. Click and toggle listeners are read when each holder is built, so they must be set before
 * the RecyclerView creates its holders. setScheduleList does not refresh the view by itself.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleAdapter extends RecyclerView.Adapter {
    private String contentPrefix;
    private String contentText;
    private String weekText;
    private String weekPrefix;
    private String pauseMark;
    private String colonMark;

    /**
     * Seven localized day names in order, index 0 for day 1 through index 6 for day 7, so bind
     * looks up day d at d - 1.
     */
    private List<String> weekNumbers;

    private int layoutResId;
    private Context context;
    private List<ScheduleInfo> scheduleList;
    /**
     * Both formatters use the default locale and turn the stored time into the date and time
     * strings shown in each row.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private OnItemClickListener itemClickListener;
    private OnItemToggleListener switchClickListener;
    /**
     * Starts at NO_POSITION, so no row is marked selected unless this field changes.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public ScheduleAdapter(Context context, List<ScheduleInfo> scheduleList, int layoutResId) {
        this.context = context;
        this.scheduleList = scheduleList;
        this.layoutResId = layoutResId;

        weekNumbers = new ArrayList<>();
        weekNumbers.add(context.getString(R.string.one));
        weekNumbers.add(context.getString(R.string.two));
        weekNumbers.add(context.getString(R.string.three));
        weekNumbers.add(context.getString(R.string.four));
        weekNumbers.add(context.getString(R.string.five));
        weekNumbers.add(context.getString(R.string.six));
        weekNumbers.add(context.getString(R.string.seven));

        weekText = context.getString(R.string.week);
        pauseMark = context.getString(R.string.pause_mark);
        contentText = context.getString(R.string.content);
        colonMark = context.getString(R.string.colon);

        // The label followed by the colon, for example label W and colon : give W:. The weekday
        // line always starts with this, even when no days are listed.
        weekPrefix = weekText.concat(colonMark);

        // Empty, so the content is shown exactly as stored.
        contentPrefix = "";
    }

    /**
     * Returns null for a null or empty list; otherwise position must be in range.
     */
    public ScheduleInfo getItem(int position) {
        return scheduleList != null && !scheduleList.isEmpty() ? scheduleList.get(position) : null;
    }

    public ScheduleViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the layout params resolve against it.
        return new ScheduleViewHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
    }

    public void bindItemHolder(ScheduleViewHolder holder, int position) {
        ScheduleInfo schedule = scheduleList.get(position);

        String timeString = "";
        String dateString = "";

        if( schedule.getTime() != null ){
            // The stored time is in seconds and is multiplied by 1000 for the millisecond Date, so
            // 90 becomes 90000 ms. Without a time, both strings stay empty.
            dateString = dateFormat.format(new Date(schedule.getTime() * 1000));
            timeString = timeFormat.format(new Date(schedule.getTime() * 1000));
        }

        // type 1 repeats on week days, so those are shown instead of a date
        if( schedule.getType().intValue() == ScheduleInfo.TYPE_WEEKLY ){
            holder.timeView.setText(timeString);
            List<Integer> weekList = schedule.getWeekDays();
            String weekString = weekPrefix;
            if( weekList != null && !weekList.isEmpty() ) {
                for (Integer week : weekList) {
                    if( week > 0 && week <= 7 ){
                        // The separator is added only once the string has grown past the prefix.
                        // Days [1, 3] give prefix + day1 + pause + day3, with no leading
                        // separator. Values outside 1..7 are skipped and add no separator.
                        if( !weekString.equals(weekPrefix) ){
                            weekString = weekString.concat(pauseMark);
                        }
                        weekString = weekString.concat(weekNumbers.get(week - 1));
                    }
                }
            }
            holder.dateView.setText(weekString);
        }else{
            holder.timeView.setText(timeString);
            holder.dateView.setText(dateString);
        }
        // With empty content the view gets the prefix alone, which is empty text. This also clears
        // any text left from a recycled row.
        if( !TextUtils.isEmpty(schedule.getContent()) )
            holder.contentView.setText(contentPrefix.concat(schedule.getContent()));
        else
            holder.contentView.setText(contentPrefix);
        // Each branch sets an image, so a recycled row never keeps the previous row's switch
        // image.
        if (schedule.getState().intValue() == ScheduleInfo.STATE_ON)
            holder.switchView.setImageResource(R.drawable.switch_on_blue);
        else
            holder.switchView.setImageResource(R.drawable.switch_off);

        // Set in both directions because holders are reused for other positions.
        if (position == selectedPosition)
            holder.itemView.setSelected(true);
        else{
            holder.itemView.setSelected(false);
        }


    }

    public void setSwitchClickListener(OnItemToggleListener switchClickListener) {
        this.switchClickListener = switchClickListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only swaps the reference. RecyclerView redraws once the caller sends a notify call such as
     * notifyDataSetChanged.
     */
    public void setScheduleList(List<ScheduleInfo> scheduleList) {
        this.scheduleList = scheduleList;
    }

    @Override
    public int getItemCount() {
        // Zero for a null list, so nothing is bound.
        return scheduleList == null ? 0 : scheduleList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds ScheduleViewHolder.
        bindItemHolder((ScheduleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public class ScheduleViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView dateView;
        TextView contentView;
        ImageView switchView;
        ImageView endImageView;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.tv_item_time);
            dateView = (TextView) itemView.findViewById(R.id.tv_item_date);
            contentView = (TextView) itemView.findViewById(R.id.tv_item_content);
            switchView = (ImageView) itemView.findViewById(R.id.tb_item_switch);
            endImageView = (ImageView) itemView.findViewById(R.id.iv_item_end_image);

            // The listener is read here, at construction, so a holder built before
            // setItemClickListener gets no click handler. getAdapterPosition is read at click
            // time, so the index follows later moves and can be NO_POSITION.
            if (itemClickListener != null)
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.onItemClick(view, getAdapterPosition());
                    }
                });

            // Only the switch image forwards toggles, separately from the whole-row click, and it
            // follows the same construction-time rule.
            if (switchClickListener != null)
                switchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchClickListener.onItemToggle(view, getAdapterPosition());
                    }
                });
        }
    }
}
