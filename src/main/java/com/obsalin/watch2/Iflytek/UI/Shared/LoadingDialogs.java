/*
 * Static helpers around a reusable LoadingDialog. A new, non-cancelable dialog is built only when
 * the caller passes null. It is shown only while the activity is not finishing, and dismissed only
 * if it is showing. Callers keep the returned dialog and pass it back.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Activity;

public class LoadingDialogs {
    public static LoadingDialog showLoading(Activity activity, LoadingDialog loading){
        return showLoadingWithOptions(activity, loading, null, null);
    }

    public static LoadingDialog showLoadingWithOptions(Activity activity, LoadingDialog loading,
                                                    int[] frames, String message){
        if (loading == null){
            loading = new LoadingDialog(activity, frames, message);
            loading.setCancelable(false);
        }

        if (activity != null && !activity.isFinishing()){
            loading.show();
        }

        return loading;
    }

    public static void dismissLoading(LoadingDialog loading){
        if (loading != null && loading.isShowing()){
            loading.dismiss();
        }
    }
}
