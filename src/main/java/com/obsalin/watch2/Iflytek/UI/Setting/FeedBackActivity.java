/*
 * Sends the typed feedback through the user model and closes the screen on success. An empty or
 * blank text is stopped before any request is made. While the request is fetching, its callback
 * shows the loading dialog. Once it is finished, the callback either shows a success toast and
 * finishes, or shows the failure with its result code.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

/**
 * Feedback: a text sent to the user server; the screen closes once it is taken.
 */
public class FeedBackActivity extends BaseActivity {
    private EditText contentText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_feedback_activity);
        setToolbarTitle(R.string.feedback);
        contentText = (EditText) findViewById(R.id.et_feedback_content);
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed here so it does not outlive the activity's window.
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }

    public void onClickSend(View v) {
        // The trimmed text is both checked and sent, so surrounding spaces never reach the server.
        String content = contentText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(FeedBackActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        Toast.makeText(FeedBackActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        ToastUtils.showToast(FeedBackActivity.this, R.string.feedback_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().sendFeedback(request, content);
    }
}
