/*
 * Binds a chat conversation into a RecyclerView: each message gets a right-hand layout when the
 * logged-in user sent it and a left-hand one otherwise, with a time header, sender name, avatar
 * and a body chosen by message type (audio, text, image or an "unsupported" notice). Audio is
 * played through one MediaPlayer shared by the whole adapter; a tap downloads the clip through
 * CloudStorage when no local file exists, and the finished download feeds back into playback. The
 * playingPosition and playingAnimation fields track the single item that is playing, and stopAudio
 * is the one place that clears them. Per-message states 0 to 4 live on ChatMsgInfo, drive the
 * icons in bindMessage and are persisted through saveMessage.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.hbxwatchfeidian.cn.R;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMsgAdapter extends RecyclerView.Adapter {
    /**
     * Used for inflating, Glide loads, dialogs and resources; when it is a ChatActivity, image
     * loads also ask it to scroll.
     */
    private Context context;
    /**
     * Held by reference, not copied: insertMessages adds straight into this list, so the caller's
     * list grows too.
     */
    private List<ChatMsgInfo> messages;
    /**
     * Created once in the constructor and reused for every clip; it is reset before each new data
     * source.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Index in messages of the clip now playing, or -1 when nothing plays; insertMessages shifts
     * it when rows are added before it.
     */
    private int playingPosition = -1;
    private int selectedPosition = -1;
    /**
     * Frame animation of the cell bound while its message is in state 4; stopped and rewound to
     * frame 0 by stopAudio and by every audio tap.
     */
    private AnimationDrawable playingAnimation;
    /**
     * Read only in the ViewHolder constructor, so a listener set after holders exist reaches only
     * holders created later.
     */
    private OnItemClickListener itemClickListener;
    private OnDownloadFailClickListener downloadFailClickListener;
    private OnImageClickListener imageClickListener;
    private CloudStorage cloudStorage;

    public ChatMsgAdapter(Context context, List<ChatMsgInfo> messages, CloudStorage cloudStorage) {
        this.context = context;
        this.messages = messages;
        mediaPlayer = new MediaPlayer();
        this.cloudStorage=cloudStorage;
    }

    /**
     * Saves the message's current state and file path through the chat model.
     */
    private void saveMessage(ChatMsgInfo msg) {
        AppManager.getInstance().getWatchDataStore().updateChatMsg(msg);
    }

    /**
     * An empty path and a path whose file is gone both lead to a download, which calls back here
     * on success. isSamePlaying is captured before stopAudio because stopAudio resets
     * playingPosition to -1, so a tap on the playing item works as a stop. For example, with item
     * 5 playing, tapping 5 only stops it, while tapping 7 stops 5 (back to state 1) and starts 7.
     */
    private void playAudio(final ChatMsgInfo msg, final int position) {
        if (TextUtils.isEmpty(msg.getFilePath())) {
            downloadAudio(msg, position);
        } else {
            String filePath = msg.getFilePath();
            final File file = new File(filePath);
            if (!file.exists()) {
                downloadAudio(msg, position);
            } else {
                boolean isSamePlaying = position == playingPosition;
                stopAudio();
                // reset returns the player to its idle state, which setDataSource requires after
                // any earlier clip.
                mediaPlayer.reset();
                if (!isSamePlaying) {
                    try {
                        playingPosition = position;
                        // 4: playing
                        msg.setState(4);
                        // Rebinding in state 4 starts the cell's play animation and stores it in
                        // playingAnimation for stopAudio to stop later.
                        notifyItemChanged(position);
                        mediaPlayer.setDataSource(file.getAbsolutePath());
                        // prepare runs on the calling thread, so the clip is loaded before start
                        // is called.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                stopAudio();
                            }
                        });
                    } catch (IOException e) {
                        // Clearing the path makes the next tap download the clip again instead of
                        // retrying the same file; stopAudio then sets the state back to 1 and
                        // releases playingPosition.
                        msg.setFilePath("");
                        saveMessage(msg);
                        stopAudio();
                        new AlertDialogBuilder(context)
                                .setTitle(R.string.hint)
                                .setMessage(R.string.play_audio_fail)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    }

    /**
     * The message content is sent as the file id together with the user's token. The callback
     * reuses the position captured here when it refreshes the row.
     */
    private void downloadAudio(final ChatMsgInfo msg, final int position) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("fid", msg.getContent());
        params.put("token", AppManager.getInstance().getUserModel().getUser().getToken());
        cloudStorage.download(params, new DownloadTaskCallBack() {

            @Override
            public void onStatusChanged(DownloadObserverInfo downloadObserverInfo) {
                int state = downloadObserverInfo.getStatus();
                Log.i("", "onStatusChanged "+state);

                // 2: download started
                if (state == 2) {
                    msg.setState(2);
                    notifyItemChanged(position);
                    Log.i("ChatMsgAdapter", "下载开始");
                }
                // 4: download finished
                if (state == 4) {
                    Log.i("ChatMsgAdapter", "下载完成");
                    String url = downloadObserverInfo.getUrl();
                    String fileName = downloadObserverInfo.getFilePath();

                    // Only the callback registered for this message's own download URL is removed.
                    if(cloudStorage.getDownloadUrl(params).equals(url)){
                        cloudStorage.removeDownloadCallback(downloadObserverInfo.getUrl());
                    }

                    // 文件下载后本地路径
                    if (!TextUtils.isEmpty(fileName)) {
                        msg.setFilePath(fileName);
                        msg.setState(1);
                        saveMessage(msg);
                        playAudio(msg, position);
                    } else {
                        msg.setState(3);
                        saveMessage(msg);
                    }
                    notifyItemChanged(position);
                }
            }

            @Override
            public void onRemoved(DownloadObserverInfo downloadObserverInfo) {

            }

            @Override
            public void onAdded(DownloadObserverInfo downloadObserverInfo) {

            }

            @Override
            public void onProgress(DownloadObserverInfo downloadObserverInfo) {

            }
        });
    }

    /**
     * View type 0 (sent by the logged-in user, see getItemViewType) gets the right-hand layout;
     * any other value gets the left-hand one.
     */
    public ChatMsgViewHolder createChatMsgViewHolder(ViewGroup parent, int viewType) {
        ChatMsgViewHolder holder;
        switch (viewType) {
            case 0:
                holder = new ChatMsgViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_msg_item_right, parent, false));
                break;
            default:
                holder = new ChatMsgViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_msg_item_left, parent, false));
                break;
        }
        return holder;
    }

    /**
     * Public so that other code can silence playback. It stops the player only if it is playing,
     * rewinds the animation to its first frame and returns the playing message to state 1 with a
     * rebind, so the row loses its playing look.
     */
    public void stopAudio() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (playingAnimation != null) {
            playingAnimation.stop();
            playingAnimation.selectDrawable(0);
            playingAnimation = null;
        }
        if (playingPosition != -1) {
            if (messages.get(playingPosition) != null) {
                messages.get(playingPosition).setState(1);
                notifyItemChanged(playingPosition);
            }
            playingPosition = -1;
        }
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        imageClickListener = listener;
    }

    /**
     * Besides the base-class call, this only logs the recycled holder's image tag and text.
     */
    public void recycleViewHolder(ChatMsgViewHolder holder)
    {
        super.onViewRecycled(holder);
        Log.d("onViewRecycled",holder.imageMsg.getTag()+""+holder.textMsg.getText());
    }

    /**
     * Every view a branch touches is set in all branches, because holders are reused and would
     * otherwise keep the previous message's name, avatar, width or icons.
     */
    public void bindMessage(final ChatMsgViewHolder holder, final int position)
    {
        final ChatMsgInfo msg = messages.get(position);

        // The time header shows on the first row, and on a later row only when its time is more
        // than 180 above the previous message's. For example, 1000 then 1200 gives a gap of 200
        // and shows the header, while 1000 then 1100 hides it. Both times go through Long.valueOf.
        if (position > 0)
        {
            ChatMsgInfo msgPre=messages.get(position-1);
            Long timeCurrent=Long.valueOf(msg.getTime());
            Long timePre=Long.valueOf(msgPre.getTime());
            if(timeCurrent-timePre>180)
            {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeFormatter.format(msg.getTime(), ChatMsgInfo.TIME_SDF));
            }
            else
            {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeFormatter.format(msg.getTime(), ChatMsgInfo.TIME_SDF));
        }

        // An empty name is still written as "" so a reused cell does not keep the old sender's
        // name.
        if (!TextUtils.isEmpty(msg.getSenderName())) {
            holder.nameText.setText(msg.getSenderName());
        } else {
            holder.nameText.setText("");
        }

        // Both branches load into headImage, so a reused cell's old avatar is always replaced.
        if (!TextUtils.isEmpty(msg.getSenderHeadImageUrl())) {
            Glide.with(context)
                    .load(msg.getSenderHeadImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.headimage_default)
                    .into(holder.headImage);
        } else {
            Glide.with(context)
                    .load(R.drawable.face_01)
                    .into(holder.headImage);
        }

        // Each type branch writes a width into these params, so an audio bubble's computed width
        // never stays on a reused text or image cell.
        final ViewGroup.LayoutParams params = holder.msgContainer.getLayoutParams();
        switch (msg.getType()) {
            // 1: audio message
            case 1:

                holder.audioLayout.setVisibility(View.VISIBLE);
                holder.textMsg.setVisibility(View.GONE);
                holder.imageMsg.setVisibility(View.GONE);

                holder.durationText.setText(String.valueOf(msg.getDuration()) + context.getString(R.string.chat_msg_second));
                // The width grows linearly with duration: a 3-second clip is size_58 plus three
                // times size_16 wide, so longer clips draw longer bubbles.
                params.width = (int) (context.getResources().getDimension(R.dimen.size_58) + msg.getDuration() * context.getResources().getDimension(R.dimen.size_16));
                holder.msgContainer.setLayoutParams(params);
                // Each state sets all three status icons so that only its own icon remains
                // visible.
                switch (msg.getState()) {
                    // 1: read
                    case 1:
                        holder.unreadIcon.setVisibility(View.GONE);
                        holder.downloadFailIcon.setVisibility(View.GONE);
                        holder.downloadingIcon.setVisibility(View.GONE);
                        holder.playAnimation.stop();
                        holder.playAnimation.selectDrawable(0);
                        break;
                    // 0: unread
                    case 0:
                        holder.unreadIcon.setVisibility(View.VISIBLE);
                        holder.downloadFailIcon.setVisibility(View.GONE);
                        holder.downloadingIcon.setVisibility(View.GONE);
                        holder.playAnimation.stop();
                        holder.playAnimation.selectDrawable(0);
                        break;
                    // 3: download failed
                    case 3:
                        holder.unreadIcon.setVisibility(View.GONE);
                        holder.downloadFailIcon.setVisibility(View.VISIBLE);
                        holder.downloadingAnimation.stop();
                        holder.downloadingIcon.setVisibility(View.GONE);
                        holder.playAnimation.stop();
                        holder.playAnimation.selectDrawable(0);
                        break;
                    // 2: downloading
                    case 2:
                        holder.unreadIcon.setVisibility(View.GONE);
                        holder.downloadFailIcon.setVisibility(View.GONE);
                        holder.downloadingIcon.setVisibility(View.VISIBLE);
                        holder.downloadingAnimation.start();
                        holder.playAnimation.stop();
                        holder.playAnimation.selectDrawable(0);
                        break;
                    // 4: playing
                    case 4:
                        holder.unreadIcon.setVisibility(View.GONE);
                        holder.downloadFailIcon.setVisibility(View.GONE);
                        holder.downloadingAnimation.stop();
                        holder.downloadingIcon.setVisibility(View.GONE);
                        // Remembering this cell's animation lets stopAudio and the next tap stop
                        // it without finding the holder again.
                        playingAnimation = holder.playAnimation;
                        holder.playAnimation.start();
                        break;
                    default:
                        break;
                }
                // The listener captures the bind-time position, which is why insertMessages
                // rebinds the rows after an insertion. Setting state 1 first clears the unread
                // dot; playAudio then moves the state to 2 or 4 as needed.
                holder.audioLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playingAnimation != null) {
                            playingAnimation.stop();
                            playingAnimation.selectDrawable(0);
                            playingAnimation = null;
                        }
                        msg.setState(1);
                        notifyItemChanged(position);
                        playAudio(msg, position);
                    }
                });
                break;

            // 2: text message
            case 2:

                holder.audioLayout.setVisibility(View.GONE);
                holder.textMsg.setVisibility(View.VISIBLE);
                holder.imageMsg.setVisibility(View.GONE);

                holder.textMsg.setText(msg.getContent());
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.msgContainer.setLayoutParams(params);
                holder.unreadIcon.setVisibility(View.GONE);
                break;

            // 3: image message
            case 3:

                holder.audioLayout.setVisibility(View.GONE);
                holder.textMsg.setVisibility(View.GONE);
                holder.imageMsg.setVisibility(View.VISIBLE);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.msgContainer.setLayoutParams(params);
                holder.unreadIcon.setVisibility(View.GONE);

                // A local file is preferred; the download URL is used only when no path is saved.
                String image = TextUtils.isEmpty(msg.getFilePath()) ? msg.getDownloadFileUrl() : msg.getFilePath();
                ViewGroup.LayoutParams lp = holder.imageMsg.getLayoutParams();
                lp.width = (int) context.getResources().getDimension(R.dimen.size_140);
                lp.height = (int) context.getResources().getDimension(R.dimen.size_140);
                holder.imageMsg.setLayoutParams(lp);
                // The placeholder, fixed size and tap are reset first, so a recycled cell never
                // shows or opens the previous message's image or dimensions.
                holder.imageMsg.setImageResource(R.drawable.chat_msg_placeholder);
                holder.imageMsg.setOnClickListener(null);
                holder.imageMsg.setClickable(false);

                // cancel the previous load still bound to this recycled view
                Object oldTag = holder.imageMsg.getTag();
                if (oldTag instanceof SimpleTarget) {
                    Glide.clear((SimpleTarget) oldTag);
                }

                // Integer.MIN_VALUE for both sides is Glide's original-size value, so the bitmap
                // arrives unscaled and the fit below works on its true dimensions.
                SimpleTarget target = new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE){
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {

                        int MAX_WIDTH = (int) context.getResources().getDimension(R.dimen.size_140);
                        int MAX_HEIGHT = (int) context.getResources().getDimension(R.dimen.size_140);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        ViewGroup.LayoutParams lp = holder.imageMsg.getLayoutParams();
                        // The longer side is clamped to size_140 and the other scaled in
                        // proportion, using integer division. For example, with a limit of 280 px
                        // a 560×280 image becomes 280×140, a 300×300 image becomes 280×280, and a
                        // 100×50 image keeps its own size.
                        if (width>=height && width>=MAX_WIDTH) {
                            lp.width = MAX_WIDTH;
                            lp.height = (MAX_HEIGHT*height)/width;
                        }else if (height>=width && height>=MAX_HEIGHT){
                            lp.width = (MAX_WIDTH*width)/height;
                            lp.height = MAX_HEIGHT;
                        }
                        else {
                            lp.width = width;
                            lp.height = height;
                        }

                        Log.d("chatImageView","parawidth:"+lp.width+"paraheight: "+lp.height);
                        holder.imageMsg.setLayoutParams(lp);
                        holder.imageMsg.setImageBitmap(bitmap);

                        // The tap is installed only after the bitmap arrives, so the listener
                        // always receives a loaded image.
                        if (imageClickListener != null) {
                            holder.imageMsg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imageClickListener.onImageClick(bitmap);
                                }
                            });
                        }

                        // 滚动到最新数据
                        if (context instanceof ChatActivity) {
                            ChatActivity activity = (ChatActivity) context;
                            activity.scrollToBottomIfAtEnd();
                        }
                        System.gc();
                    }
                };
                // The tag lets the next bind of this holder find and cancel this load.
                holder.imageMsg.setTag(target);
                Glide.with(context).load(image).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).into(target);
                break;

            default:

                holder.audioLayout.setVisibility(View.GONE);
                holder.textMsg.setVisibility(View.VISIBLE);
                holder.imageMsg.setVisibility(View.GONE);

                SpannableString ss = new SpannableString(context.getString(R.string.not_support_msg_type));
                // Characters 0 to 5 of the notice are coloured, so the string resource must have
                // at least five characters, or setSpan throws.
                ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_label_1)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textMsg.setText(ss);

                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.msgContainer.setLayoutParams(params);
                holder.unreadIcon.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * The reference is replaced without any notify call and playingPosition is left as it is, so
     * the list on screen changes only at the next notify.
     */
    public void setMessages(List<ChatMsgInfo> messages)
    {
        this.messages = messages;
    }

    /**
     * The playing message is read before addAll because the insertion shifts its index. For
     * example, if item 4 plays and 3 messages are inserted at 2, it moves to 7; the id check
     * confirms that the same message sits there before its state and playingPosition are carried
     * over.
     */
    public void insertMessages(List<ChatMsgInfo> messages, int position)
    {
        ChatMsgInfo msg = null;
        if(playingPosition != -1&&this.messages.size()>playingPosition)
        {
            msg = this.messages.get(playingPosition);
        }
        this.messages.addAll(position, messages);
        // keep the playing item's state and index after the insertion shifted it
        if (msg!=null && playingPosition>=position)
        {
            int newPos=playingPosition+messages.size();
            if(this.messages.get(newPos).getMsgId() == msg.getMsgId())
            {
                this.messages.get(newPos).setState(msg.getState());
                playingPosition = newPos;
            }
        }
        notifyItemRangeInserted(position, messages.size());
        // The rows after the batch are rebound: their click handlers hold the position of their
        // last bind, and the first of them shows or hides its time against a new predecessor.
        notifyItemRangeChanged(position + messages.size(), this.messages.size() - position - messages.size());
    }

    /**
     * Inserting at the end never shifts playingPosition, since it is always below the old size.
     */
    public void appendMessages(List<ChatMsgInfo> messages)
    {
        insertMessages(messages,this.messages.size());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The RecyclerView uses this only when stable ids are enabled.
        return messages.get(position).getMsgId();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares the sender id with the logged-in user's id; 0 selects the right-hand layout in
        // createChatMsgViewHolder.
        return messages.get(position).getSenderId().equals(AppManager.getInstance().getUserModel().getUser().getId()) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ChatMsgViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatMsgViewHolder(parent,viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        recycleViewHolder((ChatMsgViewHolder)holder);
    }

    /**
     * Receives the tapped fail icon and the holder's adapter position at the moment of the tap.
     */
    public interface OnDownloadFailClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Receives the bitmap that was loaded into the tapped image cell.
     */
    public interface OnImageClickListener {
        void onImageClick(Bitmap bitmap);
    }

    /**
     * Looks up every sub-view once, so binding only sets values. Both icons must carry
     * AnimationDrawable drawables in the layouts, or the casts in the constructor fail.
     */
    class ChatMsgViewHolder extends RecyclerView.ViewHolder {

        LinearLayout audioLayout;
        TextView textMsg;
        ImageView imageMsg;
        TextView timeText;
        TextView nameText;
        RoundImageView headImage;
        TextView durationText;
        FrameLayout msgContainer;
        ImageView unreadIcon;
        ImageView downloadingIcon;
        ImageView downloadFailIcon;
        ImageView playIcon;
        AnimationDrawable downloadingAnimation;
        AnimationDrawable playAnimation;

        public ChatMsgViewHolder(final View view) {
            super(view);

            audioLayout = (LinearLayout) view.findViewById(R.id.ll_audio_msg);
            textMsg = (TextView) view.findViewById(R.id.tv_text_msg);
            imageMsg = (ImageView) view.findViewById(R.id.iv_image_msg);
            timeText = (TextView) view.findViewById(R.id.tv_msg_time);
            nameText = (TextView) view.findViewById(R.id.tv_name);
            headImage = (RoundImageView) view.findViewById(R.id.iv_headimage);
            durationText = (TextView) view.findViewById(R.id.tv_duration);
            msgContainer = (FrameLayout) view.findViewById(R.id.fl_chat_msg);
            unreadIcon = (ImageView) view.findViewById(R.id.iv_unread);
            downloadingIcon = (ImageView) view.findViewById(R.id.iv_downloading);
            downloadFailIcon = (ImageView) view.findViewById(R.id.iv_download_fail);
            downloadingAnimation = (AnimationDrawable) downloadingIcon.getDrawable();
            playIcon = (ImageView) view.findViewById(R.id.iv_play_anim);
            playAnimation = (AnimationDrawable) playIcon.getDrawable();
            // getAdapterPosition is read at click time, so these taps report the current index
            // even after insertions, unlike the bind-time position in the audio listener.
            if (itemClickListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
            if (downloadFailClickListener != null) {
                downloadFailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadFailClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

}
