/*
 * Shows a two-button alert saying a permission was refused, with the label placed into the message
 * string. The buttons are created with null listeners and get their real click handlers once the
 * dialog is shown. Each handler dismisses the dialog and then calls the caller's listener, if one
 * was given.
 */
package com.obsalin.watch2.Iflytek.util.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;

/**
 * Tells that a permission the action needs was refused: go to the settings, or cancel.
 */
public class PermissionDialog {

    public static void show(Activity activity, String label, final View.OnClickListener settingsListener,
                            final View.OnClickListener cancelListener) {
        final AlertDialog dialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.permission_title)
                .setMessage(activity.getString(R.string.permission_message, label))
                .setPositiveButton(R.string.permission_settings, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Binding waits for onShow because AlertDialog builds its buttons only when shown, and
        // getButton would return null before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                bind(dialog, DialogInterface.BUTTON_POSITIVE, settingsListener);
                bind(dialog, DialogInterface.BUTTON_NEGATIVE, cancelListener);
            }
        });
        dialog.show();
    }

    private static void bind(final AlertDialog dialog, int which, final View.OnClickListener listener) {
        // Replacing the button's click listener also drops AlertDialog's automatic dismiss, so
        // dismiss is called here first. With a null listener, pressing the button only closes the
        // dialog.
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
