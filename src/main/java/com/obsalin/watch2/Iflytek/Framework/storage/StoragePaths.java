/*
 * Builds fixed file-system locations under the device's external storage root as interface
 * constants, which Java makes implicitly public, static and final. They are computed once, when
 * the interface is first initialized, so later changes to the storage root are not picked up. Most
 * paths lie under the app's data directory; babyWatchDir lies directly under the root.
 */
package com.obsalin.watch2.Iflytek.Framework.storage;

import android.os.Environment;

public interface StoragePaths {
    public static final String externalRoot = Environment.getExternalStorageDirectory().getPath();

    public static final String appDataDir = externalRoot + "/Android/data/com.hbxwatchfeidian.cn/files";

    public static final String speechCacheDir = appDataDir + "/SpeechCache";

    public static final String imageCacheDir = appDataDir + "/ImageCache";

    public static final String logDir = appDataDir + "/Log";

    public static final String urlCacheDir = appDataDir + "/UrlCache";

    public static final String babyWatchDir = externalRoot + "/obsalin/BabyWatch";

    public static final String tempDir = appDataDir + "/Temp";

    /**
     * Same location as tempDir but with a trailing slash, for callers that append a file name
     * directly.
     */
    public static final String tempDirPath =
            externalRoot + "/Android/data/com.hbxwatchfeidian.cn/files/Temp/";

    public static final String apkDir = appDataDir + "/apkFile";
}
