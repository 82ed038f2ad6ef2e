/*
 * Adapts DownloadObserver, which is called on background threads, to main-thread callbacks.
 * getObserver returns one fixed observer that wraps each event in a Runnable and posts it to a
 * Handler on the main Looper. The four abstract methods therefore run on the main thread, in the
 * order the manager fired the events. Because DownloadObserverInfo never changes, each posted info
 * still describes the task at the moment of its event.
 */
package com.iflytek.download;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.download.api.DownloadObserver;

/**
 * 在主线程收到的下载任务回调。通过DownloadHelper.bindObserver注册。
 */
public abstract class DownloadTaskCallBack {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created once per instance, so registering the same callback twice for a url adds only one
     * observer, because DownloadManagerImpl.addObserver skips an observer that is already in the
     * list.
     */
    private final DownloadObserver observer = new DownloadObserver() {

        @Override
        public void onAdded(final DownloadObserverInfo info) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTaskCallBack.this.onAdded(info);
                }
            });
        }

        @Override
        public void onProgress(final DownloadObserverInfo info) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTaskCallBack.this.onProgress(info);
                }
            });
        }

        @Override
        public void onRemoved(final DownloadObserverInfo info) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTaskCallBack.this.onRemoved(info);
                }
            });
        }

        @Override
        public void onStatusChanged(final DownloadObserverInfo info) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTaskCallBack.this.onStatusChanged(info);
                }
            });
        }
    };

    /**
     * 把回调转到主线程的观察者
     */
    public DownloadObserver getObserver() {
        return observer;
    }

    public abstract void onAdded(DownloadObserverInfo info);

    public abstract void onProgress(DownloadObserverInfo info);

    public abstract void onRemoved(DownloadObserverInfo info);

    public abstract void onStatusChanged(DownloadObserverInfo info);
}
