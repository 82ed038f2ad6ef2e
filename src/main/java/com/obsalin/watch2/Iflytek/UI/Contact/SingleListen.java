/*
 * Runs the "single_listen" home function as two steps: a confirm dialog showing the signed-in
 * account's phone, then an admin API request carrying that phone. Progress and outcome of the
 * request are reported through a callback registered on the ApiRequest before it is sent. While
 * the request is running the callback shows a loading dialog. When it finishes, the callback
 * dismisses that dialog and toasts success or failure, provided the activity is still open.
 */
package com.obsalin.watch2.Iflytek.UI.Contact;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

/**
 * The "single_listen" home function: after a confirm, the current watch is told to call the
 * signed-in account's phone. A user who may not do so gets 33001 with its message.
 */
public class SingleListen {

    public static void confirm(final Activity activity) {
        // The phone is read once, before the dialog opens, so the number in the message is the one
        // that gets sent.
        final String phone = AppManager.getInstance().getUserModel().getUser().getPhone();
        new AlertDialogBuilder(activity)
                .setTitle(R.string.hint)
                .setMessage(activity.getString(R.string.contacts_single_listen_confirm, phone))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed before the request starts, so the loading dialog
                        // does not stack on top of it.
                        requestCallToMonitor(activity, phone);
                    }
                })
                .show();
    }

    private static void requestCallToMonitor(final Activity activity, String phone) {
        final ApiRequest request = new ApiRequest();
        // The callback is added before setCallToMonitor, so the request's first state change
        // already reaches it.
        request.callbacks.add(new RequestCallback() {
            // Holds the loading dialog between calls of onComplete, so the finished branch can
            // dismiss the one the Getting branch showed.
            private LoadingDialog loadingDialog;

            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // The previous dialog is passed back in and the returned one is kept.
                    loadingDialog = LoadingDialogs.showLoading(activity, loadingDialog);
                } else if (request.isFinished() && !activity.isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // Only result code 10000 counts as sent; any other code shows the failure text
                    // together with that code.
                    if (request.resultCode == 10000) {
                        Toast.makeText(activity, R.string.contacts_single_listen_sent, Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.showToast(activity, R.string.contacts_single_listen_fail, request.resultCode);
                    }
                }
            }
        });
        // setCallToMonitor is given the request object whose callbacks were set up above.
        AppManager.getInstance().getAdminApi().setCallToMonitor(request, phone);
    }
}
