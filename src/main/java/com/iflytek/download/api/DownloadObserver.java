package com.iflytek.download.api;

import com.iflytek.download.DownloadObserverInfo;

/**
 * 下载任务的观察者。由DownloadManager在改变任务的线程上调用（通常是后台线程），
 * 需要更新界面的实现请自行切到主线程。
 */
public interface DownloadObserver {

    /** 任务被加入 */
    void onAdded(DownloadObserverInfo info);

    /** 下载进度 */
    void onProgress(DownloadObserverInfo info);

    /** 任务被删除 */
    void onRemoved(DownloadObserverInfo info);

    /** 任务状态变化，见DownloadStatus */
    void onStatusChanged(DownloadObserverInfo info);
}
