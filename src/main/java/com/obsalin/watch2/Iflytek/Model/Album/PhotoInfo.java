/*
 * Holds one album photo's id, uri, size, type and creation time. An instance is built from a
 * server JSON object, copied from another instance, or filled through setters, and it is
 * Serializable so it can be stored or passed on as a whole. getDownloadFileUrl turns the stored
 * uri into a download address that carries the current user's token.
 */
package com.obsalin.watch2.Iflytek.Model.Album;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoInfo implements Serializable {

    private static final long serialVersionUID = 960845827014683010L;

    private final static int TYPE_REMOTE_CAMERA = 1;

    private final static int TYPE_WATCH_ALBUM = 2;

    private long id;

    private String uri = "";

    private long size;

    private int type;

    private Date createTime = new Date();

    public PhotoInfo() {
    }

    /**
     * getIntValue gives 0 for a missing "type". The creation time falls back to the moment of
     * parsing if "create_time" is missing or does not match the pattern.
     */
    public PhotoInfo(JSONObject json) {
        setId(json.getLong("id"));
        setUri(json.getString("uri"));
        setSize(json.getLong("size"));
        setType(json.getIntValue("type"));

        // The pattern has no zone, so the text is read in the device's default time zone. The
        // parser is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date createTime = new Date();
        try {
            createTime = df.parse(json.getString("create_time"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setCreateTime(createTime);
    }

    /**
     * Copies each field. The Date object itself is shared, so changing it through one instance
     * also changes the other.
     */
    public PhotoInfo(PhotoInfo photoInfo) {
        setId(photoInfo.getId());
        setUri(photoInfo.getUri());
        setSize(photoInfo.getSize());
        setType(photoInfo.getType());
        setCreateTime(photoInfo.getCreateTime());
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getDownloadFileUrl() {
        // Uri.encode keeps "/" unescaped, so "a b/c.jpg" becomes "a%20b/c.jpg". The result then
        // goes through OurHttpClient.redirect, and that result is returned.
        String downloadUrl = String.format("https://files.example/rest/v1/file/%1$s?appid=%2$s&token=%3$s", Uri.encode(getUri(), "/"), "YOUR_APP_ID",
                AppManager.getInstance().getUserModel().getUser().getToken());
        return OurHttpClient.redirect(downloadUrl);
    }

    public long getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
