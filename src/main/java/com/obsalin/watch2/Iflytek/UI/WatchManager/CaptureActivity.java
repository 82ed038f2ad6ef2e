/*
 * Binds a watch in two steps that share the checkedCode field. checkWatch sends the code and,
 * depending on the result, shows or hides the form for the bind details. onClickBind then calls
 * bindWatch with the checked code and the form's values, and whether the number field is visible
 * carries the check's result into it. Both requests share one loading dialog, and each callback
 * acts only when finished on a screen that is not finishing.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.storage.ErrorCodes;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

/**
 * Binds a watch by its bind code. The scanner is a device, so the code is typed in its place, or
 * handed in as the Intent's EXTRA_BIND_CODE, which is checked at once. The check decides the next
 * step: 31800 asks for the watch's number, nickname and relation; 31802 asks for nickname and
 * relation and sends the request to the watch's admin.
 */
public class CaptureActivity extends BaseActivity {
    /**
     * The scanned bind code, when a run gives it instead of the camera.
     */
    public static final String EXTRA_BIND_CODE = "bindcode";

    private EditText codeText;
    private TextView stateText;
    private LinearLayout bindInfoLayout;
    private EditText watchPhoneText;
    private EditText nicknameText;
    private EditText relationText;
    /**
     * Shared by the check and bind requests; each Getting state passes it to showLoading and keeps
     * what comes back.
     */
    private LoadingDialog loadingDialog;
    // The code that passed the check; bindWatch sends this one, not what the field holds later.
    private String checkedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_capture_activity);
        setToolbarTitle(R.string.bind_title);
        codeText = (EditText) findViewById(R.id.et_bind_code);
        stateText = (TextView) findViewById(R.id.tv_bind_state);
        bindInfoLayout = (LinearLayout) findViewById(R.id.ll_bind_info);
        watchPhoneText = (EditText) findViewById(R.id.et_bind_watch_phone);
        nicknameText = (EditText) findViewById(R.id.et_bind_nickname);
        relationText = (EditText) findViewById(R.id.et_bind_relation);

        // A code from the Intent is shown in the field and checked at once, as if it had been
        // typed and checked.
        String code = getIntent().getStringExtra(EXTRA_BIND_CODE);
        if (!TextUtils.isEmpty(code)) {
            codeText.setText(code);
            checkWatch(code);
        }
    }

    @Override
    protected void onDestroy() {
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }

    public void onClickCheck(View v) {
        String code = codeText.getText().toString().trim();
        // An empty code is refused here, before any request is made.
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.bind_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        checkWatch(code);
    }

    public void onClickBind(View v) {
        // The number is asked for only when the watch has no admin yet; bindWatch leaves out an
        // empty one.
        String watchPhone = watchPhoneText.getVisibility() == View.VISIBLE
                ? watchPhoneText.getText().toString().trim() : "";
        // checkedCode is set only when a check returns 31800 or 31802, which are also the only
        // results that open this form.
        bindWatch(checkedCode, watchPhone, nicknameText.getText().toString().trim(),
                relationText.getText().toString().trim());
    }

    private void checkWatch(final String code) {
        // Hidden and cleared before each check, so a form or message from an earlier code does not
        // stay up while the new one is checked.
        bindInfoLayout.setVisibility(View.GONE);
        stateText.setText("");
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(CaptureActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // 31800 and 31802 open the form and keep the code; 31801 and 31803 only show
                    // their message; any other code is a failure toast.
                    switch (request.resultCode) {
                        case 31800:
                            // 可以绑定：填写手表号码、昵称和关系
                            checkedCode = code;
                            stateText.setText(ErrorCodes.getErrorMessage(CaptureActivity.this, request.resultCode));
                            // The number the check returned prefills the field, which stays
                            // editable.
                            watchPhoneText.setText((String) request.extras.get("watchphone"));
                            watchPhoneText.setVisibility(View.VISIBLE);
                            bindInfoLayout.setVisibility(View.VISIBLE);
                            break;
                        case 31802:
                            // 已被他人绑定：请求发给管理员
                            checkedCode = code;
                            stateText.setText(getString(R.string.bind_admin_hint, request.extras.get("adminphone")));
                            // Hidden here, so onClickBind sends an empty number in this case.
                            watchPhoneText.setVisibility(View.GONE);
                            bindInfoLayout.setVisibility(View.VISIBLE);
                            break;
                        case 31801:
                        case 31803:
                            // Only a message is shown; the form stays hidden, so no bind can start
                            // from this result.
                            stateText.setText(ErrorCodes.getErrorMessage(CaptureActivity.this, request.resultCode));
                            break;
                        default:
                            ToastUtils.showToast(CaptureActivity.this, R.string.bind_check_fail, request.resultCode);
                            break;
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManager().checkWatch(request, code);
    }

    /**
     * 10000: the watch has joined the list and is current, so the screen closes. 31200: the
     * request waits for the admin, which the screen tells.
     */
    private void bindWatch(String code, String watchPhone, String nickname, String relation) {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(CaptureActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        Toast.makeText(CaptureActivity.this, R.string.bind_success, Toast.LENGTH_SHORT).show();
                        // The screen closes right after the toast.
                        finish();
                    } else if (request.resultCode == 31200) {
                        // The form closes, and the message for 31200 replaces whatever the check
                        // had shown.
                        bindInfoLayout.setVisibility(View.GONE);
                        stateText.setText(ErrorCodes.getErrorMessage(CaptureActivity.this, request.resultCode));
                    } else {
                        ToastUtils.showToast(CaptureActivity.this, R.string.bind_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManager().bindWatch(request, code, watchPhone, nickname, relation);
    }
}
