/*
 * Shows a menu without a title that offers two choices, and forwards the tapped one to the
 * MsgBatchProcessListener passed to the constructor. The listener is called without a null check,
 * so the caller has to supply one.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.hbxwatchfeidian.cn.R;

/**
 * The edit menu of the message overview: mark all as read, or delete all. The dialog closes and
 * hands the choice to the listener, which asks for confirmation and does the work.
 */
public class MsgEditDialog extends Dialog {

    public interface MsgBatchProcessListener {
        void onMarkAllMsgAsRead();

        void onDeleteAllMsg();
    }

    private MsgBatchProcessListener batchProcessListener;

    public MsgEditDialog(Context context, MsgBatchProcessListener batchProcessListener) {
        super(context);
        this.batchProcessListener = batchProcessListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, because window features have to be
        // set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msg_edit_dialog);

        findViewById(R.id.tv_mark_all_msg_as_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is dismissed before the listener runs, so anything the listener shows
                // opens without this menu on top of it.
                dismiss();
                batchProcessListener.onMarkAllMsgAsRead();
            }
        });
        findViewById(R.id.tv_delete_all_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                batchProcessListener.onDeleteAllMsg();
            }
        });
    }
}
