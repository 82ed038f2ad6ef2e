/*
 * Shows the current watch's profile in editable fields and, at the same time, fetches the watch's
 * admin and the list of people bound to it. Saving builds a new WatchInfo from the one held,
 * overwrites it with the visible fields and sends it; on success the held WatchInfo is replaced by
 * the model's copy. Unbinding asks for confirmation first and closes the screen once it is
 * accepted. The save and unbind requests share one loading dialog, while the two fetches show none
 * and only fill text views or toast a failure.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.List;

/**
 * The current watch's profile, edited and saved as a whole; the people bound to it, its admin, and
 * unbinding. Height and weight show only where the feature config shows them.
 */
public class AboutWatchActivity extends BaseActivity {
    /**
     * The watch the screen edits; it is replaced from the model after each accepted save, so the
     * next save starts from the stored values.
     */
    private WatchInfo watchInfo;
    private EditText nameText;
    private RadioButton manButton;
    private RadioButton womanButton;
    private EditText birthText;
    private EditText heightText;
    private EditText weightText;
    private EditText phoneText;
    private EditText shortPhoneText;
    private EditText secondPhoneText;
    private EditText relationText;
    private TextView adminText;
    private LinearLayout membersLayout;
    /**
     * Shared by the save and unbind requests, both of which pass it to showLoading and keep what
     * comes back.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingFragment opens this only while a watch is current.
        watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatch();
        // Without a current watch, every field and request below would use null, so the screen
        // closes before any view is set up.
        if (watchInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.bind_about_watch_activity);
        setToolbarTitle(R.string.watch_info);
        nameText = (EditText) findViewById(R.id.et_about_watch_name);
        manButton = (RadioButton) findViewById(R.id.rb_about_watch_man);
        womanButton = (RadioButton) findViewById(R.id.rb_about_watch_woman);
        birthText = (EditText) findViewById(R.id.et_about_watch_birth);
        heightText = (EditText) findViewById(R.id.et_about_watch_height);
        weightText = (EditText) findViewById(R.id.et_about_watch_weight);
        phoneText = (EditText) findViewById(R.id.et_about_watch_phone);
        shortPhoneText = (EditText) findViewById(R.id.et_about_watch_short_phone);
        secondPhoneText = (EditText) findViewById(R.id.et_about_watch_second_phone);
        relationText = (EditText) findViewById(R.id.et_about_watch_relation);
        adminText = (TextView) findViewById(R.id.tv_about_watch_admin);
        membersLayout = (LinearLayout) findViewById(R.id.ll_about_watch_members);

        // The fields are filled once here; later changes in the model do not redraw them.
        nameText.setText(watchInfo.getName());
        // For a sex that is neither Man nor Woman, both buttons stay unchecked.
        manButton.setChecked(watchInfo.getSex() == Sex.Man);
        womanButton.setChecked(watchInfo.getSex() == Sex.Woman);
        birthText.setText(watchInfo.getBirth());
        heightText.setText(watchInfo.getHeight());
        weightText.setText(watchInfo.getWeight());
        phoneText.setText(watchInfo.getWatchPhoneNum());
        shortPhoneText.setText(watchInfo.getShortPhoneNum());
        secondPhoneText.setText(watchInfo.getSecondPhoneNum());
        relationText.setText(watchInfo.getRelation());
        // Hiding by visibility also marks the field for onClickSave, which copies only visible
        // fields.
        if (!AppManager.getInstance().getFunctionConfig().isWatchHeightShown(this)) {
            heightText.setVisibility(View.GONE);
        }
        if (!AppManager.getInstance().getFunctionConfig().isWatchWeightShown(this)) {
            weightText.setVisibility(View.GONE);
        }

        // Both requests run independently and fill different views, so their order does not
        // matter.
        requestAdminInfo();
        requestBindList();
    }

    @Override
    protected void onDestroy() {
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }

    /**
     * Sends the whole profile. Fields that are hidden, and the sex when neither button is
     * checked, keep the watch's values.
     */
    public void onClickSave(View v) {
        // Starting from the held WatchInfo keeps every value no field edits, such as the id the
        // request needs.
        WatchInfo edited = new WatchInfo(watchInfo);
        edited.setName(nameText.getText().toString().trim());
        if (manButton.isChecked()) {
            edited.setSex(Sex.Man);
        } else if (womanButton.isChecked()) {
            edited.setSex(Sex.Woman);
        }
        edited.setBirth(birthText.getText().toString().trim());
        // A GONE field keeps the held WatchInfo's value instead of sending what its text view
        // holds.
        if (heightText.getVisibility() == View.VISIBLE) {
            edited.setHeight(heightText.getText().toString().trim());
        }
        if (weightText.getVisibility() == View.VISIBLE) {
            edited.setWeight(weightText.getText().toString().trim());
        }
        edited.setWatchPhoneNum(phoneText.getText().toString().trim());
        edited.setShortPhoneNum(shortPhoneText.getText().toString().trim());
        edited.setSecondPhoneNum(secondPhoneText.getText().toString().trim());
        edited.setRelation(relationText.getText().toString().trim());

        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Getting shows the shared dialog; a finished state on a live screen dismisses it
                // and reports the result.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AboutWatchActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Looked up again by id, so the screen holds what the model now stores
                        // rather than the edited copy.
                        watchInfo = AppManager.getInstance().getWatchManager().getWatchById(watchInfo.getId());
                        Toast.makeText(AboutWatchActivity.this, R.string.bind_save_success, Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.showToast(AboutWatchActivity.this, R.string.bind_save_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManager().editWatchInfo(request, edited);
    }

    /**
     * The signed-in user leaves the watch after confirming.
     */
    public void onClickUnbind(View v) {
        new AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.bind_unbind_confirm)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestUnbind();
                    }
                })
                .show();
    }

    private void requestUnbind() {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AboutWatchActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // The model has dropped the watch, so this screen has nothing left to show.
                        finish();
                    } else {
                        ToastUtils.showToast(AboutWatchActivity.this, R.string.bind_unbind_fail, request.resultCode);
                    }
                }
            }
        });
        // Unbinds as an app contact with the signed-in user's id, so only that user leaves the
        // watch.
        AppManager.getInstance().getWatchManager().unbindWatch(request, watchInfo.getId(),
                WatchBindInfo.CONTACT_TYPE_APP, AppManager.getInstance().getUserModel().getUser().getId());
    }

    private void requestAdminInfo() {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // No loading dialog for this fetch; it reacts only when finished and while the
                // screen is still open.
                if (request.isFinished() && !isFinishing()) {
                    if (request.resultCode == 10000) {
                        // The admin's name and phone come from the request extras "user_name" and
                        // "phone" and fill the bind_admin_info string.
                        adminText.setText(getString(R.string.bind_admin_info,
                                request.extras.get("user_name"), request.extras.get("phone")));
                    } else {
                        ToastUtils.showToast(AboutWatchActivity.this, R.string.bind_admin_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAdminApi().getAdminInfo(request);
    }

    private void requestBindList() {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.isFinished() && !isFinishing()) {
                    if (request.resultCode == 10000) {
                        @SuppressWarnings("unchecked")
                        List<WatchBindInfo> members = (List<WatchBindInfo>) request.extras.get("watchbindlist");
                        // Emptied first, so a repeated answer replaces the rows instead of adding
                        // to them.
                        membersLayout.removeAllViews();
                        for (WatchBindInfo member : members) {
                            // One plain text row per member, built in code rather than from a
                            // layout.
                            TextView item = new TextView(AboutWatchActivity.this);
                            item.setText(getString(R.string.bind_member_item,
                                    member.getName(), member.getRelation(), member.getPhone()));
                            membersLayout.addView(item);
                        }
                    } else {
                        ToastUtils.showToast(AboutWatchActivity.this, R.string.bind_members_fail, request.resultCode);
                    }
                }
            }
        });
        // Lists the people bound to this watch as app contacts.
        AppManager.getInstance().getWatchManager().fetchWatchBindList(request, watchInfo.getId(),
                WatchBindInfo.CONTACT_TYPE_APP);
    }
}
