/*
 * Holds one chat message as GroupManager parses it from the server and as the local chat table
 * stores it. The type field decides how content is read. The state and filePath fields are
 * app-side values that the server never sends. getDownloadFileUrl turns an audio or image fid into
 * a cloud-storage URL, using the signed-in account's credentials at the moment of the call.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import com.iflytek.cloud.storage.util.HttpUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 聊天消息
 * type: 1 语音, 2 文字, 3 图片; content: 语音和图片是云存储的 fid, 文字是文本本身
 */
public class ChatMsgInfo {

    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.getDefault());

    // 云存储文件地址, 与 CloudStorage 下载时使用的正式地址相同
    private static final String FILE_URL = "http://storage.example/rest/v1/file";
    /**
     * Sent as the "appid" query value in every download URL this class builds.
     */
    private static final String APP_ID = "YOUR_APP_ID";

    private String groupId;
    private long msgId;
    private String senderId;
    private String senderName;
    private String senderHeadImageUrl;
    private int type;
    private String content;
    private String time;        // 发送时间, 秒数字符串
    private int duration;       // 语音时长(秒)
    /**
     * parseMessage never sets this, so received messages keep the constructor's 0. sendMsg sets 1
     * for the sender's own message.
     */
    private int state;          // 0 未读, 1 已读, 2 下载中, 3 下载失败, 4 播放中
    private String filePath;    // 本地文件路径, 由 app 填写

    /**
     * Text fields start as "" and the time as "0", so a message read before it is filled still
     * compares and parses.
     */
    public ChatMsgInfo() {
        groupId = "";
        msgId = 0;
        senderId = "";
        senderName = "";
        senderHeadImageUrl = "";
        type = 0;
        content = "";
        time = "0";
        duration = 0;
        state = 0;
        filePath = "";
    }

    /**
     * The cloud-storage URL of the file whose fid is the content, in the form CloudStorage
     * downloads: "&lt;file URL&gt;/&lt;fid&gt;?token=..&amp;uid=..&amp;appid=..". The token and uid
     * are those of the signed-in account, read on each call; empty values are left out.
     */
    public String getDownloadFileUrl() {
        // The user is fetched on every call rather than cached, so the URL always carries the
        // current token. A URL built before a re-login keeps the old one.
        UserInfo user = AppManager.getInstance().getUserModel().getUser();
        Map<String, String> params = new HashMap<String, String>();
        // Content is a fid only for types 1 and 3. For a text message this would put the text
        // itself in the "fid" slot.
        params.put("fid", getContent());
        params.put("token", user.getToken());
        params.put("uid", user.getId());
        params.put("appid", APP_ID);
        return OurHttpClient.redirect(HttpUtil.buildUrl(params, FILE_URL));
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderHeadImageUrl() {
        return senderHeadImageUrl;
    }

    public void setSenderHeadImageUrl(String senderHeadImageUrl) {
        this.senderHeadImageUrl = senderHeadImageUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
