/*
 * Hands out one DownloadManager per application context and a new DownloadHelper on every call.
 */
package com.iflytek.download.factory;

import android.content.Context;

import com.iflytek.download.DownloadHelperImpl;
import com.iflytek.download.api.DownloadHelper;
import com.iflytek.download.api.DownloadManager;
import com.iflytek.download.impl.DownloadManagerImpl;

/**
 * 创建下载管理器和下载助手
 */
public final class DownloadFactory {

    private static DownloadManager manager;
    private static Context managerContext;

    private DownloadFactory() {
    }

    /**
     * 同一个Application共用一个管理器，这样各处注册的观察者和任务都在一起
     */
    public static synchronized DownloadManager createManager(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // A different application context builds a new manager, which reads the tasks back from
        // the database, and it replaces the cached instance.
        if (manager == null || managerContext != appContext) {
            manager = new DownloadManagerImpl(appContext);
            managerContext = appContext;
        }
        return manager;
    }

    /**
     * Not cached: each call returns a new DownloadHelperImpl bound to the given manager.
     */
    public static DownloadHelper createHelper(Context context, DownloadManager manager) {
        return new DownloadHelperImpl(context, manager);
    }
}
