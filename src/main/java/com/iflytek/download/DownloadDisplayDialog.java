/*
 * Shows download state with Android dialogs: a horizontal progress dialog while bytes arrive, a
 * spinner while installing, and an error dialog on failure. User actions go back through the
 * DisplayListener: the hide button and a back-key cancel call onHide, and the cancel-download
 * button calls onCancel. Dialogs go through the DialogHost when one was given and are otherwise
 * shown directly. progressDialog and currentDialog hold what is on screen; a new dialog dismisses
 * the old one, and dismiss clears both fields.
 */
package com.iflytek.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;

import com.iflytek.base.R;
import com.iflytek.download.api.DialogHost;
import com.iflytek.download.api.DisplayListener;
import com.iflytek.download.api.DownloadDisplay;
import com.iflytek.util.dialog.DialogUtils;

public class DownloadDisplayDialog implements DownloadDisplay {

    private Context context;
    private DialogHost dialogHost;
    /**
     * Error dialog currently shown, kept so that the next error or a dismiss can close it.
     */
    private Dialog currentDialog;
    /**
     * Progress or install dialog; setProgress creates a new one only while this is null.
     */
    private ProgressDialog progressDialog;
    private DisplayListener listener;

    /**
     * Shared by both progress-dialog buttons and routed by which button was pressed.
     */
    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 隐藏下载对话框
                if (listener != null) {
                    listener.onHide();
                }

            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // 取消下载
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }
        
    };
    
    public DownloadDisplayDialog(Context context, DialogHost host, DisplayListener displayListener) {
        this.context = context;
        this.dialogHost = host;
        this.listener = displayListener;
    }

    /**
     * Leaves dialogHost null, so showDialog calls show on each dialog itself.
     */
    public DownloadDisplayDialog(Context context, DisplayListener displayListener) {
        this.context = context;
        this.listener = displayListener;
    }

    /**
     * Does nothing until a positive total is known. The first such call switches the dialog from
     * indeterminate to a bar with that max, which later calls do not change; for example total
     * 2048 and current 512 give max 2048 and progress 512.
     */
    private void updateProgress(long totalBytes, long currentBytes) {

        if (progressDialog != null && totalBytes > 0) {

            if (progressDialog.isIndeterminate()) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax((int) totalBytes);
            }
            progressDialog.setProgress((int) currentBytes);
        }
    }

    private void showProgressDialog(String title, boolean cancelable) {
        // A visible progress dialog is dismissed before the new one replaces the field.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(0);
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // The hide button is added only when cancelable; the cancel-download button is always
        // added.
        if (cancelable) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.button_text_hide_download), buttonListener);
        }
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.button_text_cancel_download), buttonListener);
        // A back-key or outside cancel is reported as onHide, not onCancel.
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                
                // 隐藏下载对话框
                if (listener != null) {
                    listener.onHide();
                }
            }
        });
        // Stays indeterminate until updateProgress receives a positive total.
        progressDialog.setIndeterminate(true);
        showDialog(progressDialog);
    }
    
    @Override
    public void dismiss() {
        
        // Both fields are nulled, even for a dialog already closed, so the next setProgress builds
        // a fresh progress dialog.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Creates the dialog on the first call and then forwards the byte counts; type is passed
     * through to showDownload.
     */
    @Override
    public void setProgress(int type, String title, boolean cancelable,
            long currentBytes, long totalBytes) {
        // 显示下载对话框
        if (progressDialog == null) {
            showDownload(type, title, cancelable);
        }
        // 设置进度
        updateProgress(totalBytes, currentBytes);
    }

    @Override
    public void showDialog(Dialog dialog) {
        // A null dialog is ignored.
        if (null != dialog) {               
            if (dialogHost != null) {
                dialogHost.showDialog(dialog);
            } else {
                dialog.show();
            }
        }
    }

    @Override
    public void showDownload(int type, String title, boolean cancelable) {
        showProgressDialog(title, cancelable);
    }

    /**
     * Closes any open progress or earlier error dialog, then shows the text for the error code. A
     * range download with a URL gets a dialog with the button_text_iknown button and no listener;
     * any other case gets a confirm dialog with a cancel button.
     */
    @Override
    public void showErrorTipInfo(DownloadObserverInfo info) {

        // A null info is ignored, and open dialogs are left as they are.
        if (info == null) {
            return;
        }
        
        int errorCode = info.getErrorCode();
        boolean isRange = info.isRange();
        String title = info.getTitle();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        if (isRange && info.getUrl() != null) {
            currentDialog = DialogUtils.createDialog(context, title, DownloadUtils.getDownloadErrorDescription(context, errorCode), null,
                    context.getString(R.string.button_text_iknown),(OnCancelListener) null);
        } else {
            currentDialog = DialogUtils.createConfirmDialog(context, title,
                    DownloadUtils.getDownloadErrorDescription(context, errorCode), context.getString(R.string.button_text_cancel));
        }

        showDialog(currentDialog);
    }

    /**
     * Replaces the progress dialog with a non-cancelable spinner carrying the install-start
     * message, which stays until dismiss is called.
     */
    @Override
    public void showInstall(String title) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(title);
        progressDialog.setMessage(context.getString(R.string.install_start));
        progressDialog.setCancelable(false);
        showDialog(progressDialog);        
    }

}
