/*
 * Shows candidate members as rows with a checkbox and lets the user check any number of them. The
 * selection is kept twice. checkedStates holds one flag per row and drives each checkbox at bind
 * time. selectedIndices lists the checked positions in click order. A click on a row updates both
 * and redraws that row. getSelectedMembers turns the indices back into members in list order.
 * setMembers resets both records and leaves refreshing the view to the caller.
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

public class GroupAddMemberAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<GroupMemberInfo> members;
    /**
     * When the caller passes a list, this field is that same list object, so every toggle also
     * changes the caller's list in place.
     */
    private List<Integer> selectedIndices;
    private List<Boolean> checkedStates;

    /**
     * A null selectedIndices starts with no row checked. Each given index must lie in
     * 0..members.size()-1, or checkedStates.set throws IndexOutOfBoundsException. For example,
     * three members with selectedIndices [2] check only the last row.
     */
    public GroupAddMemberAdapter(Context context, List<GroupMemberInfo> members, List<Integer> selectedIndices) {
        this.context = context;
        this.members = members;
        if(selectedIndices == null) {
            this.selectedIndices = new ArrayList<Integer>();
        } else {
            this.selectedIndices = selectedIndices;
        }
        // The flag list is first filled to members.size() with false, because set() can only
        // replace slots that already exist.
        checkedStates = new ArrayList<Boolean>();
        for(GroupMemberInfo member : members) {
            checkedStates.add(false);
        }
        for(int index : this.selectedIndices) {
            checkedStates.set(index, true);
        }
    }

    public AddMemberViewHolder createAddMemberViewHolder(ViewGroup parent, int viewType) {
        return new AddMemberViewHolder(LayoutInflater.from(context).inflate(R.layout.group_add_member_item, parent, false));
    }

    public List<GroupMemberInfo> getSelectedMembers() {
        // The sort reorders selectedIndices itself. For example, clicks on rows 3 then 0 leave [3,
        // 0], which becomes [0, 3], so members 0 and 3 are returned in that order.
        Collections.sort(selectedIndices);

        List<GroupMemberInfo> selectedMembers = new ArrayList<GroupMemberInfo>();
        for(int index : selectedIndices) {
            selectedMembers.add(members.get(index));
        }

        return selectedMembers;
    }

    public void bindViewHolder(AddMemberViewHolder holder, int position) {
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

        // Setting the checkbox from the stored flag on every bind keeps a recycled row from
        // showing the previous row's state.
        holder.selectBox.setChecked(checkedStates.get(position));
    }

    /**
     * Starts the new list with no row checked, since the old positions name other members.
     * Nothing here notifies the adapter.
     */
    public void setMembers(List<GroupMemberInfo> members) {
        this.members = members;
        selectedIndices.clear();
        checkedStates.clear();
        for(GroupMemberInfo member : members) {
            checkedStates.add(false);
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AddMemberViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAddMemberViewHolder(parent, viewType);
    }

    public class AddMemberViewHolder extends RecyclerView.ViewHolder {
        RoundImageView headImage;
        ImageView typeIcon;
        TextView nameText;
        TextView phoneText;
        CheckBox selectBox;

        public AddMemberViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 while the row has no adapter position, and the
                    // range check drops that case.
                    int position = getAdapterPosition();
                    if(position >= 0 && position < getItemCount()) {
                        if(checkedStates.get(position)) {
                            checkedStates.set(position, false);
                            // indexOf finds the slot that holds this position, so remove(int)
                            // drops that slot instead of treating the position itself as an index.
                            selectedIndices.remove(selectedIndices.indexOf(position));
                        } else {
                            checkedStates.set(position, true);
                            selectedIndices.add(position);
                        }
                        // Rebinding only the clicked row redraws its checkbox from checkedStates.
                        notifyItemChanged(position);
                    }
                }
            });

            headImage = (RoundImageView) itemView.findViewById(R.id.iv_contact_headimage);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_contact_type);
            nameText = (TextView) itemView.findViewById(R.id.tv_contact_name);
            phoneText = (TextView) itemView.findViewById(R.id.tv_contact_phone);
            selectBox = (CheckBox) itemView.findViewById(R.id.cb_contact_select);
        }
    }
}
