/*
 * Tracks a single current download request on top of a DownloadManager for the UI. download splits
 * the flag word, stores the request, may ask the user to confirm, and then hands the request to
 * the manager. While a DownloadDisplay is set, manager callbacks are posted to a main-looper
 * handler and, when they match the request's URL, become progress, error, finish and install calls
 * on the display. The display's buttons come back as onHide and onCancel, which hide or remove the
 * task depending on the flags. Most other public methods forward to the manager only when it is
 * non-null.
 */
package com.iflytek.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.base.R;
import com.iflytek.download.api.DownloadDisplay;
import com.iflytek.download.api.DownloadHelper;
import com.iflytek.download.api.DownloadManager;
import com.iflytek.download.api.DownloadObserver;
import com.iflytek.download.impl.DownloadFlags;
import com.iflytek.download.impl.DownloadStatus;
import com.iflytek.util.dialog.DialogUtils;
import com.iflytek.util.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadHelperImpl implements DownloadHelper {

    public interface OnDownloadBindListener {
        void onBindFinished(int type);
    }
    
    private Context context;
    private DownloadManager manager;
    private DownloadDisplay display;
    /**
     * Created only by setDownloadDisplay with a non-null display; while it is null, the observer
     * posts nothing.
     */
    private DisplayHandler handler;
    /**
     * Set by onHide and not reset anywhere in this class; it gates install mode.
     */
    private boolean hidden;
    /**
     * Upper-16-bit mode bits of the current download; onHide clears the bits in 0xf00000.
     */
    private int flags;
    private boolean waitingConfirm;
    private Request request;

    /**
     * Posts work to the main looper, so display calls run on the UI thread whatever thread the
     * manager reports from. The weak reference lets the helper be collected while messages are
     * still queued.
     */
    private static class DisplayHandler extends Handler {

        private WeakReference<DownloadHelperImpl> owner;
        public DisplayHandler (DownloadHelperImpl helper) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<DownloadHelperImpl>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner.get() == null) {
                return;
            }
            DownloadHelperImpl helper = owner.get();
            // 1 comes from onAdded, 3 from onStatusChanged and 4 from onProgress; 2, from
            // onRemoved, has no case and is dropped.
            switch (msg.what) {
            case 1:
                helper.handleErrorInfo((DownloadObserverInfo) msg.obj);
                break;
            case 3:
                helper.handleStatusChanged((DownloadObserverInfo) msg.obj);
                break;
            case 4:
                helper.handleProgress((DownloadObserverInfo)msg.obj);
                break;
            }
        }
    };

    /**
     * Arguments of the current download. url is the key that matches observer callbacks, and it is
     * nulled after an error so that nothing matches after that.
     */
    class Request {
        int type;
        String title;
        String fileName;
        String url;
        String filePath;
        Bundle extras;
        int mode;
    }

    /**
     * Registered per URL; it only posts messages, so no display work runs on the manager's calling
     * thread.
     */
    private DownloadObserver observer = new DownloadObserver() {

        @Override
        public void onAdded(DownloadObserverInfo info) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        1, info));
            }
        }

        @Override
        public void onProgress(DownloadObserverInfo info) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        4, info));
            }
        }

        @Override
        public void onRemoved(DownloadObserverInfo info) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        2, info));
            }
        }

        @Override
        public void onStatusChanged(DownloadObserverInfo info) {
            if (Logger.isEnabled()){ Logger.d("DownloadHelper", "onStatusChanged: " + info.getStatus()); }
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        3, info));
            }
        }
    };

    public DownloadHelperImpl(Context context, DownloadManager downloadManager) {
        this.context = context;
        this.manager = downloadManager;
    }

    private void dismissDisplay() {
        if (display != null) {
            display.dismiss();
        }
    }

    /**
     * Without a display the dialog is shown directly, so the download can still be confirmed.
     */
    private void showConfirmDialog(int type, String title, String fileName) {
        String confirmText = context.getString(R.string.button_text_confirm_download);
        String cancelText = context.getString(R.string.button_text_cancel);
        // Only the positive button acts, calling onConfirm to run beginDownload again. The
        // negative button and a back-cancel do nothing and leave the request in place.
        Dialog dialog = DialogUtils.createDialog(context, title, fileName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            onConfirm();
                        }
                    }
                }, confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, cancelText, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        if (display != null) {
            display.showDialog(dialog);
        } else {
            dialog.show();
        }
    }

    private void startDownload(int type, String showName,
            String fileName, String url, String filePath, String notifyAction,
            Bundle extras, int mode, int visibility) {
        if (manager == null) {
            if (Logger.isEnabled()){ Logger.d("DownloadHelper", "download start but mDownloadManager == null"); }
            return;
        }

        // flags keeps the upper mode bits for the helper's own checks, while the lower visibility
        // bits go into request.mode and on to the manager.
        this.flags = mode;
        // With CONFIRM set, beginDownload asks the user before downloading.
        waitingConfirm = (this.flags & DownloadFlags.CONFIRM) == DownloadFlags.CONFIRM;

        initRequest(showName, url, fileName, filePath, type, notifyAction, extras, visibility);

        beginDownload();

    }

    private void registerObserver(String url, DownloadObserver observer) {
        if (null != manager) {
            manager.addObserver(url, observer);
        }
    }

    /**
     * The last parameter, named mode, receives the visibility bits from startDownload; notify is
     * not stored.
     */
    private void initRequest(String showName, String url,
            String fileName, String filePath, int type, String notify, Bundle extras,
            int mode) {

        request = new Request();
        request.title = showName;
        request.url = url;
        request.fileName = fileName;
        request.filePath = filePath;
        Logger.d("DownloadHelper", "initRequest ,mFilePath is: " + filePath);
        request.type = type;
        request.extras = extras;
        request.mode = mode;
    }

    /**
     * Matches by URL alone. After handleErrorInfo clears request.url, no callback matches.
     */
    private boolean isCurrentRequest(DownloadObserverInfo info) {
        return info != null && request != null && request.url != null
                && request.url.equals(info.getUrl());
    }

    private void beginDownload() {
        // 需要弹出对话框让用户确认，用户确认后，再次调用beginDownload并将waitingConfirm设置为false
        if (request == null){
            if (Logger.isEnabled()){ Logger.d("DownloadHelper", "startDownload but request == null"); }
        }
        // Callbacks only drive the display, so the observer is registered only when a display
        // exists. beginDownload runs again after confirmation, which calls registerObserver a
        // second time for the same URL.
        if (display != null) {
            registerObserver(request.url, observer);
        }

        if (waitingConfirm) {
            showConfirmDialog(request.type, request.title, request.fileName);
        }
        // 需要直接开始下载
        else {
            // The progress dialog opens up front unless the mode is silent; isChangeVisibility
            // decides whether it gets the hide button.
            if (display != null && !isSilentMode()) {
                display.showDownload(request.type, request.title, isChangeVisibility());
            }
            if (manager != null) {
                // request.mode carries the lower visibility bits, not the mode bits kept in flags.
                manager.download(request.type, request.title, 
                        request.fileName, request.url, request.filePath, request.extras,request.mode);
            }
        }

    }

    private void handleOnInstallStart(DownloadObserverInfo info) {
        if (Logger.isEnabled()){ Logger.d("DownloadHelper", "handleOnInstallStart " + info.getType()); }
        // The install dialog appears only in install mode, that is, after the user has hidden the
        // download and INSTALL was set.
        if (display != null && isInstallMode()) {
            display.showInstall(info.getTitle());
        }
    }

    private void closeDisplay() {
        if (display != null) {
            display.dismiss();
        }
    }

    private void handleOnFinished(DownloadObserverInfo info) {
        if (Logger.isEnabled()){ Logger.d("DownloadHelper", "handleOnFinished " + info.getType()); }
        if (display != null) {
            display.dismiss();
        }
    }

    private void handleOnError(DownloadObserverInfo info) {
        if (Logger.isEnabled()){ Logger.d("DownloadHelper", "handleOnError " + info.getType()); }
        // Silent mode suppresses the error dialog, although the state change is still received.
        if (display != null && !isSilentMode()) {
            display.showErrorTipInfo(info);
        }
    }

    /**
     * True only when both hold: hidden is true and the INSTALL bit is set in flags.
     */
    private boolean isInstallMode() {
        return hidden
                && (flags & DownloadFlags.INSTALL) == DownloadFlags.INSTALL;
    }

    private void handleOnRunning(DownloadObserverInfo info) {
        if (Logger.isEnabled()){ Logger.d("DownloadHelper", "handleOnRunning " + info.getType()); }
        if (display != null && !isSilentMode()) {
            display.setProgress(info.getType(), info.getTitle(),
                    isChangeVisibility(),
                    info.getCurrentBytes(),
                    info.getTotleBytes());
        }
    }

    private boolean isSilentMode() {
        return DownloadFlags.isSilentMode(flags);
    }

    /**
     * RUNNING does nothing here because progress arrives through onProgress. Statuses without a
     * case, such as STOPPED, are ignored.
     */
    private void handleStatusChanged(DownloadObserverInfo info) {
        if (isCurrentRequest(info)) {
            switch (info.getStatus()) {
            case DownloadStatus.RUNNING:
                break;
            case DownloadStatus.ERROR:
                handleOnError(info);
                break;
            case DownloadStatus.SUCCESS:
                handleOnFinished(info);
                break;
            case DownloadStatus.INSTALLING:
                handleOnInstallStart(info);
                break;
            case DownloadStatus.INSTALLED:
                handleOnInstallFinished();
                break;
            }
        }
    }

    private boolean isRemoveOnHide() {
        return DownloadFlags.isRemoveOnHide(flags);
    }

    private void handleProgress(DownloadObserverInfo info) {
        if (isCurrentRequest(info)) {
            handleOnRunning(info);
        }
    }

    private boolean isChangeVisibility() {
        return DownloadFlags.isChangeVisibility(flags);
    }
    
    private void handleOnInstallFinished() {
        if (Logger.isEnabled()){ Logger.d("DownloadHelper", "handleOnInstallFinished "); }
        if (display != null && isInstallMode()) {
            display.dismiss();
        }
    }

    /**
     * Handles onAdded events. A nonzero error code shows the error, and clearing request.url then
     * stops later callbacks from matching this request.
     */
    private void handleErrorInfo(DownloadObserverInfo info) {

        if (isCurrentRequest(info) && info.getErrorCode() != 0) {
            handleOnError(info);
            request.url = null;
        }
    }

    @Override
    public void bindObserver(String url, DownloadTaskCallBack callBack) {
        registerObserver(url, callBack.getObserver());
    }

    public void changeAllVisibility(boolean visible) {
        
        if (manager != null) {
            manager.changeAllVisibility(visible);
        }
    }

    public void changeVisibility(String url, boolean visible) {
        
        if (manager != null) {
            manager.changeVisibility(url, visible);
        }
    }

    public void destory() {

    }

    @Override
    public void download(int type, String title, String fileName, String url,
            String filePath, int flags) {
        // Adds RETRY_RANGE when no retry bits are set. The overload called below repeats the
        // check, which then changes nothing.
        if ((flags & DownloadFlags.RETRY_MASK) == 0) {
            flags = flags | DownloadFlags.RETRY_RANGE;
        }
        download (type, title, fileName, url, filePath, null, flags);
    }

    public void download(int type, String title, String fileName, String url,
            String filePath, Bundle extras, int flag) {
        if ((flag & DownloadFlags.RETRY_MASK) == 0) {
            flag = flag | DownloadFlags.RETRY_RANGE;
        }
        
        // The low 16 bits are the visibility part and the high 16 bits the mode part; a flag word
        // of 0x00110002 gives visibility 0x0002 and mode 0x00110000.
        int visibility = flag & 0xFFFF;
        flag = flag & 0xFFFF0000;

        startDownload(type, title, fileName, url, filePath, null, extras, flag, visibility);
    }
    
    public void finish() {
        closeDisplay();
    }

    public ArrayList<DownloadObserverInfo> getAllDownloadInfos() {
        if (manager != null) {
            // Casts the manager's list to ArrayList; returns null when there is no manager.
            return (ArrayList<DownloadObserverInfo>) manager.getAllDownloadInfos();
        } else {
            return null;
        }
    }

    public List getAllDownloadInfoList(){
        return getAllDownloadInfos();
    }

    public DownloadObserverInfo getDownloadInfo(String url) {
        
        if (manager != null) {
            return manager.getDownloadInfo(url);
        } else {
            return null;
        }
    }

    public ArrayList<DownloadObserverInfo> getDownloadInfo(int type) {
        if (manager != null) {
            return (ArrayList<DownloadObserverInfo>) manager.getDownloadInfos(type);
        } else {
            return null;
        }
    }

    public List getDownloadInfoList(int type){
        return this.getDownloadInfo(type);
    }

    public void hideDownload() {
        if (Logger.isEnabled()){ Logger.i("DownloadHelper", "hideDownload"); }
        // Acts only when the download is not yet hidden, not silent, and has both a display and a
        // request. With remove-on-hide, the task is removed only while it is still in progress
        // (not ERROR, STOPPED or finished); otherwise, with change-visibility, it is made visible.
        // hidden is not set here.
        if (!hidden && display != null && !isSilentMode() && request != null) {
            if (isRemoveOnHide()) {
                DownloadObserverInfo info = manager.getDownloadInfo(request.url);
                if (info != null && info.getStatus() != DownloadStatus.ERROR &&
                        info.getStatus() != DownloadStatus.STOPPED &&
                        !DownloadStatus.isAlreadyFinished(info.getStatus())) {
                    remove(request.url);
                }
            } else if (isChangeVisibility()) {
                
                changeVisibility(request.url, true);
            }
            
            display.dismiss();
            // Dropping the display means that later callbacks find no display, even though the
            // handler keeps posting.
            display = null;
        }
    }

    @Override
    public void onCancel() {
        // Removes the current task and forgets the request, so later callbacks stop matching and
        // onConfirm and onHide do nothing.
        if (manager != null && request != null) {
            manager.remove(request.url);
        }
        request = null;
    }

    public void onConfirm() {
        if (request != null) {
            waitingConfirm = false;
            beginDownload();
        }
    }

    @Override
    public void onHide() {
        if (request != null) {
            // Unlike hideDownload, this removes the task without checking its status and keeps the
            // display reference.
            if (isRemoveOnHide()) {
                remove(request.url);
            } else if (isChangeVisibility()) {
                changeVisibility(request.url, true);
            }
            // hidden set to true lets isInstallMode hold for later INSTALLING events, as long as
            // the INSTALL bit survives the mask below.
            hidden = true;
            flags = flags & (~0xf00000);
        }
    }

    public void remove(int type) {
        if (manager != null) {
            manager.remove(type);
        }
    }

    public void remove(String url) {
        if (manager != null) {
            manager.remove(url);
        }
    }

    public void removeAll() {
        if (manager != null) {
            manager.removeAll();
        }
    }

    public void restart(String url) {
        if (manager != null) {
            manager.restart(url);
        }
    }

    public void restartAll() {
        if (manager != null) {
            manager.restartAll();
        }
    }

    public void resume(String url) {
        if (manager != null) {
            manager.resume(url);
        }
    }

    public void resumeAll() {
        if (manager != null) {
            manager.resumeAll();
        }
    }

    public void setDownloadDisplay(DownloadDisplay display) {
        // The old display is dismissed before it is replaced.
        dismissDisplay();
        this.display = display;
        // A fresh handler is made for each non-null display; passing null keeps the old handler,
        // so callbacks are still posted but find display null.
        if (this.display != null) {
            handler = new DisplayHandler(this);
        }
    }

    public void stop(String url) {
        if (manager != null) {
            manager.stop(url);
        }
    }

    public void stopAll() {
        if (manager != null) {
            manager.stopAll();
        }
    }

    @Override
    public void unBindObserver(String url) {
        if (manager != null) {
            manager.removeObserver(url);
        }
    }
}
