/*
 * Turns DownloadConfig error codes into localized text from the library's string resources.
 */
package com.iflytek.download;

import android.content.Context;

import com.iflytek.base.R;
import com.iflytek.download.impl.DownloadConfig;

/**
 * 下载模块的工具方法
 */
public final class DownloadUtils {

    private DownloadUtils() {
    }

    /**
     * 错误码对应的提示文字
     */
    public static String getDownloadErrorDescription(Context context, int errorCode) {
        // ERROR_NONE and any unrecognized code fall to the default case and get the unknown-error
        // text.
        switch (errorCode) {
            case DownloadConfig.ERROR_NETWORK:
                return context.getString(R.string.download_error_network);
            case DownloadConfig.ERROR_SERVER:
                return context.getString(R.string.download_error_server);
            case DownloadConfig.ERROR_STORAGE:
                return context.getString(R.string.download_error_storage);
            default:
                return context.getString(R.string.download_error_unknown);
        }
    }
}
