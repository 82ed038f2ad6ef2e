/*
 * Lists members with a checkbox each and keeps a multi-selection that getSelectedMembers returns
 * in list order. checkedStates, with one flag per row, sets each checkbox when a row is bound.
 * selectedIndices records the checked positions in the order they were clicked. A row click flips
 * both records together and rebinds that row. Both records refer to the rows of the members list
 * given to the constructor.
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
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupDeleteMemberAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<GroupMemberInfo> members;
    /**
     * When the caller passes a list, this field holds that list object itself, so clicks add to or
     * remove from the caller's list.
     */
    private List<Integer> selectedIndices;
    private List<Boolean> checkedStates;

    /**
     * Passing null means nothing starts checked. Otherwise each index must be a valid row, or
     * checkedStates.set throws. For example, members of size 4 with selectedIndices [1, 3] check
     * the second and fourth rows.
     */
    public GroupDeleteMemberAdapter(Context context, List<GroupMemberInfo> members, List<Integer> selectedIndices) {
        this.context = context;
        this.members = members;
        if(selectedIndices == null) {
            this.selectedIndices = new ArrayList<Integer>();
        } else {
            this.selectedIndices = selectedIndices;
        }
        // The flags are created as false for every member before the preselected ones are set to
        // true, since set() needs an existing slot.
        checkedStates = new ArrayList<Boolean>();
        for(GroupMemberInfo member : members) {
            checkedStates.add(false);
        }
        for(int index : this.selectedIndices) {
            checkedStates.set(index, true);
        }
    }

    public DeleteMemberViewHolder createDeleteMemberViewHolder(ViewGroup parent, int viewType) {
        return new DeleteMemberViewHolder(LayoutInflater.from(context).inflate(R.layout.group_delete_member_item, parent, false));
    }

    public List<GroupMemberInfo> getSelectedMembers() {
        // The indices are sorted in place, so a click order of [2, 0] becomes [0, 2] and the
        // members come back in list order.
        Collections.sort(selectedIndices);

        List<GroupMemberInfo> selectedMembers = new ArrayList<GroupMemberInfo>();
        for(int index : selectedIndices) {
            selectedMembers.add(members.get(index));
        }

        return selectedMembers;
    }

    public void bindViewHolder(DeleteMemberViewHolder holder, int position) {
        GroupMemberInfo info = members.get(position);

        if(!TextUtils.isEmpty(info.getHeadImageUrl())) { //头像
            Glide.with(context).load(info.getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.headImage);
        } else {
            Glide.with(context).load(R.drawable.face_01)
                    .into(holder.headImage);
        }
        if(info.getType() == 1) { //类型
            holder.typeIcon.setImageResource(R.drawable.group_member_type_watch);
        } else {
            holder.typeIcon.setImageResource(R.drawable.group_member_type_app);
        }
        if(!TextUtils.isEmpty(info.getNickName())) { //名字
            holder.nameText.setText(info.getNickName());
        } else {
            holder.nameText.setText("");
        }
        if(!TextUtils.isEmpty(info.getPhone())) { //电话
            holder.phoneText.setText(info.getPhone());
        } else {
            holder.phoneText.setText("");
        }

        // The checkbox is set on every bind from the stored flag, so a recycled row never keeps
        // the previous row's tick.
        holder.selectBox.setChecked(checkedStates.get(position));
    }


    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DeleteMemberViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeleteMemberViewHolder(parent, viewType);
    }

    public class DeleteMemberViewHolder extends RecyclerView.ViewHolder {
        RoundImageView headImage;
        ImageView typeIcon;
        TextView nameText;
        TextView phoneText;
        CheckBox selectBox;

        public DeleteMemberViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder without an adapter position reports -1, which fails the range check
                    // and leaves the click ignored.
                    int position = getAdapterPosition();
                    if(position >= 0 && position < getItemCount()) {
                        if(checkedStates.get(position)) {
                            checkedStates.set(position, false);
                            // indexOf gives the list slot that holds this position, and
                            // remove(int) deletes that slot.
                            selectedIndices.remove(selectedIndices.indexOf(position));
                        } else {
                            checkedStates.set(position, true);
                            selectedIndices.add(position);
                        }
                        // The clicked row is rebound so its checkbox picks up the new flag.
                        notifyItemChanged(position);
                    }
                }
            });

            headImage = (RoundImageView) itemView.findViewById(R.id.iv_member_headimage);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_member_type);
            nameText = (TextView) itemView.findViewById(R.id.tv_member_name);
            phoneText = (TextView) itemView.findViewById(R.id.tv_member_phone);
            selectBox = (CheckBox) itemView.findViewById(R.id.cb_member_select);
        }
    }
}
