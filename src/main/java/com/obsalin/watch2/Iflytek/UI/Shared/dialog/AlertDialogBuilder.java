/*
 * Adds nothing to AppCompat's AlertDialog.Builder beyond passing the context on, so every builder
 * method works as the library's does.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's dialogs: a title, a message and up to two buttons.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
