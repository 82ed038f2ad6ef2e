/*
 * Shows a list of schedule reminders and lets the user add one by button or from the record
 * button's recognized ScheduleInfo, open one for editing, and flip one on or off. The toolbar icon
 * switches the watch setting for auto-deleting timed-out schedules. Data flows one way:
 * loadSchedules asks the schedule model for the list, and the model's change observable then
 * drives refreshSchedules, which pulls the list into the adapter and the empty hint. Each server
 * call uses an ApiRequest whose callback shows the shared loading dialog while the request is
 * Getting and dismisses it when finished, treating resultCode 10000 as success. Subscriptions are
 * stored under this activity's toString() key and dropped in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.tools.PermissionDialog;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ScheduleActivity extends BaseActivity {

    /**
     * Null until the first refreshSchedules, and isScheduleLimitReached treats null as under the
     * limit.
     */
    private List<ScheduleInfo> schedules;
    private ScheduleAdapter adapter;
    private ImageView toolbarIcon;
    /**
     * One dialog reference shared by every request below. showLoading is given the current dialog
     * and its result is stored back, so overlapping requests all show and dismiss through this one
     * field.
     */
    private LoadingDialog loadingDialog;
    private TextView emptyHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_activity);
        setToolbarTitle(R.string.schedule_reminder);

        toolbarIcon = (ImageView) findViewById(R.id.iv_toolbar_schedule);
        ScheduleUnderstanderButton recordButton = (ScheduleUnderstanderButton)
                findViewById(R.id.btn_record);
        RecyclerView scheduleList = (RecyclerView) findViewById(R.id.rv_schedule);
        emptyHint = (TextView) findViewById(R.id.tv_empty_hint);

        if (recordButton != null) {
            // Callbacks from the record button. A recognized schedule opens the edit screen only
            // while the list is under the 20-item cap.
            recordButton.setScheduleUnderstandListener(new ScheduleUnderstanderButton.ScheduleUnderstandListener() {
                @Override
                public void onScheduleReady(ScheduleInfo schedule) {
                    if (isScheduleLimitReached()) {
                        return;
                    }
                    Intent intent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
                    intent.putExtra("INTENT_KEY_SCHEDULE_INFO", schedule);
                    startActivity(intent);
                }

                // Unrecognized input and a failed attempt show the same understand_fail dialog
                // with a single dismiss button.
                @Override
                public void onUnrecognized() {
                    new AlertDialogBuilder(ScheduleActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.understand_fail)
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }

                @Override
                public void onFailure() {
                    new AlertDialogBuilder(ScheduleActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.understand_fail)
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                @Override
                public void onPermissionDenied() {
                    // Runtime permission requests exist only from Android 6.0 (M). When the system
                    // says a rationale should be shown, the hint dialog comes first and the
                    // request is sent from its button; otherwise the request goes out at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ScheduleActivity.this,
                                Manifest.permission.RECORD_AUDIO)) {
                            // 先说明需要录音权限，再重新申请
                            new AlertDialogBuilder(ScheduleActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessage(R.string.tour_permission_hint)
                                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestRecordPermission();
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            requestRecordPermission();
                        }
                    } else {
                        // Android 6.0以下提示录音权限被禁用
                        String content = String.format(
                                getString(R.string.record_no_permission_hint),
                                getString(R.string.app_name));
                        // The message formats the app name into record_no_permission_hint, because
                        // below Android 6.0 the permission cannot be requested at runtime.
                        new AlertDialogBuilder(ScheduleActivity.this)
                                .setTitle(R.string.record_fail)
                                .setMessage(content)
                                .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            });
        }

        if (scheduleList != null) {
            scheduleList.setLayoutManager(new LinearLayoutManager(this));
            scheduleList.setHasFixedSize(true);
            scheduleList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
            // 实例化提醒列表的适配器，并为其设置动作监听器
            adapter = new ScheduleAdapter(this, schedules, R.layout.schedule_item);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Editing passes a new ScheduleInfo built from the item rather than the
                    // adapter's own object. It is not checked against the limit, since no item is
                    // added.
                    Intent intent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
                    intent.putExtra("INTENT_KEY_SCHEDULE_INFO",
                            new ScheduleInfo(adapter.getItem(position)));
                    startActivity(intent);
                }
            });
            adapter.setSwitchClickListener(new OnItemToggleListener() {
                @Override
                public void onItemToggle(View view, int position) {
                    ScheduleInfo schedule = adapter.getItem(position);
                    // The item is flipped in place before saving: 1 becomes 0 and any other value
                    // becomes 1. State must be non-null, since intValue is called on it. A failed
                    // save flips it back and shows a toast.
                    if (schedule.getState().intValue() == ScheduleInfo.STATE_ON) {
                        schedule.setState(ScheduleInfo.STATE_OFF);
                    } else {
                        schedule.setState(ScheduleInfo.STATE_ON);
                    }
                    saveSchedule(schedule);
                }
            });
            scheduleList.setAdapter(adapter);
        }

        // Subscribed before loadSchedules, so a change the load triggers reaches refreshSchedules.
        // The emitted Integer is ignored and the whole list is re-read.
        Subscription subscription = AppManager.getInstance().getScheduleModel().getScheduleChangeObservable()
                .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshSchedules();
            }
        });
        // Both subscriptions use the toString() key that onDestroy removes; under a different key
        // they would not be dropped there.
        SubscriptionManager.add(toString(), subscription);

        loadSchedules();

        // Watch config changes re-sync the toolbar icon. The direct call right after covers a
        // config that already exists before any emission.
        Subscription setting = AppManager.getInstance().getWatchStatusModel().getWatchConfigSubject().subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshAutoDeleteToggle();
                    }
                }
        );

        SubscriptionManager.add(toString(), setting);

        refreshAutoDeleteToggle();

        // 同步watch_config
        syncWatchConfig();
    }

    @Override
    protected void onDestroy() {
        // Drops every subscription registered under this activity's key, the same key used at both
        // adds.
        SubscriptionManager.removeAll(toString());
        super.onDestroy();
    }

    private void loadSchedules() {
        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The same callback runs while the request is Getting and again once it is
                // finished. A resultCode other than 10000 toasts get_schedule_fail with the code.
                // The list itself is not read here, because it comes through the change
                // observable.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ScheduleActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);

                    if (request.resultCode != 10000) {
                        ToastUtils.showToast(ScheduleActivity.this,
                                R.string.get_schedule_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().requestScheduleList(request);
    }

    private void saveSchedule(ScheduleInfo scheduleInfo) {
        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ScheduleActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);

                    if (request.resultCode != 10000) {
                        // The toggle is undone, so the list keeps the state the server holds.
                        scheduleInfo.setState(scheduleInfo.getState().intValue() == ScheduleInfo.STATE_ON ? ScheduleInfo.STATE_OFF : ScheduleInfo.STATE_ON);
                        // Redraws the list so the switch shows the reverted state.
                        adapter.notifyDataSetChanged();
                        ToastUtils.showToast(ScheduleActivity.this,
                                R.string.save_schedule_fail, request.resultCode);
                    }
                }
            }
        });
        // The caller already flipped the item, so the state sent is the new one.
        AppManager.getInstance().getScheduleModel().saveSchedule(request, scheduleInfo);
    }

    private void refreshSchedules() {
        // Replaces the field with the model's current list, so the limit check counts what the
        // model holds. The list must be non-null for the size() call below.
        schedules = AppManager.getInstance().getScheduleModel().getScheduleList();
        adapter.setScheduleList(schedules);
        adapter.notifyDataSetChanged();

        if (schedules.size() > 0) {
            emptyHint.setVisibility(View.GONE);
        } else {
            emptyHint.setVisibility(View.VISIBLE);
        }
    }

    private void refreshAutoDeleteToggle() {
        WatchConfigInfo watchConfig = AppManager.getInstance().getWatchStatusModel().getWatchConfig();
        // Before the watch config exists there is nothing to mirror, so the icon keeps its current
        // state.
        if (watchConfig == null || toolbarIcon == null) {
            return;
        }

        // The icon's selected flag mirrors the config, with selected meaning auto-delete is on.
        // toggleAutoDelete reads this flag back to choose the value to send.
        toolbarIcon.setSelected(watchConfig.getAutoDeleteTimeoutSchedule() == WatchConfigInfo.STATUS_ON);
    }

    public void onClickIvToolbarSchedule(View view) {
        toggleAutoDelete();
    }

    public boolean isScheduleLimitReached() {
        // 20 is the cap: with 20 schedules the dialog shows and true is returned, so callers must
        // stop. Before the list has loaded there is nothing to count.
        if (schedules != null && schedules.size() >= 20) {
            new AlertDialog.Builder(ScheduleActivity.this).setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.schedule_num_limit_msg))
                    .setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
            return true;
        }
        return false;
    }

    private void toggleAutoDelete() {
        // Requests the opposite of what the icon shows: selected sends STATUS_OFF, otherwise
        // STATUS_ON. The icon is not changed here; it changes only through refreshAutoDeleteToggle
        // when the config subject emits.
        final int newStatus;
        if (toolbarIcon.isSelected()) {
            newStatus = WatchConfigInfo.STATUS_OFF;
        } else {
            newStatus = WatchConfigInfo.STATUS_ON;
        }

        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ScheduleActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // On success the schedule list is reloaded and a dialog states the new
                    // setting. On failure, set_fail is toasted with the result code.
                    if (request.resultCode == 10000) {
                        loadSchedules();
                        String hint;
                        if (newStatus == WatchConfigInfo.STATUS_ON) {
                            hint = getString(R.string.auto_delete_schedule_on);
                        } else {
                            hint = getString(R.string.auto_delete_schedule_off);
                        }
                        new AlertDialogBuilder(ScheduleActivity.this)
                                .setTitle(R.string.hint)
                                .setMessage(hint)
                                .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        ToastUtils.showToast(ScheduleActivity.this,
                                R.string.set_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchStatusModel().setSwitch(request, newStatus, WatchConfigInfo.QUICK_SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE);
    }

    private void syncWatchConfig() {
        // Runs only when a current watch id is set. With none, no request is made and the loading
        // dialog never appears.
        if (!TextUtils.isEmpty(AppManager.getInstance().getWatchManager().getCurrentWatchId())) {
            ApiRequest request = new ApiRequest();
            request.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogs.showLoading(ScheduleActivity.this, loadingDialog);
                    }
                    else if (request.isFinished()) {
                        LoadingDialogs.dismissLoading(loadingDialog);
                        if (request.resultCode == 10000) {

                        }
                    }
                }
            });
            AppManager.getInstance().getWatchStatusModel().getConfigs(request);
        }
    }


    /**
     * Request code 202 must match the check in onRequestPermissionsResult, or the denial dialog
     * never shows.
     */
    private void requestRecordPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                202);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only on a denial of request 202. Other codes, an empty result (which Android gives
        // for an interrupted request) and a grant all return at once.
        if (requestCode != 202 || grantResults.length == 0
                || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // On denial, a PermissionDialog is shown with a label string and two click handlers that
        // only write a debug log.
        PermissionDialog.show(ScheduleActivity.this,
                "\u5f55\u97f3",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                });
    }

    public void onClickIvAddSchedule(View view) {
        if (isScheduleLimitReached()) {
            return;
        }

        // New schedules come from the model with SCHEDULE_ID_NEW and reach the edit screen under
        // the same INTENT_KEY_SCHEDULE_INFO extra that edits and recognized schedules use.
        final ScheduleInfo scheduleInfo = AppManager.getInstance().getScheduleModel().createSchedule(ScheduleInfo.SCHEDULE_ID_NEW);

        Intent intent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
        intent.putExtra("INTENT_KEY_SCHEDULE_INFO", scheduleInfo);
        startActivity(intent);
    }
}
