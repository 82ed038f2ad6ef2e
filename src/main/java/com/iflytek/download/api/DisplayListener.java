package com.iflytek.download.api;

/**
 * 下载界面上的用户操作
 */
public interface DisplayListener {

    /** 隐藏下载界面，下载继续 */
    void onHide();

    /** 取消下载 */
    void onCancel();
}
