/*
 * A RecyclerView adapter that draws each chat record as one row: an optional time header, the
 * current watch's name and head image, the raw text and the answer text. It keeps the caller's
 * list by reference and reads rows by position at bind time. The owner therefore changes that list
 * in place and calls notifyDataSetChanged.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceChatInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.List;

public class DeviceChatAdapter extends RecyclerView.Adapter {
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Context context;
    private List<DeviceChatInfo> chatList;


    public DeviceChatAdapter(Context context, List<DeviceChatInfo> chatList) {
        this.context = context;
        this.chatList = chatList;
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView nameText;
        RoundImageView headImage;
        TextView rawText;
        TextView answerText;

        public ChatViewHolder(View itemView) {
            super(itemView);

            timeText = (TextView)itemView.findViewById(R.id.tv_msg_time);
            nameText = (TextView)itemView.findViewById(R.id.tv_watch_name);
            headImage = (RoundImageView)itemView.findViewById(R.id.iv_watch_headimage);
            rawText = (TextView)itemView.findViewById(R.id.tv_raw_text);
            answerText = (TextView)itemView.findViewById(R.id.tv_answer);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return chatList == null ? 0 : chatList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ChatViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  createChatViewHolder(parent, viewType);
    }


    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    public ChatViewHolder createChatViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.device_chat_msg_item, parent, false);
        return new ChatViewHolder(view);
    }

    public void bindViewHolder(ChatViewHolder holder, int position){
        DeviceChatInfo chatInfo = chatList.get(position);
        // The first row always gets a time header. Any later row gets one only when its createTime
        // is more than 3*60 past the previous row's. For example, previous 1000 and current 1200
        // give 200, which shows the header, while 1100 gives 100, which hides it.
        if (position > 0){
            DeviceChatInfo previousChatInfo = chatList.get(position - 1);

            //时间间隔
            long timeOfDiff = chatInfo.getCreateTime() - previousChatInfo.getCreateTime();

            if (timeOfDiff > 3*60){
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeFormatter.format(chatInfo.getCreateTime(), TIME_FORMAT));
            }else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.GONE);
            }

        }else {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeFormatter.format(chatInfo.getCreateTime(), TIME_FORMAT));
        }
        // The name and head image come from the watch currently selected in WatchManager, not from
        // the chat record, so every row shows the same watch.
        holder.nameText.setText(AppManager.getInstance().getWatchManager().getCurrentWatch().getName());

        // 加载头像
        Glide.with(context)
               .load(AppManager.getInstance().getWatchManager().getCurrentWatch().getHeadImageUrl())
               .placeholder(R.drawable.face_01)
               .into(holder.headImage);

        // Both texts are set on every bind, so a recycled holder never keeps an earlier row's
        // values.
        holder.rawText.setText(chatInfo.getRawText());
        holder.answerText.setText(chatInfo.getAnswerText());


    }

}
