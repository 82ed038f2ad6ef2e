/*
 * Contract for download tasks keyed by url: start, stop, resume, restart, remove, read snapshots,
 * and register observers for each url.
 */
package com.iflytek.download.api;

import android.os.Bundle;

import com.iflytek.download.DownloadObserverInfo;

import java.util.List;

/**
 * 下载任务管理。任务以url标识，保存在数据库中，重新创建管理器后仍可读到。
 */
public interface DownloadManager {

    /** 为url的任务增加观察者，同一个观察者只加一次 */
    void addObserver(String url, DownloadObserver observer);

    /** 删除url的全部观察者 */
    void removeObserver(String url);

    /**
     * 开始下载。url的任务正在下载时不做任何事，否则替换旧任务重新下载。
     *
     * @param desc    任务说明
     * @param dirPath 保存文件的目录，为空时用DownloadConfig.DEFAULT_DOWNLOAD_PATH
     * @param flags   任务标志，见DownloadFlags的低16位
     */
    void download(int type, String title, String desc, String url, String dirPath,
                  Bundle extras, int flags);

    /**
     * Sets the visibility bit on every task.
     */
    void changeAllVisibility(boolean visible);

    /** 设置任务是否可见（任务标志的第0位） */
    void changeVisibility(String url, boolean visible);

    /**
     * Snapshots of all tasks; DownloadManagerImpl returns them in the order their urls were first
     * added.
     */
    List<DownloadObserverInfo> getAllDownloadInfos();

    /** url的任务，没有时为null */
    DownloadObserverInfo getDownloadInfo(String url);

    /**
     * Snapshots of the tasks whose type equals the argument.
     */
    List<DownloadObserverInfo> getDownloadInfos(int type);

    /** 删除type类型的全部任务 */
    void remove(int type);

    /** 停止并删除任务，未下载完的临时文件一并删除 */
    void remove(String url);

    /**
     * Removes every task, the same way remove(String) does.
     */
    void removeAll();

    /** 丢弃已下载的部分，从头下载 */
    void restart(String url);

    /**
     * Applies restart to every task.
     */
    void restartAll();

    /** 继续已停止或出错的任务 */
    void resume(String url);

    /**
     * Applies resume to every task.
     */
    void resumeAll();

    /** 停止正在下载或等待的任务 */
    void stop(String url);

    /**
     * Applies stop to every task.
     */
    void stopAll();
}
