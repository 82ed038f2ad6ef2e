/*
 * Holds one chat record of a device: an id, a creation time, a raw URL and three text fields. A
 * record is filled from a fastjson object or copied from another record. Its identity rests on
 * chatId alone, so equals and hashCode let collections treat two fetches of the same record as
 * one.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class DeviceChatInfo implements Serializable {
    private static final long serialVersionUID = -8072938505614513517L;
    private long chatId;
    private long createTime;
    private String rawUrl;
    private String text;
    private String rawText;
    private String answerText;
    public String getAnswerText() {
        return answerText;
    }

    public long getChatId() {
        return chatId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getRawText() {
        return rawText;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public String getText() {
        return text;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DeviceChatInfo(){ }

    /**
     * Reads snake_case keys. With fastjson, a missing "chat_id" or "create_time" gives 0 and a
     * missing text key gives null. A null object leaves every field at its default.
     */
    public DeviceChatInfo(JSONObject jobj){
        if(jobj != null){
            setChatId(jobj.getLongValue("chat_id"));
            setCreateTime(jobj.getLongValue("create_time"));
            setRawUrl(jobj.getString("raw_url"));
            setText(jobj.getString("text"));
            setRawText(jobj.getString("raw_text"));
            setAnswerText(jobj.getString("answer_text"));

        }
    }
    /**
     * Copies field by field; a null source yields an empty record with chatId 0.
     */
    public DeviceChatInfo(DeviceChatInfo ref){
        super();
        if(ref != null){
            this.chatId = ref.getChatId();
            this.createTime = ref.getCreateTime();
            this.rawUrl = ref.getRawUrl();
            this.text = ref.getText();
            this.rawText = ref.getRawText();
            this.answerText = ref.getAnswerText();
        }
    }

    /**
     * One chat record is one chat id, so the same record fetched twice is equal and a set keeps it
     * once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DeviceChatInfo))
            return false;
        // Only chatId is compared, so two records that share an id but differ in text are equal.
        return chatId == ((DeviceChatInfo) o).chatId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, which keeps it consistent
        // with equals. For chatId 4294967297 (high word 1, low word 1) the two halves cancel to 0.
        return (int) (chatId ^ (chatId >>> 32));
    }
}
