/*
 * Status codes for a download task, plus a check that groups every state reached after the file is
 * fully received.
 */
package com.iflytek.download.impl;

/**
 * 下载任务的状态
 */
public final class DownloadStatus {

    /** 等待开始 */
    public static final int PENDING = 1;
    /** 已开始，正在接收数据 */
    public static final int RUNNING = 2;
    /** 下载完成 */
    public static final int SUCCESS = 4;
    /** 已停止，可以继续 */
    public static final int STOPPED = 5;
    /** 出错，错误码见DownloadConfig */
    public static final int ERROR = 6;
    /** 正在安装下载的文件 */
    public static final int INSTALLING = 7;
    /** 安装完成 */
    public static final int INSTALLED = 8;

    private DownloadStatus() {
    }

    /**
     * 文件是否已下载完（包括之后的安装阶段）
     */
    public static boolean isAlreadyFinished(int status) {
        // True for SUCCESS, INSTALLING and INSTALLED; PENDING, RUNNING, STOPPED, ERROR and any
        // unknown value give false.
        return status == SUCCESS || status == INSTALLING || status == INSTALLED;
    }
}
