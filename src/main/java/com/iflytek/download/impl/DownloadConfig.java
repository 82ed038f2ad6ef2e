/*
 * Constants shared across the download code: the default directory, the error codes reported to
 * observers, and the progress throttle used by the worker. The path is computed once, when the
 * class loads.
 */
package com.iflytek.download.impl;

import android.os.Environment;

/**
 * 下载的缺省配置和错误码
 */
public final class DownloadConfig {

    /** 没有指定目录时保存下载文件的目录 */
    public static final String DEFAULT_DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/iflytek/download";

    /** 没有错误 */
    public static final int ERROR_NONE = 0;
    /** 连接失败或传输中断 */
    public static final int ERROR_NETWORK = 1;
    /** 服务器返回非2xx */
    public static final int ERROR_SERVER = 2;
    /** 目录或文件无法写入 */
    public static final int ERROR_STORAGE = 3;

    /** 两次进度通知的最小间隔（毫秒） */
    static final long PROGRESS_INTERVAL_MILLIS = 200;

    private DownloadConfig() {
    }
}
