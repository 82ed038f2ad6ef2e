/*
 * Holds one download's state as a database record: the @Column fields map onto the download_task
 * table, while the extras Bundle and the pending flag carry no column. Extras reach storage only
 * as extraBytes, which setExtras fills by marshalling the Bundle through a Parcel. getExtras
 * rebuilds the Bundle from those bytes on first use. The flags int packs several bits, written
 * through setVisible or setFlags and read through isVisible, the isFlag checks and getRetryMode.
 */
package com.iflytek.download.impl;

import android.os.Bundle;
import android.os.Parcel;

import com.iflytek.db.annotation.Column;
import com.iflytek.db.annotation.Table;
import com.iflytek.db.core.Entity;

@Table(name = "download_task")
public class DownloadTask extends Entity {

    @Column(name = "url")
    protected String url;

    @Column(name = "type")
    protected int type;

    @Column(name = "file_path")
    protected String filePath;

    @Column(name = "file_name")
    protected String fileName;

    @Column(name = "title")
    protected String title;

    @Column(name = "desc")
    protected String desc;

    @Column(name = "error_code")
    protected int errorCode;

    @Column(name = "specified_path")
    protected String specifiedPath;

    @Column(name = "mime_type")
    protected String mimeType;

    @Column(name = "etag")
    protected String etag;

    @Column(name = "last_download")
    protected long lastDownload;

    @Column(name = "retry_cnt")
    protected int retryCount;

    /**
     * Bit field: the DownloadFlags.VISIBLE bit backs isVisible, raw bits 2, 4, 8 and 16 back the
     * isFlag methods, and the bits under DownloadFlags.RETRY_MASK form getRetryMode. setFlags
     * overwrites every bit at once.
     */
    @Column(name = "flag")
    protected int flags;

    @Column(name = "current_length")
    protected long currentLength;

    @Column(name = "total_length")
    protected long totalLength;

    @Column(name = "status")
    protected int status;

    /**
     * Snapshot taken when setExtras runs; edits made to the Bundle afterwards are not reflected
     * here until setExtras is called again.
     */
    @Column(name = "extra")
    protected byte[] extraBytes;

    protected Bundle extras;

    protected boolean pending;

    /**
     * A fresh task reports an errorCode of -1 until setErrorCode is called; the other numeric
     * fields start at zero.
     */
    public DownloadTask() {
        errorCode = -1;
    }

    /**
     * 将byte数组反序列化为extras Bundle对象
     *
     * @param bytes 序列化后的extras，为null时清空extras
     */

    private void parseExtras(byte[] bytes) {

        Parcel p = null;

        if (bytes == null) {

            this.extras = null;

        } else {

            try {
                p = Parcel.obtain();
                p.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound
                // before readBundle reads back the layout that writeToParcel produced in
                // serializeExtras.
                p.setDataPosition(0);
                extras = p.readBundle();
            } finally {
                // Parcel.obtain takes from a shared pool, so the Parcel is returned even if
                // readBundle throws.
                if (p != null) {
                    p.recycle();
                }
            }

        }

    }

    /**
     * 将extras Bundle对象序列化为byte数组的形式
     *
     * @return byte数组表示的extra对象
     */

    private byte[] serializeExtras() {

        byte[] result = null;

        if (extras != null) {

            Parcel p = null;
            try {
                p = Parcel.obtain();
                extras.writeToParcel(p, 0);
                result = p.marshall();
            } finally {
                p.recycle();
            }

        }

        return result;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setExtras(Bundle bundle) {
        this.extras = bundle;
        this.extraBytes = serializeExtras();
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Sets or clears only the VISIBLE bit and leaves every other bit in flags untouched.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            flags |= DownloadFlags.VISIBLE;
        } else {
            flags &= ~DownloadFlags.VISIBLE;
        }
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLastDownload(long lastDownload) {
        this.lastDownload = lastDownload;
    }

    public void setSpecifiedPath(String specifiedPath) {
        this.specifiedPath = specifiedPath;
    }

    public String getEtag() {
        return etag;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public String getSpecifiedPath() {
        return specifiedPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isVisible() {
        return (flags & DownloadFlags.VISIBLE) == DownloadFlags.VISIBLE;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each isFlag method tests one raw bit; for example flags = 26 (16 + 8 + 2) gives true for
     * isFlag8, isFlag16 and isFlag2 but false for isFlag4.
     */
    public boolean isFlag8() {
        return (flags & 8) == 8;
    }

    public boolean isFlag16() {
        return (flags & 0x10) == 16;
    }

    public boolean isFlag2() {
        return (flags & 2) == 2;
    }

    public boolean isFlag4() {
        return ((flags & 4) == 4);
    }

    public int getRetryMode() {
        return flags & DownloadFlags.RETRY_MASK;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Prints only url, filePath (labelled tempFile), specifiedPath and fileName; a null field
     * appears as the text null.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("<mUrl>");
        builder.append(url);

        builder.append("<tempFile>");
        builder.append(filePath);

        builder.append("<mSpecifiedPath>");
        builder.append(specifiedPath);

        builder.append("<mFileName>");
        builder.append(fileName);

        return builder.toString();
    }


    public long getLastDownload() {
        return lastDownload;
    }

    /**
     * Parses lazily when extras is null; if extraBytes is also null the result stays null and the
     * parse is repeated on every call.
     */
    public Bundle getExtras() {
        if (extras == null) {
            parseExtras(extraBytes);
        }
        return extras;
    }

    public boolean isPending() {
        return pending;
    }
}
