/*
 * Main-thread contract for the download UI: progress, install and error screens, and any other
 * dialog the caller needs shown.
 */
package com.iflytek.download.api;

import android.app.Dialog;

import com.iflytek.download.DownloadObserverInfo;

/**
 * 下载的显示界面，在主线程调用
 */
public interface DownloadDisplay {

    /** 关闭正在显示的界面 */
    void dismiss();

    /**
     * 更新进度，界面尚未显示时先显示
     *
     * @param cancelable 是否提供"隐藏"按钮
     */
    void setProgress(int type, String title, boolean cancelable, long currentBytes, long totalBytes);

    /**
     * Shows a dialog built by the caller, such as a confirmation, through this display.
     */
    void showDialog(Dialog dialog);

    /**
     * 显示下载中界面
     *
     * @param cancelable 是否提供"隐藏"按钮
     */
    void showDownload(int type, String title, boolean cancelable);

    /** 显示下载出错的提示 */
    void showErrorTipInfo(DownloadObserverInfo info);

    /** 显示安装中界面 */
    void showInstall(String title);
}
