/*
 * Decides at start whether the user is signed in by checking the stored user's token. A non-empty
 * token jumps to MainActivity without inflating the login layout. Otherwise onClickLogin checks
 * the two fields and builds an ApiRequest, whose callback shows a loading dialog while the request
 * is in the Getting state. When the request finishes, the callback either opens MainActivity or
 * shows a failure text. The loadingDialog field is shared across these callback calls, so one
 * dialog is reused and then dismissed.
 */
package com.obsalin.watch2.Iflytek.UI.Login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.storage.ErrorCodes;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;

/**
 * The launcher. With a stored account it goes straight to MainActivity; without one it is the
 * login screen: phone and password into UserModel.login, a failed code shown with its message.
 */
public class LoginActivity extends BaseActivity {
    private EditText phoneView;
    private EditText passwordView;
    private TextView messageView;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return after openMain means the views are never looked up. onClickLogin needs them,
        // so it can only run when the layout was set.
        if (!TextUtils.isEmpty(AppManager.getInstance().getUserModel().getUser().getToken())) {
            openMain();
            return;
        }
        setContentView(R.layout.login_activity);
        setToolbarTitle(R.string.start_login_title);
        phoneView = (EditText) findViewById(R.id.et_login_phone);
        passwordView = (EditText) findViewById(R.id.et_login_password);
        messageView = (TextView) findViewById(R.id.tv_login_message);
    }

    public void onClickLogin(View view) {
        // The phone is trimmed but the password is not, so spaces in a password are sent as typed.
        String phone = phoneView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (phone.isEmpty()) {
            phoneView.setError(getString(R.string.start_login_phone_empty));
            phoneView.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.start_login_password_empty));
            passwordView.requestFocus();
            return;
        }
        // The previous failure text is cleared before a new attempt.
        messageView.setText("");
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs more than once: while the request is Getting, and again when
                // it is finished. Calls in any other state do nothing.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(LoginActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // 10000 is the only code that opens MainActivity; every other code shows a
                    // message and leaves the screen open.
                    if (request.resultCode == 10000) {
                        openMain();
                    } else {
                        messageView.setText(failureMessage(request));
                    }
                }
            }
        });
        // The empty string and "feidian" are passed to login exactly as they stand.
        AppManager.getInstance().getUserModel().login(request, phone, password, "", "feidian");
    }

    private String failureMessage(ApiRequest request) {
        // The lock text is used only when the code is 10011 and the extras hold this key. The
        // value is cast to Integer, so it must have been stored as one.
        Object retrySeconds = request.extras.get("pwd_error_retry_seconds");
        if (request.resultCode == 10011 && retrySeconds != null) {
            return getString(R.string.start_login_locked, (Integer) retrySeconds);
        }
        // Falls back to a generic text that carries the number. For example, a code with no mapped
        // message, such as 123, gives start_login_failed filled with 123.
        String reason = ErrorCodes.getErrorMessage(this, request.resultCode);
        return TextUtils.isEmpty(reason) ? getString(R.string.start_login_failed, request.resultCode) : reason;
    }

    private void openMain() {
        // finish() removes the login screen, so Back from MainActivity does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
