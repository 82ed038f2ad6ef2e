/*
 * Runs each download as a Worker runnable that streams an HTTP GET body into a temporary file and
 * renames it when done. Three maps share the manager's monitor: tasks holds every known task by
 * url and mirrors the database, workers holds the runnable of each task in flight, and observers
 * holds the listeners for each url. Every public method and every state change inside a Worker
 * takes that one lock, so status writes, database saves and observer calls form a single sequence.
 * An entry in workers, not the status alone, is what marks a task as in flight.
 */
package com.iflytek.download.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.db.core.BaseDao;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.api.DownloadManager;
import com.iflytek.download.api.DownloadObserver;
import com.iflytek.thread.ThreadHelper;
import com.iflytek.util.file.FileUtils;
import com.iflytek.util.log.Logger;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 通过HTTP GET下载文件的DownloadManager。每个任务在后台线程下载到"目标文件.tmp"，
 * 完成后改名为目标文件。任务保存在DownloadTaskDao中。
 * <p>
 * 观察者在改变任务的线程上、持有本对象锁时被调用，调用顺序即事件顺序；
 * 观察者应只把事件转发到自己的线程。
 */
public class DownloadManagerImpl implements DownloadManager {

    private static final String TAG = "DownloadManager";
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * One client for the whole process, created lazily by client() with 30-second connect and read
     * timeouts.
     */
    private static OkHttpClient client;

    private final DownloadTaskDao dao;
    /**
     * LinkedHashMap keeps the order in which urls were first added; putting an existing url again
     * keeps its old position.
     */
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();
    private final Map<String, List<DownloadObserver>> observers = new HashMap<String, List<DownloadObserver>>();
    /**
     * An entry exists from start() until its worker finishes, fails or is cancelled; download and
     * resume check it so that one url never gets two workers.
     */
    private final Map<String, Worker> workers = new HashMap<String, Worker>();

    /**
     * 读出数据库中的任务。上次进程结束时仍在等待或下载的任务记为已停止。
     */
    public DownloadManagerImpl(Context context) {
        // Prepares the shared database before the first DAO call.
        BaseDao.init(context);
        dao = new DownloadTaskDao();
        for (DownloadTask task : dao.queryAll()) {
            // No worker survives a process restart, so tasks left PENDING or RUNNING are saved as
            // STOPPED; resume or restart starts them again.
            if (task.getStatus() == DownloadStatus.PENDING || task.getStatus() == DownloadStatus.RUNNING) {
                task.setStatus(DownloadStatus.STOPPED);
                task.setPending(false);
                dao.saveTask(task);
            }
            tasks.put(task.getUrl(), task);
        }
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    private static DownloadObserverInfo infoOf(DownloadTask task) {
        return new DownloadObserverInfo(task.getType(), task.getTitle(), task.getUrl(),
                task.getFilePath(), task.getStatus(), task.getErrorCode(), task.getCurrentLength(),
                task.getTotalLength(), task.getRetryMode() == DownloadFlags.RETRY_RANGE);
    }

    /**
     * Lets dispatch treat the four observer callbacks in the same way.
     */
    private interface Event {
        void send(DownloadObserver observer, DownloadObserverInfo info);
    }

    private static final Event ADDED = new Event() {
        @Override
        public void send(DownloadObserver observer, DownloadObserverInfo info) {
            observer.onAdded(info);
        }
    };

    private static final Event PROGRESS = new Event() {
        @Override
        public void send(DownloadObserver observer, DownloadObserverInfo info) {
            observer.onProgress(info);
        }
    };

    private static final Event REMOVED = new Event() {
        @Override
        public void send(DownloadObserver observer, DownloadObserverInfo info) {
            observer.onRemoved(info);
        }
    };

    private static final Event STATUS = new Event() {
        @Override
        public void send(DownloadObserver observer, DownloadObserverInfo info) {
            observer.onStatusChanged(info);
        }
    };

    /**
     * Builds one snapshot and shares it among all observers of the url. It loops over a copy, so
     * an observer that calls addObserver or removeObserver from its callback, re-entering this
     * lock on the same thread, cannot break the iteration.
     */
    private synchronized void dispatch(DownloadTask task, Event event) {
        List<DownloadObserver> list = observers.get(task.getUrl());
        if (list == null || list.isEmpty()) {
            return;
        }
        DownloadObserverInfo info = infoOf(task);
        for (DownloadObserver observer : new ArrayList<DownloadObserver>(list)) {
            event.send(observer, info);
        }
    }

    /**
     * Each status change saves the task and notifies observers in one locked step; pending is true
     * only for PENDING, so every other status clears it.
     */
    private synchronized void changeStatus(DownloadTask task, int status, int errorCode) {
        task.setStatus(status);
        task.setErrorCode(errorCode);
        task.setPending(status == DownloadStatus.PENDING);
        dao.saveTask(task);
        dispatch(task, STATUS);
    }

    /**
     * PENDING and RUNNING are the only states that stop() turns into STOPPED.
     */
    private static boolean isActive(DownloadTask task) {
        return task.getStatus() == DownloadStatus.PENDING || task.getStatus() == DownloadStatus.RUNNING;
    }

    /**
     * Deletes only paths that end in .tmp, so a finished file already renamed to its final name
     * stays on disk.
     */
    private static void deleteTempFile(DownloadTask task) {
        String path = task.getFilePath();
        if (path != null && path.endsWith(TEMP_SUFFIX)) {
            new File(path).delete();
        }
    }

    /**
     * Registers the worker before publishing PENDING, so an observer reacting to that status
     * already sees the task as in flight; only then is the worker passed to ThreadHelper.post.
     */
    private synchronized void start(DownloadTask task) {
        Worker worker = new Worker(task);
        workers.put(task.getUrl(), worker);
        changeStatus(task, DownloadStatus.PENDING, DownloadConfig.ERROR_NONE);
        ThreadHelper.post(worker, true);
    }

    /** 停止任务的下载线程，不改变任务状态 */
    private synchronized void cancelWorker(String url) {
        // Removing the entry and setting the flag means the worker's later locked checks return
        // without changing the task again.
        Worker worker = workers.remove(url);
        if (worker != null) {
            worker.cancel();
        }
    }

    @Override
    public synchronized void addObserver(String url, DownloadObserver observer) {
        // A null url or null observer is ignored.
        if (url == null || observer == null) {
            return;
        }
        List<DownloadObserver> list = observers.get(url);
        if (list == null) {
            list = new ArrayList<DownloadObserver>();
            observers.put(url, list);
        }
        // Uses equals, so an observer already registered for this url is not added a second time.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    @Override
    public synchronized void removeObserver(String url) {
        // Drops all observers of the url together; there is no removal of a single observer.
        observers.remove(url);
    }

    @Override
    public synchronized void download(int type, String title, String desc, String url,
                                      String dirPath, Bundle extras, int flags) {
        // A null or empty url is ignored, with no callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DownloadTask old = tasks.get(url);
        if (old != null) {
            // A task with a live worker keeps running, and the new arguments are discarded.
            if (workers.containsKey(url)) {
                return;
            }
            // For an old task that has not finished, its partial .tmp file is deleted; the final
            // file of a finished download stays on disk.
            if (!DownloadStatus.isAlreadyFinished(old.getStatus())) {
                deleteTempFile(old);
            }
            dao.deleteTask(old);
        }
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        task.setType(type);
        task.setTitle(title);
        task.setDesc(desc);
        // A null or empty dirPath falls back to DEFAULT_DOWNLOAD_PATH.
        task.setSpecifiedPath(TextUtils.isEmpty(dirPath) ? DownloadConfig.DEFAULT_DOWNLOAD_PATH : dirPath);
        task.setExtras(extras);
        task.setFlags(flags);
        task.setErrorCode(DownloadConfig.ERROR_NONE);
        task.setStatus(DownloadStatus.PENDING);
        task.setLastDownload(System.currentTimeMillis());
        tasks.put(url, task);
        dao.saveTask(task);
        // Observers get ADDED with status PENDING, and start() then saves again and sends a status
        // change that is also PENDING.
        dispatch(task, ADDED);
        start(task);
    }

    @Override
    public synchronized void changeAllVisibility(boolean visible) {
        for (String url : new ArrayList<String>(tasks.keySet())) {
            changeVisibility(url, visible);
        }
    }

    @Override
    public synchronized void changeVisibility(String url, boolean visible) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            // Only the visibility bit and the database row change; no observer event is sent.
            task.setVisible(visible);
            dao.saveTask(task);
        }
    }

    @Override
    public synchronized List<DownloadObserverInfo> getAllDownloadInfos() {
        ArrayList<DownloadObserverInfo> infos = new ArrayList<DownloadObserverInfo>();
        for (DownloadTask task : tasks.values()) {
            infos.add(infoOf(task));
        }
        return infos;
    }

    @Override
    public synchronized DownloadObserverInfo getDownloadInfo(String url) {
        DownloadTask task = tasks.get(url);
        return task == null ? null : infoOf(task);
    }

    @Override
    public synchronized List<DownloadObserverInfo> getDownloadInfos(int type) {
        ArrayList<DownloadObserverInfo> infos = new ArrayList<DownloadObserverInfo>();
        for (DownloadTask task : tasks.values()) {
            if (task.getType() == type) {
                infos.add(infoOf(task));
            }
        }
        return infos;
    }

    @Override
    public synchronized void remove(int type) {
        // Loops over a copy because remove(String) deletes from tasks during the loop.
        for (DownloadTask task : new ArrayList<DownloadTask>(tasks.values())) {
            if (task.getType() == type) {
                remove(task.getUrl());
            }
        }
    }

    @Override
    public synchronized void remove(String url) {
        // Order: leave the map, cancel the worker, delete a partial temp file, delete the row,
        // then send REMOVED, so observers hear of the removal last.
        DownloadTask task = tasks.remove(url);
        if (task == null) {
            return;
        }
        cancelWorker(url);
        if (!DownloadStatus.isAlreadyFinished(task.getStatus())) {
            deleteTempFile(task);
        }
        dao.deleteTask(task);
        dispatch(task, REMOVED);
    }

    @Override
    public synchronized void removeAll() {
        for (String url : new ArrayList<String>(tasks.keySet())) {
            remove(url);
        }
    }

    @Override
    public synchronized void restart(String url) {
        DownloadTask task = tasks.get(url);
        if (task == null) {
            return;
        }
        // Cancels any worker and discards a partial temp file; a finished task's final file is
        // kept, and the next run asks FileUtils.uniqueFilePath for a name again.
        cancelWorker(url);
        if (!DownloadStatus.isAlreadyFinished(task.getStatus())) {
            deleteTempFile(task);
        }
        // A null path and zero length make the worker's resume check fail, so the next request
        // carries no Range header and writes a new file.
        task.setFilePath(null);
        task.setCurrentLength(0);
        task.totalLength = 0;
        task.etag = null;
        task.setLastDownload(System.currentTimeMillis());
        start(task);
    }

    @Override
    public synchronized void restartAll() {
        for (String url : new ArrayList<String>(tasks.keySet())) {
            restart(url);
        }
    }

    @Override
    public synchronized void resume(String url) {
        DownloadTask task = tasks.get(url);
        // Does nothing while a worker exists, and only STOPPED or ERROR tasks start again; a
        // SUCCESS task needs restart.
        if (task == null || workers.containsKey(url)) {
            return;
        }
        if (task.getStatus() == DownloadStatus.STOPPED || task.getStatus() == DownloadStatus.ERROR) {
            // Counts each resume; whether the download continues from the saved length is decided
            // in Worker.run from the retry mode and the file on disk.
            task.setRetryCount(task.retryCount + 1);
            start(task);
        }
    }

    @Override
    public synchronized void resumeAll() {
        for (String url : new ArrayList<String>(tasks.keySet())) {
            resume(url);
        }
    }

    @Override
    public synchronized void stop(String url) {
        DownloadTask task = tasks.get(url);
        if (task == null) {
            return;
        }
        // Cancels first, so the worker cannot overwrite STOPPED afterwards with RUNNING, SUCCESS
        // or ERROR.
        cancelWorker(url);
        // Finished, failed or already stopped tasks keep their status.
        if (isActive(task)) {
            changeStatus(task, DownloadStatus.STOPPED, DownloadConfig.ERROR_NONE);
        }
    }

    @Override
    public synchronized void stopAll() {
        for (String url : new ArrayList<String>(tasks.keySet())) {
            stop(url);
        }
    }

    /**
     * 名字取自url路径的最后一段，没有时为"download"
     */
    private static String fileNameOf(String url) {
        String name = null;
        try {
            name = Uri.parse(url).getLastPathSegment();
        } catch (RuntimeException e) {
            // 无法解析的url用缺省名字
        }
        if (TextUtils.isEmpty(name)) {
            return "download";
        }
        return name.replace('/', '_');
    }

    /**
     * 下载一个任务的线程。被cancel后不再写文件、不再改变任务。
     */
    private class Worker implements Runnable {

        /**
         * The same object that is held in tasks, so each change made here is what infoOf reports.
         */
        private final DownloadTask task;
        /**
         * Read and written only under the manager lock; once it is true, every later locked step
         * of run returns without touching the task or the file.
         */
        private boolean cancelled;
        /**
         * Set in run under the lock; cancel() aborts it, so a blocked execute or read throws
         * IOException, which fail() then ignores.
         */
        private Call call;

        Worker(DownloadTask task) {
            this.task = task;
        }

        /** 在manager锁内调用 */
        void cancel() {
            // If run has not built its call yet, only the flag is set, and run's first locked
            // check returns.
            cancelled = true;
            if (call != null) {
                call.cancel();
            }
        }

        /** 以错误结束任务，已取消时不做任何事 */
        private void fail(int errorCode) {
            // Holding the lock keeps the cancelled check and the status change from interleaving
            // with stop, remove or restart.
            synchronized (DownloadManagerImpl.this) {
                if (cancelled) {
                    return;
                }
                workers.remove(task.getUrl());
                changeStatus(task, DownloadStatus.ERROR, errorCode);
            }
        }

        @Override
        public void run() {
            Request request;
            boolean resuming;
            // Decides on resuming and builds the request under the lock, so restart or stop cannot
            // change the path or length in between.
            synchronized (DownloadManagerImpl.this) {
                if (cancelled) {
                    return;
                }
                String temp = task.getFilePath();
                // Resumes only with RETRY_RANGE, a non-empty part, a .tmp path, and a file whose
                // length on disk equals the saved length. Example: currentLength 1000 with a
                // 1000-byte file sends Range: bytes=1000-, while a 900-byte file disagrees with
                // the record, so the whole file is fetched again.
                resuming = task.getRetryMode() == DownloadFlags.RETRY_RANGE
                        && task.getCurrentLength() > 0 && temp != null
                        && temp.endsWith(TEMP_SUFFIX) && new File(temp).length() == task.getCurrentLength();
                Request.Builder builder = new Request.Builder()
                        .url(OurHttpClient.redirect(task.getUrl()))
                        .get();
                if (resuming) {
                    builder.header("Range", "bytes=" + task.getCurrentLength() + "-");
                    if (task.getEtag() != null) {
                        // With If-Range, a server whose resource no longer matches the saved ETag
                        // sends the full body with status 200, which starts a new file below.
                        builder.header("If-Range", task.getEtag());
                    }
                }
                // A malformed url makes build() throw IllegalArgumentException, which is reported
                // as a network error.
                try {
                    request = builder.build();
                } catch (IllegalArgumentException e) {
                    workers.remove(task.getUrl());
                    changeStatus(task, DownloadStatus.ERROR, DownloadConfig.ERROR_NETWORK);
                    return;
                }
                call = client().newCall(request);
            }

            Response response = null;
            FileOutputStream out = null;
            try {
                // Runs outside the lock, so a slow connection does not block other manager calls.
                response = call.execute();
                // Any non-2xx status ends the task with ERROR_SERVER.
                if (!response.isSuccessful()) {
                    if (Logger.isEnabled()) {
                        Logger.d(TAG, "download " + task.getUrl() + " got " + response.code());
                    }
                    fail(DownloadConfig.ERROR_SERVER);
                    return;
                }
                ResponseBody body = response.body();
                long bodyLength = body == null ? -1 : body.contentLength();
                // Appends only when a range was asked for and the server answered 206; a 200
                // brings the full body, so the old part is discarded.
                boolean append = resuming && response.code() == 206;

                synchronized (DownloadManagerImpl.this) {
                    if (cancelled) {
                        return;
                    }
                    if (append) {
                        // Example: 1000 saved bytes plus a Content-Length of 500 give a total of
                        // 1500; an unknown length of -1 is stored as 0.
                        task.totalLength = bodyLength < 0 ? 0 : task.getCurrentLength() + bodyLength;
                    } else {
                        // For a fresh download: drop any old temp file, create the directory, and
                        // split the url's file name at its last dot. Example: app-1.2.apk gives
                        // base app-1.2 and extension .apk, while .profile has its dot at index 0,
                        // so it stays whole with no extension.
                        deleteTempFile(task);
                        File dir = new File(task.getSpecifiedPath());
                        dir.mkdirs();
                        String name = fileNameOf(task.getUrl());
                        int dot = name.lastIndexOf('.');
                        String base = dot > 0 ? name.substring(0, dot) : name;
                        String extension = dot > 0 ? name.substring(dot) : "";
                        // The returned prefix plus the extension is the final name, and plus the
                        // extension and .tmp is the temp file; a null prefix or a missing
                        // directory is a storage error.
                        String prefix = dir.isDirectory() ? FileUtils.uniqueFilePath(
                                new File(dir, base).getPath(), extension, extension + TEMP_SUFFIX) : null;
                        if (prefix == null) {
                            workers.remove(task.getUrl());
                            changeStatus(task, DownloadStatus.ERROR, DownloadConfig.ERROR_STORAGE);
                            return;
                        }
                        // Example: prefix dir/app-1.2 gives fileName app-1.2.apk and the temp path
                        // dir/app-1.2.apk.tmp.
                        task.fileName = new File(prefix + extension).getName();
                        task.setFilePath(prefix + extension + TEMP_SUFFIX);
                        task.setCurrentLength(0);
                        task.totalLength = bodyLength < 0 ? 0 : bodyLength;
                    }
                    // ETag and MIME type come from every successful reply, so the next resume
                    // sends the newest ETag.
                    task.etag = response.header("ETag");
                    task.mimeType = body == null || body.contentType() == null
                            ? null : body.contentType().toString();
                    try {
                        // In append mode, writing continues the existing temp file after its saved
                        // length.
                        out = new FileOutputStream(task.getFilePath(), append);
                    } catch (IOException e) {
                        workers.remove(task.getUrl());
                        changeStatus(task, DownloadStatus.ERROR, DownloadConfig.ERROR_STORAGE);
                        return;
                    }
                    // RUNNING is saved and sent before any byte is written, followed by a first
                    // PROGRESS event.
                    changeStatus(task, DownloadStatus.RUNNING, DownloadConfig.ERROR_NONE);
                    dispatch(task, PROGRESS);
                }

                InputStream in = body.byteStream();
                byte[] buffer = new byte[8192];
                long lastNotify = System.currentTimeMillis();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Each chunk is written and counted under the lock, so a stop between chunks
                    // prevents any further write, and the in-memory length always equals the bytes
                    // in the file.
                    synchronized (DownloadManagerImpl.this) {
                        if (cancelled) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        task.setCurrentLength(task.getCurrentLength() + read);
                        long now = System.currentTimeMillis();
                        // Sends at most one progress event per PROGRESS_INTERVAL_MILLIS; the
                        // length reaches the database only at the next status change, which fail
                        // and stop both cause.
                        if (now - lastNotify >= DownloadConfig.PROGRESS_INTERVAL_MILLIS) {
                            lastNotify = now;
                            dispatch(task, PROGRESS);
                        }
                    }
                }
                // The file is closed before it is renamed.
                out.close();
                out = null;

                synchronized (DownloadManagerImpl.this) {
                    if (cancelled) {
                        return;
                    }
                    String temp = task.getFilePath();
                    // Strips .tmp: dir/app.apk.tmp becomes dir/app.apk.
                    File target = new File(temp.substring(0, temp.length() - TEMP_SUFFIX.length()));
                    if (!new File(temp).renameTo(target)) {
                        workers.remove(task.getUrl());
                        changeStatus(task, DownloadStatus.ERROR, DownloadConfig.ERROR_STORAGE);
                        return;
                    }
                    task.setFilePath(target.getPath());
                    // With no Content-Length, the total becomes the number of bytes received.
                    if (task.getTotalLength() <= 0) {
                        task.totalLength = task.getCurrentLength();
                    }
                    // Leaves workers before the final events, so an observer reacting to SUCCESS
                    // can start a new download of this url without it being ignored as in flight.
                    workers.remove(task.getUrl());
                    // A last PROGRESS carrying the full length comes before SUCCESS.
                    dispatch(task, PROGRESS);
                    changeStatus(task, DownloadStatus.SUCCESS, DownloadConfig.ERROR_NONE);
                }
            } catch (IOException e) {
                if (Logger.isEnabled()) {
                    Logger.d(TAG, "download " + task.getUrl() + " failed: " + e);
                }
                // Network errors, including those that cancel causes, go through fail(), which
                // does nothing once cancelled is set.
                fail(DownloadConfig.ERROR_NETWORK);
            } finally {
                // Closes the file on every early return or exception, and closes the response to
                // release its connection.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // 已经结束
                    }
                }
                if (response != null) {
                    response.close();
                }
            }
        }
    }
}
