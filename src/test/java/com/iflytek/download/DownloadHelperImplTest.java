/*
 * Drives DownloadHelperImpl, DownloadDisplayDialog and DownloadManagerImpl against a
 * RangeFileServer under Robolectric, with a real Activity to host the dialogs. The tests expect
 * requests for the fixed URL to be answered by the server whose port is put in watch.server. Files
 * are saved under a books folder in the cache. Tests hold the server partway through the file so a
 * dialog or a stop can be checked mid-download. They then release it, idle the main looper until
 * the task reports SUCCESS, and compare the saved file with the served bytes.
 */
package com.iflytek.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.iflytek.MainLooper;
import com.iflytek.download.api.DownloadManager;
import com.iflytek.download.impl.DownloadFlags;
import com.iflytek.download.impl.DownloadManagerImpl;
import com.iflytek.download.impl.DownloadStatus;
import com.iflytek.download.impl.DownloadTask;
import com.iflytek.download.impl.DownloadTaskDao;
import com.iflytek.util.file.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperImplTest {

    /**
     * Every task here uses this one URL, which is also the key passed to getDownloadInfo, stop,
     * resume and remove.
     */
    private static final String URL = "http://dl.example/books/book.bin";

    private RangeFileServer server;
    private Activity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new RangeFileServer();
        System.setProperty("watch.server", "http://127.0.0.1:" + server.getPort());
        // setup() takes the Activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = new File(activity.getCacheDir(), "books");
    }

    @After
    public void tearDown() {
        System.clearProperty("watch.server");
        server.stop();
    }

    /**
     * Returns false while the manager knows no task for the URL, so a wait may begin before the
     * task exists.
     */
    private static boolean hasStatus(DownloadManager manager, int status) {
        DownloadObserverInfo info = manager.getDownloadInfo(URL);
        return info != null && info.getStatus() == status;
    }

    @Test
    public void confirmsThenShowsProgressAndEndsWithTheFile() throws Exception {
        DownloadManager manager = new DownloadManagerImpl(activity);
        DownloadHelperImpl helper = new DownloadHelperImpl(activity, manager);
        helper.setDownloadDisplay(new DownloadDisplayDialog(activity, helper));
        // Holding after 65536 bytes keeps the download unfinished until release, so the progress
        // dialog can be seen while it runs.
        server.holdAfter(65536);

        // With CONFIRM, the call only shows a dialog. The checks below expect no task to exist
        // until its positive button is pressed.
        helper.download(1, "课本", "下载这本课本吗？", URL, dir.getPath(), null,
                DownloadFlags.CONFIRM | DownloadFlags.CHANGE_VISIBILITY);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("下载这本课本吗？", shadowOf(confirm).getMessage().toString());
        assertNull(manager.getDownloadInfo(URL));

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, after which the latest dialog is the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Released only after the progress dialog has been seen, so the file cannot finish before
        // that check.
        server.release();

        // The test expects the progress dialog to close by itself once the task succeeds.
        MainLooper.idleUntil(() -> hasStatus(manager, DownloadStatus.SUCCESS) && !progress.isShowing());
        // Both max and progress equal the 200000-byte file, so the dialog counts bytes and ends at
        // full.
        assertEquals(server.content.length, progress.getMax());
        assertEquals(server.content.length, progress.getProgress());
        String path = manager.getDownloadInfo(URL).getFilePath();
        assertArrayEquals(server.content, FileUtils.readFileBytes(path));
    }

    @Test
    public void confirmationIsAskedWithoutADisplayToo() throws Exception {
        final DownloadManager manager = new DownloadManagerImpl(activity);
        DownloadHelperImpl helper = new DownloadHelperImpl(activity, manager);

        // With no display set, the helper must still show the confirm dialog. Pressing its
        // positive button must start an unheld download that runs to SUCCESS.
        helper.download(1, "课本", "下载这本课本吗？", URL, dir.getPath(), null, DownloadFlags.CONFIRM);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载这本课本吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idleUntil(() -> hasStatus(manager, DownloadStatus.SUCCESS));
    }

    @Test
    public void progressShowsAgainAfterAHiddenDialogIsDismissed() {
        // A null helper tests the dialog by itself.
        DownloadDisplayDialog display = new DownloadDisplayDialog(activity, null);
        // Showing at 10 of 100, then pressing the positive button, closes the dialog.
        display.setProgress(1, "课本", true, 10, 100);
        ProgressDialog hidden = (ProgressDialog) ShadowDialog.getLatestDialog();
        hidden.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hidden.isShowing());

        // After dismiss, the next setProgress must show the dialog again with the new value
        // instead of leaving it closed.
        display.dismiss();
        display.setProgress(1, "课本", true, 20, 100);
        ProgressDialog shown = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(20, shown.getProgress());
    }

    @Test
    public void stopResumeAndRemoveActOnTheTask() throws Exception {
        final DownloadManager manager = new DownloadManagerImpl(activity);
        DownloadHelperImpl helper = new DownloadHelperImpl(activity, manager);
        final AtomicBoolean removed = new AtomicBoolean();
        // Bound before the task exists. Only onRemoved records anything, to check that remove
        // notifies the observer.
        helper.bindObserver(URL, new DownloadTaskCallBack() {
            @Override
            public void onRemoved(DownloadObserverInfo info) {
                removed.set(true);
            }

            @Override
            public void onAdded(DownloadObserverInfo info) {
            }

            @Override
            public void onProgress(DownloadObserverInfo info) {
            }

            @Override
            public void onStatusChanged(DownloadObserverInfo info) {
            }
        });
        server.holdAfter(65536);

        helper.download(1, "课本", "课本", URL, dir.getPath(), 0);
        // Waits for the held first 65536 bytes, so the stop below lands in the middle of the file.
        MainLooper.idleUntil(() -> manager.getDownloadInfo(URL).getCurrentBytes() >= 65536);

        // The status and byte count are read right after stop: STOPPED, with fewer than all bytes
        // stored.
        helper.stop(URL);
        DownloadObserverInfo stopped = manager.getDownloadInfo(URL);
        assertEquals(DownloadStatus.STOPPED, stopped.getStatus());
        assertTrue(stopped.getCurrentBytes() < server.content.length);
        // The server holds only non-range replies, so this frees the stopped connection's held
        // thread; it does not gate the resume.
        server.release();

        helper.resume(URL);
        MainLooper.idleUntil(() -> hasStatus(manager, DownloadStatus.SUCCESS));
        // Resume must ask for the rest from the stored count. For example, with 65536 bytes saved,
        // lastRange is "bytes=65536-", and the joined file must equal the content.
        assertEquals("bytes=" + stopped.getCurrentBytes() + "-", server.lastRange);
        assertArrayEquals(server.content, FileUtils.readFileBytes(manager.getDownloadInfo(URL).getFilePath()));

        // The task disappears from the manager at once, while onRemoved is awaited separately
        // through the looper.
        helper.remove(URL);
        assertNull(manager.getDownloadInfo(URL));
        MainLooper.idleUntil(removed::get);
    }

    @Test
    public void tasksReadBackAfterTheManagerIsMadeAnew() throws Exception {
        final DownloadManager first = new DownloadManagerImpl(activity);
        // Type 2 is given here and checked on the stored row below.
        first.download(2, "课本", "课本", URL, dir.getPath(), null, DownloadFlags.RETRY_RANGE);
        MainLooper.idleUntil(() -> hasStatus(first, DownloadStatus.SUCCESS));
        String path = first.getDownloadInfo(URL).getFilePath();

        // A new manager on the same Activity must report the finished task with its status, path
        // and size, which it can only get from storage.
        DownloadManager again = new DownloadManagerImpl(activity);
        DownloadObserverInfo info = again.getDownloadInfo(URL);
        assertEquals(DownloadStatus.SUCCESS, info.getStatus());
        assertEquals(path, info.getFilePath());
        assertEquals(server.content.length, info.getTotleBytes());

        // Reads the stored rows directly: exactly one, with the URL, type 2 and the file path of
        // the first run.
        List<DownloadTask> stored = new DownloadTaskDao().queryAll();
        assertEquals(1, stored.size());
        assertEquals(URL, stored.get(0).getUrl());
        assertEquals(2, stored.get(0).getType());
        assertEquals(path, stored.get(0).getFilePath());
    }
}
