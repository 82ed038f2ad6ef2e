/*
 * Lists a fixed catalogue of habit templates taken from the title and icon resource arrays in
 * HabitIcons, one row per title. Each row shows the localized title and an icon; it falls back to
 * a custom drawable when the icon array is shorter than the title array. Each row also shows
 * either an add button or an "exists" marker, depending on whether the habit model already has a
 * habit with that title. Taps on the add button go to the OnItemClickListener. The listener is
 * read when each holder is built, so setListener has to come before the RecyclerView creates its
 * rows.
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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

public class NewHabitAdapter extends RecyclerView.Adapter {
    private Context context;
    private int[] titleIds;
    private int[] iconIds;
    /**
     * Captured by holders at construction time; changing it later does not affect rows that
     * already exist.
     */
    private OnItemClickListener listener;

    public NewHabitAdapter(Context context) {
        this.context = context;
        this.titleIds = HabitIcons.titleIds;
        this.iconIds = HabitIcons.iconIds;
    }

    public NewHabitViewHolder createNewHabitViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.habit_new_item, parent, false);
        NewHabitViewHolder viewHolder = new NewHabitViewHolder(itemView);
        return viewHolder;
    }

    /**
     * A position at or past the end of titleIds returns an empty string instead of throwing.
     */
    public String getTitle(int position) {
        String title = "";
        if (titleIds.length > position) {
            title = context.getString(titleIds[position]);
        }
        return title;
    }

    protected class NewHabitViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleText;
        TextView addButton;
        ImageView existIcon;

        public NewHabitViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            addButton = (TextView) itemView.findViewById(R.id.tv_add_habit);
            existIcon = (ImageView) itemView.findViewById(R.id.iv_habit_exist);

            // A holder created while no listener is set never gets a click handler on its add
            // button, even if setListener is called afterwards.
            if (listener != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the row's current index, which can be
                        // RecyclerView.NO_POSITION (-1) while the adapter has pending changes.
                        listener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    public void bindItem(NewHabitViewHolder holder, int position) {
        // The title is resolved to text here because the existence check matches habits by their
        // localized name. The next line sets the text directly from the resource id.
        String title = context.getString(titleIds[position]);
        holder.titleText.setText(titleIds[position]);
        // Icons are matched to titles by index, so a title with no icon at the same index gets
        // habit_custom.
        if (iconIds.length > position) {
            holder.icon.setImageResource(iconIds[position]);
        } else {
            holder.icon.setImageResource(R.drawable.habit_custom);
        }

        // habits that already exist show a marker instead of the add button
        if (AppManager.getInstance().getHabitModel().hasHabit(title)) {
            // Both views are set in each branch because a recycled row may carry the opposite
            // state from an earlier binding.
            holder.existIcon.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
        } else {
            holder.existIcon.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The row count follows the title array only; the icon array may be shorter.
        return titleIds.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NewHabitViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNewHabitViewHolder(parent, viewType);
    }
}
