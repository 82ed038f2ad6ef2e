/*
 * Default folder for upload files, built once at class load from the external storage root.
 */
package com.iflytek.net.request;

import android.os.Environment;

/**
 * 上传的缺省配置
 */
public final class UploadConfig {

    /** 待上传文件所在的缺省目录 */
    public static final String DEFAULT_UPLOAD_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/iflytek/upload";

    private UploadConfig() {
    }
}
