/*
 * Shows a group's members in a list and can add synthetic "add" and "delete" action rows for the
 * group's creator. Action rows are GroupMemberInfo entries with type -1 (add) or -2 (delete).
 * Binding draws the matching icon and label for them instead of member data. The constructor only
 * copies the list. The action rows are added by setMembers, which compares the group's creator
 * with the signed-in user's id and then decides by group type and member count. The click listener
 * is attached only to holders created after it is set.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<GroupMemberInfo> members;
    private GroupInfo group;
    private int defaultPosition = -1;
    private OnItemClickListener listener;

    /**
     * The list is copied, so later changes to the caller's list do not affect the rows. No action
     * rows are added here, even for the creator.
     */
    public GroupMemberAdapter(Context context, List<GroupMemberInfo> groupMemberInfoList, GroupInfo group) {
        this.context = context;
        this.members = new ArrayList<GroupMemberInfo>(groupMemberInfoList);
        this.group = group;
    }

    /**
     * Returns null for an empty list. Otherwise pos must be a valid row. The returned entry may be
     * a synthetic add or delete row, which the caller can tell apart by its type.
     */
    public GroupMemberInfo getMember(int pos) {
        if (members == null || members.isEmpty()) {
            return null;
        }
        return members.get(pos);
    }

    public MemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.group_member_item, parent, false));
    }

    public void bindViewHolder(MemberViewHolder holder, int position) {
        GroupMemberInfo info = members.get(position);
        // Types -1 and -2 exist only on the entries setMembers appends.
        if (info.getType() == -1) { //添加
            holder.headImage.setImageResource(R.drawable.add_big);
            holder.typeIcon.setVisibility(View.GONE);
            holder.nameText.setText(context.getString(R.string.add));
        } else if (info.getType() == -2) { //删除
            holder.headImage.setImageResource(R.drawable.delete);
            holder.typeIcon.setVisibility(View.GONE);
            holder.nameText.setText(context.getString(R.string.delete));
        } else {
            if (!TextUtils.isEmpty(info.getHeadImageUrl())) { //头像
                Glide.with(context).load(info.getHeadImageUrl())
                        .placeholder(R.drawable.headimage_default)
                        .error(R.drawable.face_01)
                        .into(holder.headImage);
            } else {
                Glide.with(context).load(R.drawable.face_01)
                        .into(holder.headImage);
            }
            holder.typeIcon.setVisibility(View.VISIBLE);
            // In this adapter type 0 gets the app icon and every other real type gets the watch
            // icon.
            if (info.getType() == 0) { //类型
                holder.typeIcon.setImageResource(R.drawable.group_member_type_app);
            } else {
                holder.typeIcon.setImageResource(R.drawable.group_member_type_watch);
            }
            // An empty nickname clears the text, so a recycled row shows no other row's name.
            if (!TextUtils.isEmpty(info.getNickName())) { //名字
                holder.nameText.setText(info.getNickName());
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_label_3));
            } else {
                holder.nameText.setText("");
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setMembers(List<GroupMemberInfo> list) {
        members = new ArrayList<>(list);
        // Action rows are added only when the signed-in user's id equals the group's creator.
        // Every other user sees the plain member list.
        if (group.getCreator().equals(AppManager.getInstance().getUserModel().getUser().getId())) { //创建者 最末尾 添加、删除等
            // The size is taken before anything is appended, so the thresholds below count real
            // members only.
            int memberSize = members.size();
            switch (group.getType()) {
                // For example, a type -1 group with three members gets both add and delete, five
                // rows in all. With two members it gets only add.
                case -1:
                    GroupMemberInfo addInfo = new GroupMemberInfo();
                    addInfo.setType(-1);
                    members.add(addInfo);

                    // The watch and the creator stay, so delete needs a third member.
                    if (memberSize > 2) {
                        GroupMemberInfo deleteInfo = new GroupMemberInfo();
                        deleteInfo.setType(-2);
                        members.add(deleteInfo);
                    }
                    break;
                // A type 0 group with one member gets only the add row. With two or more members
                // it gets both.
                case 0:
                    GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                    groupMemberInfo.setType(-1);
                    members.add(groupMemberInfo);

                    if (memberSize > 1) {
                        GroupMemberInfo memberInfo = new GroupMemberInfo();
                        memberInfo.setType(-2);
                        members.add(memberInfo);
                    }
                    break;
                // Type 1 groups never get an add row. They get a delete row once they have at
                // least one member.
                case 1:
                    if (memberSize > 0) {
                        GroupMemberInfo memberInfo = new GroupMemberInfo();
                        memberInfo.setType(-2);
                        members.add(memberInfo);
                    }
                    break;
                // Any other group type gets no action rows, even for the creator.
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MemberViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        RoundImageView headImage; //头像
        ImageView typeIcon; //类型
        TextView nameText; //名字

        public MemberViewHolder(View itemView) {
            super(itemView);

            headImage = (RoundImageView) itemView.findViewById(R.id.iv_headimage);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_member_type);
            nameText = (TextView) itemView.findViewById(R.id.tv_member_name);

            // The listener is captured when the holder is built, so setOnItemClickListener has to
            // run before the first rows are created.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, getAdapterPosition());
                    }
                });
            }
        }
    }
}
