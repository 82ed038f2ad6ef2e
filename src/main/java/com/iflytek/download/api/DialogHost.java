/*
 * Lets an owner, such as an Activity, show a download dialog.
 */
package com.iflytek.download.api;

import android.app.Dialog;

/**
 * 代为显示下载对话框的宿主（例如管理对话框生命周期的Activity）
 */
public interface DialogHost {

    void showDialog(Dialog dialog);
}
