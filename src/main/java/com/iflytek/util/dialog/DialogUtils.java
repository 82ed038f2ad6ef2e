package com.iflytek.util.dialog;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;

/**
 * <p/>
 * {@link Dialog}的工具类
 */
public final class DialogUtils {

    /**
     * 创建一个Dialog
     * <p/>
     * <p><b>注意:</b><br />
     * 为了防止出现内存泄漏的问题，请保持弱引用返回的Dialog对象，在onResume和onPause分别调用{@link Dialog#show()}和{@link Dialog#hide()}方法
     * 更多请参考Android Documentation关于{@link Dialog}的介绍</p>
     *
     * @param context
     * @param title                  Dialog的标题
     * @param message                Dialog的消息
     * @param confirmButtonListener  确定按钮监听器
     * @param confirmButton          确定按钮所显示的文本
     * @param cancelButtonlistener   取消按钮监听器
     * @param cancelButton           取消按钮所显示的文本
     * @param cancelableButtonListen 取消监听器
     * @return 创建的dialog
     */
    public static Dialog createDialog(Context context, String title,
                                      String message, OnClickListener confirmButtonListener,
                                      String confirmButton, OnClickListener cancelButtonlistener,
                                      String cancelButton, OnCancelListener cancelableButtonListen) {
        // Returns the dialog without showing it. A null or empty title, message or button text
        // leaves that element out, and a listener whose button text is empty is dropped with it.
        Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(confirmButton)) {
            builder.setPositiveButton(confirmButton, confirmButtonListener);
        }
        if (!TextUtils.isEmpty(cancelButton)) {
            builder.setNegativeButton(cancelButton, cancelButtonlistener);
        }
        // Only adds a callback. The dialog keeps the builder's default cancelable setting whether
        // or not a listener is given.
        if (cancelableButtonListen != null) {
            builder.setOnCancelListener(cancelableButtonListen);
        }
        return builder.create();
    }

    /**
     * 创建一个Dialog
     * <p/>
     * <p><b>注意:</b><br />
     * 为了防止出现内存泄漏的问题，请保持弱引用返回的Dialog对象，在onResume和onPause分别调用{@link Dialog#show()}和{@link Dialog#hide()}方法
     * 更多请参考Android Documentation关于{@link Dialog}的介绍</p>
     *
     * @param context
     * @param title                  Dialog的标题
     * @param message                Dialog的消息
     * @param confirmButtonListener  确定按钮监听器
     * @param confirmButton          确定按钮所显示的文本
     * @param cancelableButtonListen 取消监听器
     * @return 创建的dialog
     */
    public static Dialog createDialog(Context context, String title,
                                      String message, OnClickListener confirmButtonListener,
                                      String confirmButton, OnCancelListener cancelableButtonListen) {
        // No negative button text is passed, so the dialog has at most a confirm button.
        return createDialog(context, title, message, confirmButtonListener,
                confirmButton, null, null, cancelableButtonListen);

    }

    /**
     * 创建一个Dialog
     * <p/>
     * <p><b>注意:</b><br />
     * 为了防止出现内存泄漏的问题，请保持弱引用返回的Dialog对象，在onResume和onPause分别调用{@link Dialog#show()}和{@link Dialog#hide()}方法
     * 更多请参考Android Documentation关于{@link Dialog}的介绍</p>
     *
     * @param context
     * @param title   Dialog的标题
     * @param message Dialog的消息
     * @param confirmButton 确定按钮所显示的文本
     * @return 创建的dialog
     */
    public static Dialog createConfirmDialog(Context context, String title,
                                             String message, String confirmButton) {
        // With a null listener, the confirm button only dismisses the dialog.
        OnClickListener confirmButtonListener = null;
        return buildConfirmDialog(context, title, message,
                confirmButton, confirmButtonListener);

    }

    /**
     * Follows the same empty-text rules as createDialog, but never sets a negative button or a
     * cancel listener.
     */
    private static Dialog buildConfirmDialog(Context context, String title,
                                             String message, String confirmButton,
                                             OnClickListener confirmButtonListener) {
        Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(confirmButton)) {
            builder.setPositiveButton(confirmButton, confirmButtonListener);
        }

        // 创建一个对话框
        return builder.create();
    }
}
