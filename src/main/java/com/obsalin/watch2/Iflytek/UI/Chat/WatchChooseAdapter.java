/*
 * Lists watches and lets the user pick exactly one, shown by a checked box. selectedPosition is
 * the only selection state. The caller sets its starting value, a row click moves it, and
 * getSelectedPosition reads it back. A click rebinds only the previously selected row and the
 * newly selected row, so at most one box appears checked.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.List;

public class WatchChooseAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<WatchInfo> watches;
    /**
     * Taken from the caller as given, without a range check. A value outside 0..size-1 leaves
     * every box unchecked.
     */
    private int selectedPosition;

    public WatchChooseAdapter(Context context, List<WatchInfo> watches, int selectedPosition) {
        this.context = context;
        this.watches = watches;
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public WatchChooseViewHolder createWatchChooseViewHolder(ViewGroup parent, int viewType) {
        return new WatchChooseViewHolder(LayoutInflater.from(context).inflate(R.layout.group_choose_watch_item, parent, false));
    }

    public void bindViewHolder(WatchChooseViewHolder holder, int position) {
        WatchInfo info = watches.get(position);

        if(!TextUtils.isEmpty(info.getHeadImageUrl())) { //头像
            Glide.with(context).load(info.getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.headImage);
        } else {
            Glide.with(context).load(R.drawable.face_01)
                    .into(holder.headImage);
        }
        // An empty name or number clears the text, so a recycled row shows no other watch's
        // details.
        if(!TextUtils.isEmpty(info.getName())) { //名字
            holder.nameText.setText(info.getName());
        } else {
            holder.nameText.setText("");
        }
        if(!TextUtils.isEmpty(info.getWatchPhoneNum())) { //电话
            holder.phoneText.setText(info.getWatchPhoneNum());
        } else {
            holder.phoneText.setText("");
        }

        // The box is checked only on the row whose position equals selectedPosition. Every other
        // bind unchecks it, so recycled rows do not keep an old tick.
        holder.selectBox.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return watches.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((WatchChooseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWatchChooseViewHolder(parent, viewType);
    }

    public class WatchChooseViewHolder extends RecyclerView.ViewHolder {
        RoundImageView headImage;
        ImageView typeIcon;
        TextView nameText;
        TextView phoneText;
        CheckBox selectBox;

        public WatchChooseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A click on the already selected row does nothing, so the selection can be
                    // moved but not cleared.
                    if(position >= 0 && position < getItemCount() && position != selectedPosition) {
                        int lastSelectedPosition = selectedPosition;
                        selectedPosition = position;
                        // The old row is rebound to clear its box and the new row to tick it. For
                        // example, moving from 2 to 5 rebinds rows 2 and 5 only.
                        notifyItemChanged(lastSelectedPosition);
                        notifyItemChanged(selectedPosition);
                    }
                }
            });

            headImage = (RoundImageView) itemView.findViewById(R.id.iv_watch_headimage);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_watch_type);
            nameText = (TextView) itemView.findViewById(R.id.tv_watch_name);
            phoneText = (TextView) itemView.findViewById(R.id.tv_watch_phone);
            selectBox = (CheckBox) itemView.findViewById(R.id.cb_watch_select);
        }
    }
}
