/*
 * Builds a short toast from a string resource and a result code. The code's message from
 * ErrorCodes is added only when the context is an Activity.
 */
package com.obsalin.watch2.Iflytek.util.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.storage.ErrorCodes;

/**
 * Tells the user that an action failed, with the message of its result code.
 */
public class ToastUtils {

    public static void showToast(Context context, int resId, int code) {
        String text = context.getString(resId);
        String reason = context instanceof Activity ? ErrorCodes.getErrorMessage((Activity) context, code) : "";
        // An empty reason falls back to the bare code. For code 5 with no message the text ends
        // "(5)"; with a message it ends ": " and the message.
        text = TextUtils.isEmpty(reason) ? text + "(" + code + ")" : text + ": " + reason;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
