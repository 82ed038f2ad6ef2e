/*
 * Shows the signed-in user's phone and name, and sends three account actions to the user model: a
 * new name, a password change and logout. Each action builds its own ApiRequest. Its callback
 * shows the shared loading dialog while the request is fetching and reports the result once the
 * request is finished and the screen is not closing. Logout ends by restarting the app's launch
 * activity in a fresh task.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

/**
 * The app's settings: the signed-in account with its name, its password, and logging out.
 */
public class AppSetActivity extends BaseActivity {
    private EditText nameText;
    private EditText oldPwdText;
    private EditText newPwdText;
    /**
     * All three actions share this one field. showLoading gets the current instance back, so an
     * existing dialog can be reused.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_app_set_activity);
        setToolbarTitle(R.string.app_setting);
        nameText = (EditText) findViewById(R.id.et_account_name);
        oldPwdText = (EditText) findViewById(R.id.et_account_old_pwd);
        newPwdText = (EditText) findViewById(R.id.et_account_new_pwd);

        // The user is read without a null check, so this screen expects a signed-in account.
        UserInfo user = AppManager.getInstance().getUserModel().getUser();
        ((TextView) findViewById(R.id.tv_account_phone)).setText(getString(R.string.account_phone, user.getPhone()));
        nameText.setText(user.getName());
    }

    @Override
    protected void onDestroy() {
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }

    public void onClickSaveName(View v) {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AppSetActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        Toast.makeText(AppSetActivity.this, R.string.account_save_name_success, Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.showToast(AppSetActivity.this, R.string.account_save_name_fail, request.resultCode);
                    }
                }
            }
        });
        // The name is trimmed before it is sent. Nothing here rejects an empty name, so that case
        // is left to the model and the server.
        AppManager.getInstance().getUserModel().editUsername(request, nameText.getText().toString().trim());
    }

    /**
     * A wrong old password comes back as 13201 and is shown with its message.
     */
    public void onClickChangePassword(View v) {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AppSetActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Both password fields are cleared only on success. On failure they keep
                        // what was typed.
                        oldPwdText.setText("");
                        newPwdText.setText("");
                        Toast.makeText(AppSetActivity.this, R.string.account_change_pwd_success, Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.showToast(AppSetActivity.this, R.string.account_change_pwd_fail, request.resultCode);
                    }
                }
            }
        });
        // The passwords are sent untrimmed, so leading or trailing spaces count as part of them.
        AppManager.getInstance().getUserModel().changePassword(request, oldPwdText.getText().toString(),
                newPwdText.getText().toString());
    }

    /**
     * The model clears the account whatever the server answers, so the launcher is started again
     * in a new task either way; with no stored account it shows the login screen.
     */
    public void onClickLogout(View v) {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AppSetActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // This is the launch intent the package declares. Using CLEAR_TASK together
                    // with NEW_TASK removes every activity of the current task before the new one
                    // starts.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // This screen is finished as well once the restart has been requested.
                    finish();
                }
            }
        });
        AppManager.getInstance().getUserModel().logout(request);
    }
}
