/*
 * Builds and maintains the settings list on the home screen. Every row and its click action is
 * created once in onCreate, and refreshItems rebuilds the shared list from those objects whenever
 * the current watch or watch list changes, or the fragment resumes. With no watch bound, only app
 * settings and binding are listed. With a watch bound, the product model's flags decide which
 * watch features appear, or the app's function config does when no model is known. Unread-message
 * and bind-request events drive the notification row's red dot and the settings badge on
 * MainActivity. Remote shutdown and the password reset ask for confirmation, send a request and
 * report the result in a dialog or a toast.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;
import com.obsalin.watch2.Iflytek.UI.Msg.MsgNotificationActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.AppSetActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.FeedBackActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.HelpActivity;
import com.obsalin.watch2.Iflytek.UI.Stat.StatActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.ClassTimeActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.SetVolumeActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.SetWifiActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.TimingSwitchActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchAlertModeActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchQuickSwitchActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchSyncActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.AboutWatchActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.CaptureActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;
import com.obsalin.watch2.Iflytek.productmanager.ProductModelResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Setting界面
 */
public class SettingFragment extends BaseFragment {

    /**
     * This is the one list handed to SettingAdapter. It is cleared and refilled in place and never
     * reassigned, so the adapter always reads the current rows.
     */
    private List<SettingItem> items = new ArrayList<>();
    private SettingAdapter adapter;

    /**
     * A single spacer item is added at several positions. Each position binds on its own, so one
     * shared instance is enough.
     */
    private SettingItem separatorItem;      // 分隔Item
    private SettingItem appSettingItem;     // 设置Item
    private SettingItem resetAlipayItem;    //重置支付宝Item
    private SettingItem bindWatchItem;      // 绑定手表Item
    private SettingItem watchSyncItem;      // 手表同步Item
    private SettingItem quickSwitchItem;    // 快捷开关Item
    private SettingItem wifiItem;           // Wifi Item
    private SettingItem classTimeItem;      // 上课时间Item
    private SettingItem notificationItem;   // 消息提醒Item
    private SettingItem statisticsItem;     // 使用统计
    private SettingItem powerTimerItem;     // 自动开关机Item
    private SettingItem feedbackItem;       // 反馈建议item
    private SettingItem helpItem;           // 使用帮助item
    private SettingItem watchInfoItem;      // 关于手表item
    private SettingItem sceneModeItem;      // 情景模式Item
    private SettingItem volumeItem;         // 手表音量Item
    private SettingItem forcePowerOffItem;  // 远程关机Item
    /**
     * Kept between request callbacks so that the dialog shown while the shutdown request runs can
     * be dismissed when the request finishes.
     */
    private LoadingDialog loadingDialog;


    /**
     * On any unread change this turns the dot on and sets the badge to 1 without counting; the
     * exact number is set only by updateNotificationDot. It does nothing while no watch is bound,
     * because notificationItem is then not in the list.
     */
    private void showNotificationDot() {
        if (items.contains(notificationItem)) {
            notificationItem.setRedDotVisible(true);
            // indexOf is safe here because the contains check above guarantees the item is
            // present, and the item appears only once.
            adapter.notifyItemChanged(items.indexOf(notificationItem));
            ((MainActivity) getActivity()).setSettingBadgeCount(1);
        }
    }

    /**
     * Works out the dot from two sources. Unread message notifications are counted first; only
     * when there are none are the bind requests checked against the time they were last marked
     * read.
     */
    private void updateNotificationDot() {
        boolean showDot = false;
        if (items.contains(notificationItem)) {
            int num = AppManager.getInstance().getWatchDataStore().countAllUnreadMsgNotifications();
            if (num > 0) {
                showDot = true;
            } else {
                // 查询绑定请求
                List<BindRequestInfo> sentBindRequestList = AppManager.getInstance().getBindRequestModel().getBindRequests();
                if (sentBindRequestList != null && sentBindRequestList.size() > 0) {
                    for (BindRequestInfo sentInfo : sentBindRequestList) {
                        int state = sentInfo.getBindState();
                        // Only requests whose state is 0 are compared. The first one newer than
                        // the stored time is enough to show the dot, so the loop stops there.
                        if (state == 0) {
                            // With nothing saved the last-read time is 0, so every pending request
                            // counts as new.
                            long lastReadTime = PreferenceStore.getLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0L);
                            long time = TimeFormatter.parseToMillis(sentInfo.getTime(), BindRequestInfo.TIME_SDF);
                            if (time > lastReadTime) {
                                showDot = true;
                                break;
                            }
                        }
                    }
                }
            }
            // The dot is written back even when it is false, so a dot shown earlier by
            // showNotificationDot is cleared once nothing is left unread.
            notificationItem.setRedDotVisible(showDot);
            adapter.notifyItemChanged(items.indexOf(notificationItem));
            // Badge example: 3 unread notifications give a badge of 3. No unread notifications but
            // one newer bind request give a badge of 1. Neither gives 0 and hides the dot.
            if (showDot) {
                if (num > 0) {
                    ((MainActivity) getActivity()).setSettingBadgeCount(num);
                } else {
                    ((MainActivity) getActivity()).setSettingBadgeCount(1);
                }
            } else {
                ((MainActivity) getActivity()).setSettingBadgeCount(0);
            }
        }
    }

    /**
     * Creates every row once; each refreshItems pass reuses these same objects, so their titles,
     * icons and listeners stay fixed for the life of the fragment. It also creates the adapter,
     * which is why it must run before onCreateView attaches that adapter.
     */
    private void buildItems() {
        separatorItem = new SettingItem();
        // Type 4 makes the adapter use its spacer holder. Every other item here keeps the default
        // icon-row type.
        separatorItem.setViewType(4);

        bindWatchItem = new SettingItem();
        bindWatchItem.setIconRes(R.drawable.add);
        bindWatchItem.setTitle(getString(R.string.please_bind_watch));
        bindWatchItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera permission is checked before the capture screen opens.
                requestCameraCapture();
            }
        });

        watchInfoItem = new SettingItem();
        watchInfoItem.setIconRes(R.drawable.setting_about);
        watchInfoItem.setTitle(getString(R.string.watch_info));
        watchInfoItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatch();
                // Tapping does nothing while no watch is current.
                if (watchInfo != null) {
                    Intent intent = new Intent(getActivity(), AboutWatchActivity.class);
                    startActivity(intent);
                }
            }
        });

        quickSwitchItem = new SettingItem();
        quickSwitchItem.setIconRes(R.drawable.setting_switch);
        quickSwitchItem.setTitle(getString(R.string.quick_switch));
        quickSwitchItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WatchQuickSwitchActivity.class);
                startActivity(intent);
            }
        });

        wifiItem = new SettingItem();
        wifiItem.setIconRes(R.drawable.setting_wifi);
        wifiItem.setTitle(getString(R.string.wifi_setting));
        wifiItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetWifiActivity.class);
                startActivity(intent);
            }
        });

        notificationItem = new SettingItem();
        notificationItem.setIconRes(R.drawable.setting_notification);
        notificationItem.setTitle(getString(R.string.message_notification));
        notificationItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MsgNotificationActivity.class);
                startActivity(intent);
            }
        });

        statisticsItem = new SettingItem();
        statisticsItem.setIconRes(R.drawable.setting_statistics);
        statisticsItem.setTitle(getString(R.string.usage_statistics));
        statisticsItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StatActivity.class);
                startActivity(intent);
            }
        });

        classTimeItem = new SettingItem();
        classTimeItem.setIconRes(R.drawable.setting_lesson_time);
        classTimeItem.setTitle(getString(R.string.class_time));
        classTimeItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ClassTimeActivity.class);
                startActivity(intent);
            }
        });
        watchSyncItem = new SettingItem();
        watchSyncItem.setIconRes(R.drawable.setting_watch_sync);
        watchSyncItem.setTitle(getString(R.string.watch_sync_picture));
        watchSyncItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent intent = new Intent(getActivity(), WatchSyncActivity.class);
                startActivity(intent);
             }
        });

        sceneModeItem = new SettingItem();
        sceneModeItem.setIconRes(R.drawable.setting_scene);
        sceneModeItem.setTitle(getString(R.string.scene_mode));
        sceneModeItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WatchAlertModeActivity.class);
                startActivity(intent);
            }
        });

        volumeItem = new SettingItem();
        volumeItem.setIconRes(R.drawable.setting_volume);
        volumeItem.setTitle(getString(R.string.watch_volume));
        volumeItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetVolumeActivity.class);
                startActivity(intent);
            }
        });

        powerTimerItem = new SettingItem();
        powerTimerItem.setIconRes(R.drawable.setting_timer);
        powerTimerItem.setTitle(getString(R.string.power_timer));
        powerTimerItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TimingSwitchActivity.class);
                startActivity(intent);
            }
        });

        forcePowerOffItem = new SettingItem();
        forcePowerOffItem.setIconRes(R.drawable.setting_power_off);
        forcePowerOffItem.setTitle(getString(R.string.force_watch_power_off));
        forcePowerOffItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shutdown request is sent only after the user confirms in this dialog; cancel
                // just closes it.
                new AlertDialogBuilder(getActivity())
                        .setTitle(R.string.hint)
                        .setMessage(R.string.confirm_remote_shut_down)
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
                                // The dialog is dismissed before the request starts, so the
                                // loading dialog shown by the request callback is not stacked
                                // under it.
                                requestRemoteShutdown();
                            }
                        })
                        .show();
            }
        });

        appSettingItem = new SettingItem();
        appSettingItem.setIconRes(R.drawable.setting_setting);
        appSettingItem.setTitle(getString(R.string.app_setting));
        appSettingItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AppSetActivity.class);
                startActivity(intent);
            }
        });

        helpItem = new SettingItem();
        helpItem.setIconRes(R.drawable.help);
        helpItem.setTitle(getString(R.string.help));
        helpItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        feedbackItem = new SettingItem();
        feedbackItem.setIconRes(R.drawable.feedback);
        feedbackItem.setTitle(getString(R.string.feedback));
        feedbackItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(intent);
            }
        });

        resetAlipayItem = new SettingItem();
        resetAlipayItem.setIconRes(R.drawable.reset_alipay_password);
        resetAlipayItem.setTitle(getString(R.string.reset_alipay_password));
        resetAlipayItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with shutdown, the reset request is sent only from the confirm button.
                new AlertDialogBuilder(getActivity())
                        .setTitle(R.string.hint)
                        .setMessage(R.string.reset_alipay_pwd_message)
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
                                resetAlipayPassword();
                            }
                        })
                        .show();

            }
        });

        // 未绑定手表时，只显示App设置和绑定手表
        items.clear();
        items.add(appSettingItem);
        items.add(bindWatchItem);

        // The adapter receives this same list object, so refreshItems can later change the rows
        // with only a notify call.
        adapter = new SettingAdapter(getActivity(), items);
    }

    private void refreshItems() {
        // The list is rebuilt from scratch on every call, so repeated calls give the same rows for
        // the same watch and product state.
        WatchInfo watch = AppManager.getInstance().getWatchManager().getCurrentWatch();
        items.clear();
        if (watch == null) {
            items.add(separatorItem);
            items.add(appSettingItem);
            items.add(separatorItem);
            items.add(bindWatchItem);
        } else {
            items.add(separatorItem);
            items.add(watchInfoItem);

            items.add(separatorItem);
            // When a product model is known, its flags decide each feature. When it is null, each
            // feature falls back to the function config's own check. Statistics is the exception:
            // it needs both the config check and the model's flag.
            ProductModel  productModel = ProductModelResolver.getCurrentProductModel();
            if (AppManager.getInstance().getFunctionConfig().isStatSupported(getActivity()) && productModel != null && productModel.isUsageStatistics()) {
                items.add(statisticsItem);
            }
            items.add(quickSwitchItem);
            if (productModel != null) {
                if (productModel.isWifiSetting()) {
                    items.add(wifiItem);
                }
            } else if (AppManager.getInstance().getFunctionConfig().isWifiSettingShown(getActivity())) {
                items.add(wifiItem);
            }
            // The notification row is listed for every bound watch, which is what lets the dot
            // methods find it.
            items.add(notificationItem);
            if (productModel != null) {
                if (productModel.isClassTime()) {
                    items.add(classTimeItem);
                }
            } else if (AppManager.getInstance().getFunctionConfig().isClassTimeShown(getActivity())) {
                items.add(classTimeItem);
            }
            // The reset row has no config fallback, so it is listed only when a model is known and
            // its flag is set.
            if(productModel != null && productModel.isAlipay()) {
                items.add(resetAlipayItem);
            }
            if (AppManager.getInstance().getFunctionConfig().isStatSupported(getActivity())) {
            }
            if (productModel != null) {
                if (productModel.isAlertMode()) {
                    items.add(sceneModeItem);
                }
            } else if (AppManager.getInstance().getFunctionConfig().isWatchAlertModeShown(getActivity())) {
                items.add(sceneModeItem);
            }

            if (productModel != null) {
                if (productModel.isWatchVolume()) {
                    items.add(volumeItem);
                }
            } else if (AppManager.getInstance().getFunctionConfig().isWatchVolumeShown(getActivity())) {
                items.add(volumeItem);
            }

            if (productModel != null) {
                // The power timer is hidden on models that have a robot, even when timed switching
                // is supported.
                if (productModel.isTimeSwitching() && !productModel.isHasRobot()) {
                    items.add(powerTimerItem);
                }
            } else if (AppManager.getInstance().getFunctionConfig().isTimingSwitchShown(getActivity())) {
                items.add(powerTimerItem);
            }

            // Remote shutdown is listed for every bound watch, whatever the model.
            items.add(forcePowerOffItem);

            items.add(separatorItem);
            items.add(helpItem);
            items.add(feedbackItem);

            items.add(separatorItem);
            items.add(appSettingItem);
            items.add(separatorItem);

        }
        // A full data-set change is used because a rebuild can add, remove and reorder rows in one
        // pass.
        adapter.notifyDataSetChanged();
    }

    private void requestCameraCapture() {
        // Before Android 6.0 (M), permissions are granted at install time, so the capture screen
        // opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivity(intent);
            } else {
                // This is true after an earlier denial that was not made permanent. The hint
                // dialog is then shown first, and the permission is asked for when the user taps
                // the button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.CAMERA)) {
                    new AlertDialogBuilder(getActivity())
                            .setTitle(R.string.hint)
                            .setMessage(R.string.tour_permission_hint)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).requestCameraPermission();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    ((MainActivity)getActivity()).requestCameraPermission();
                }
            }
        } else {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivity(intent);
        }
    }

    private void requestRemoteShutdown() {
        final ApiRequest r = new ApiRequest();
        // The same callback is checked against the request's state each time it runs. While the
        // state is Getting it shows the loading dialog; once finished it closes that dialog and
        // reports. Code 10000 counts as success, and any other code is passed to the failure
        // toast.
        r.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (r.state == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is stored so the finished branch can dismiss it.
                    loadingDialog = LoadingDialogs.showLoading(getActivity(), loadingDialog);
                } else if (r.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (r.resultCode == 10000) {
                        new AlertDialogBuilder(getActivity())
                                .setTitle(R.string.hint)
                                .setMessage(R.string.remote_shutdown_success)
                                .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.remote_shutdown_fail, r.resultCode);
                    }
                }
            }
        });
        // The callback is added before the request is handed to the watch status model, so it is
        // in place for every state the model reports.
        AppManager.getInstance().getWatchStatusModel().remoteShutdown(r);
    }

    /**
     * Sends the reset command by HTTP with the user's token as the "token" header and the current
     * watch id as a form field. The response body goes to the debug log, and the user is told the
     * outcome as the other actions do: a dialog on success, the failure toast otherwise.
     */
    private void resetAlipayPassword() {
        // A new client is made for each reset. The watch id and the token are read here on the
        // calling thread before the background thread starts.
        final OkHttpClient mOkHttpClient = new OkHttpClient();
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        FormBody formBody = new FormBody.Builder().add("text", "{\"cmd\":\"resetAlipayPwd\",\"desc\":\"reset_alipay_password\",\"platform\":\"android\"}")
                .add("watchid", watchId)
                .build();

        final Call call = mOkHttpClient.newCall(new Request.Builder()
                .addHeader("token", AppManager.getInstance().getUserModel().getUser().getToken())
                .url(OurHttpClient.redirect("https://api.example/watch/PushCommonText"))
                .post(formBody)
                .build());

        // OkHttp's execute blocks, and Android does not allow network calls on the main thread, so
        // the call runs on a separate thread.
        new Thread() {
            @Override
            public void run() {
                int resultCode;
                try {
                    String responseString = call.execute().body().string();
                    Log.d("SettingFragment", "requestResetAlipayPwd: responseString==" + responseString);
                    // Any body that contains the text 10000 anywhere counts as success. Other
                    // bodies, empty ones included, go to ResultParser for their code.
                    if (!TextUtils.isEmpty(responseString) && responseString.contains("10000")) {
                        resultCode = 10000;
                    } else {
                        resultCode = new ResultParser().parseResultCode(responseString);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network or I/O failure is reported with code 12 in the failure toast.
                    resultCode = 12;
                }
                // Copied to a final local so the posted Runnable can capture it.
                final int code = resultCode;
                // Dialogs and toasts must be shown on the main thread, so the result is posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showResetAlipayResult(code);
                    }
                });
            }

        }.start();
    }

    private void showResetAlipayResult(int resultCode) {
        // The fragment may have been detached while the request ran. With no activity there is
        // nowhere to show the result, so it is dropped.
        if (getActivity() == null) {
            return;
        }
        if (resultCode == 10000) {
            new AlertDialogBuilder(getActivity())
                    .setTitle(R.string.hint)
                    .setMessage(R.string.start_reset_alipay_success)
                    .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // The code goes into the toast, for example 12 after a network failure.
            ToastUtils.showToast(getActivity(), R.string.start_reset_alipay_fail, resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows and adapter are built before any view exists, so onCreateView can attach the
        // adapter at once.
        buildItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_setting_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_setting);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // The divider decoration is added each time the view is created, which happens once per
        // view since the RecyclerView is newly inflated.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, false));

        // A change to the current watch and a change to the watch list both rebuild the rows.
        Subscription infoSubscription = AppManager.getInstance().getWatchManager().getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshItems();
            }
        });
        // Every subscription is filed under this fragment's toString() key, so onDestroyView can
        // remove them all together.
        SubscriptionManager.add(toString(), infoSubscription);

        Subscription bindSubscription = AppManager.getInstance().getWatchManager().getWatchListSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshItems();
            }
        });
        SubscriptionManager.add(toString(), bindSubscription);

        Subscription requestSubscription = AppManager.getInstance().getWatchDataStore().unreadChangeSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer num) {
                // Any unread change shows the dot at once; the exact badge number is set by
                // updateNotificationDot.
                showNotificationDot();
            }
        });
        SubscriptionManager.add(toString(), requestSubscription);

        // Loaded messages and bind requests recount the dot and the badge.
        Action1<Integer> recount = new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                updateNotificationDot();
            }
        };
        // One action object serves both streams, so message changes and bind-list changes recount
        // in the same way.
        SubscriptionManager.add(toString(), AppManager.getInstance().getBindRequestModel().msgListChanged.subscribe(recount));
        SubscriptionManager.add(toString(), AppManager.getInstance().getBindRequestModel().bindListChanged.subscribe(recount));

        // Called once here so the list matches the current watch even before any subject emits.
        refreshItems();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the subscriptions here stops later events from rebuilding rows or touching
        // MainActivity after the view is gone.
        SubscriptionManager.removeAll(toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming refreshes both the rows and the dot, picking up changes made while another
        // screen was in front.
        refreshItems();
        updateNotificationDot();
    }
}
