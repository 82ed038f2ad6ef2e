package com.iflytek.download.api;

import com.iflytek.download.DownloadTaskCallBack;

/**
 * 发起下载并把下载界面上的操作转给DownloadManager
 */
public interface DownloadHelper extends DisplayListener {

    /** 为url的任务注册回调 */
    void bindObserver(String url, DownloadTaskCallBack callBack);

    /**
     * 下载url到目录filePath
     *
     * @param fileName 显示给用户的说明（确认对话框的内容）
     * @param flags    低16位交给DownloadManager，高16位是显示方式，见DownloadFlags
     */
    void download(int type, String title, String fileName, String url, String filePath, int flags);

    /** 删除url的全部回调 */
    void unBindObserver(String url);
}
