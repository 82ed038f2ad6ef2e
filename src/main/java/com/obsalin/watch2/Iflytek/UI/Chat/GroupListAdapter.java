/*
 * Shows one row per group with an avatar grid, the group name, a creator line and an unread
 * marker. The grid layout is chosen by member count: one, two or three members use the matching
 * layout, and four or more use the four-image grid. An empty member list hides the grid. The
 * caller supplies the row layout, and every row of it is bound the same way. The click listener is
 * fixed into each holder when the holder is created. setGroups swaps the data without refreshing
 * the list.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<GroupInfo> groups;
    /**
     * This layout is inflated for every row, so it must contain every id the holder looks up. A
     * missing id leaves that field null, and binding then throws NullPointerException.
     */
    private int itemLayoutId;
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    public GroupListAdapter(Context context, List<GroupInfo> groups, int itemLayoutId) {
        this.context = context;
        this.groups = groups;
        this.itemLayoutId = itemLayoutId;
    }

    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(itemLayoutId, parent, false));
    }

    /**
     * Reads the group's member list up to four times per bind, and each avatar load uses only the
     * first members in list order.
     */
    public void bindViewHolder(GroupViewHolder holder, int position) {
        GroupInfo group = groups.get(position);

        // Exactly one of the four avatar layouts is visible per row. Each branch hides the other
        // three because a recycled holder keeps the last row's visibility. A group with zero
        // members hides all four.
        if(group.getGroupMemberInfoList().size() == 1) { //1个头像
            holder.oneHeadLayout.setVisibility(View.VISIBLE);
            holder.twoHeadLayout.setVisibility(View.GONE);
            holder.threeHeadLayout.setVisibility(View.GONE);
            holder.fourHeadLayout.setVisibility(View.GONE);

            Glide.with(context).load(group.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.oneHeadImage);
        } else if(group.getGroupMemberInfoList().size() == 2) { //2个头像
            holder.oneHeadLayout.setVisibility(View.GONE);
            holder.twoHeadLayout.setVisibility(View.VISIBLE);
            holder.threeHeadLayout.setVisibility(View.GONE);
            holder.fourHeadLayout.setVisibility(View.GONE);

            Glide.with(context).load(group.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.twoHeadImageOne);
            Glide.with(context).load(group.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.twoHeadImageTwo);
        } else if(group.getGroupMemberInfoList().size() == 3) { //3个头像
            holder.oneHeadLayout.setVisibility(View.GONE);
            holder.twoHeadLayout.setVisibility(View.GONE);
            holder.threeHeadLayout.setVisibility(View.VISIBLE);
            holder.fourHeadLayout.setVisibility(View.GONE);

            Glide.with(context).load(group.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.threeHeadImageOne);
            Glide.with(context).load(group.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.threeHeadImageTwo);
            Glide.with(context).load(group.getGroupMemberInfoList().get(2).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.threeHeadImageThree);
        } else if(group.getGroupMemberInfoList().size() >= 4) { //4个头像
            // Groups with five or more members also land here and show only members 0 to 3.
            holder.oneHeadLayout.setVisibility(View.GONE);
            holder.twoHeadLayout.setVisibility(View.GONE);
            holder.threeHeadLayout.setVisibility(View.GONE);
            holder.fourHeadLayout.setVisibility(View.VISIBLE);

            Glide.with(context).load(group.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.fourHeadImageOne);
            Glide.with(context).load(group.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.fourHeadImageTwo);
            Glide.with(context).load(group.getGroupMemberInfoList().get(2).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.fourHeadImageThree);
            Glide.with(context).load(group.getGroupMemberInfoList().get(3).getHeadImageUrl())
                    .placeholder(R.drawable.headimage_default)
                    .error(R.drawable.face_01)
                    .into(holder.fourHeadImageFour);
        } else {
            holder.oneHeadLayout.setVisibility(View.GONE);
            holder.twoHeadLayout.setVisibility(View.GONE);
            holder.threeHeadLayout.setVisibility(View.GONE);
            holder.fourHeadLayout.setVisibility(View.GONE);
        }

        // An empty group name falls back to the watch name, so a group without a name is labelled
        // by its watch.
        if(!TextUtils.isEmpty(group.getName())) { //名字
            holder.groupName.setText(group.getName());
        } else {
            holder.groupName.setText(group.getWatchName());
        }

        // Type 1 groups show the shake string as creator instead of a member name. When the type
        // is not 1 and the creator is empty, the line is cleared.
        if (group.getType() == 1) {
            // The group_creator string is used as a format pattern that takes one argument: here
            // the shake string, below the creator name.
            String creator = String.format(context.getString(R.string.group_creator), context.getString(R.string.shake));
            holder.groupCreator.setText(creator);
        } else if (!TextUtils.isEmpty(group.getCreator())) {
            String creator = String.format(context.getString(R.string.group_creator), group.getCreatorName());
            holder.groupCreator.setText(creator);
        } else {
            holder.groupCreator.setText("");
        }

        //未读消息显示
        if (AppManager.getInstance().getWatchDataStore().getGroupUnreadCount(group.getId()) > 0) {
            holder.unreadImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
            // shift when the marker appears.
            holder.unreadImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holders read this field only while they are being created. The listener must therefore be
     * set before the RecyclerView creates its first rows, or those rows get no click handler.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is only replaced. The caller must notify the adapter, for example with
     * notifyDataSetChanged, before the rows change.
     */
    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        // A null group list is treated as empty, so the list shows no rows instead of throwing.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((GroupViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout oneHeadLayout; //1个头像时 外层布局
        RelativeLayout twoHeadLayout; //2个头像时 外层布局
        RelativeLayout threeHeadLayout; //3个头像时 外层布局
        RelativeLayout fourHeadLayout; //4个头像时 外层布局

        ImageView oneHeadImage; //1个头像时 头像
        ImageView twoHeadImageOne; //2个头像时 头像
        ImageView twoHeadImageTwo; //2个头像时 头像
        ImageView threeHeadImageOne; //3个头像时 头像
        ImageView threeHeadImageTwo; //3个头像时 头像
        ImageView threeHeadImageThree; //3个头像时 头像
        ImageView fourHeadImageOne; //4个头像时 头像
        ImageView fourHeadImageTwo; //4个头像时 头像
        ImageView fourHeadImageThree; //4个头像时 头像
        ImageView fourHeadImageFour; //4个头像时 头像

        ImageView unreadImage; //未读消息

        TextView groupName;
        TextView groupCreator;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.oneHeadLayout = (RelativeLayout) itemView.findViewById(R.id.rl_one_headimg);
            this.twoHeadLayout = (RelativeLayout) itemView.findViewById(R.id.rl_two_headimg);
            this.threeHeadLayout = (RelativeLayout) itemView.findViewById(R.id.rl_three_headimg);
            this.fourHeadLayout = (RelativeLayout) itemView.findViewById(R.id.rl_four_headimg);

            this.oneHeadImage = (ImageView) itemView.findViewById(R.id.iv_one_headimg);
            this.twoHeadImageOne = (ImageView) itemView.findViewById(R.id.iv_two_headimg_one);
            this.twoHeadImageTwo = (ImageView) itemView.findViewById(R.id.iv_two_headimg_two);
            this.threeHeadImageOne = (ImageView) itemView.findViewById(R.id.iv_three_headimg_one);
            this.threeHeadImageTwo = (ImageView) itemView.findViewById(R.id.iv_three_headimg_two);
            this.threeHeadImageThree = (ImageView) itemView.findViewById(R.id.iv_three_headimg_three);
            this.fourHeadImageOne = (ImageView) itemView.findViewById(R.id.iv_four_headimg_one);
            this.fourHeadImageTwo = (ImageView) itemView.findViewById(R.id.iv_four_headimg_two);
            this.fourHeadImageThree = (ImageView) itemView.findViewById(R.id.iv_four_headimg_three);
            this.fourHeadImageFour = (ImageView) itemView.findViewById(R.id.iv_four_headimg_four);

            this.unreadImage = (ImageView) itemView.findViewById(R.id.iv_unread_msg);

            this.groupName = (TextView) itemView.findViewById(R.id.tv_group_name);
            this.groupCreator = (TextView) itemView.findViewById(R.id.tv_group_creator);

            // The listener is checked once per holder, so holders built while it was null stay
            // without a click handler even after a later setOnItemClickListener.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time rather than at creation, so it
                        // follows the row the holder currently shows. It can be -1 during a layout
                        // change.
                        listener.onItemClick(view, getAdapterPosition());
                    }
                });
            }
        }
    }
}
