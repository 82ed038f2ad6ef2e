/*
 * Snapshot of one download task, built by DownloadManagerImpl.infoOf for each event and each
 * query. Every field is final and set once in the constructor, so an instance passed to another
 * thread keeps showing the task as it was when the event fired, even while the download continues.
 */
package com.iflytek.download;

/**
 * 某一时刻下载任务的状态，不随任务变化
 */
public class DownloadObserverInfo {

    private final int type;
    private final String title;
    private final String url;
    private final String filePath;
    private final int status;
    private final int errorCode;
    private final long currentBytes;
    private final long totalBytes;
    /**
     * True when the task's retry mode is RETRY_RANGE, not whether this particular request actually
     * used a Range header.
     */
    private final boolean range;

    /**
     * @param filePath 下载完成后是文件路径，之前是临时文件路径（可能为null）
     * @param range    任务是否以断点续传方式继续
     */
    public DownloadObserverInfo(int type, String title, String url, String filePath, int status,
                                int errorCode, long currentBytes, long totalBytes, boolean range) {
        this.type = type;
        this.title = title;
        this.url = url;
        this.filePath = filePath;
        this.status = status;
        this.errorCode = errorCode;
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.range = range;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    /** 见DownloadStatus */
    public int getStatus() {
        return status;
    }

    /** 0表示没有错误，见DownloadConfig */
    public int getErrorCode() {
        return errorCode;
    }

    public boolean isRange() {
        return range;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    /** 总字节数，未知时为0 */
    public long getTotleBytes() {
        return totalBytes;
    }
}
