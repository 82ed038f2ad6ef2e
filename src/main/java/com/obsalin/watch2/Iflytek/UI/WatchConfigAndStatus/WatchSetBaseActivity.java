/*
 * Shared base for the watch-setting screens. A subclass overrides showConfig, calls bindChoices
 * for its buttons and then calls loadConfig. loadConfig subscribes to the model's config subject
 * and asks the server for the config. Each signal redraws from the model's stored config, so the
 * server reply and every accepted setting reach the screen the same way. Requests made through
 * newRequest share one loading dialog and report failures by toast, onDestroy drops the
 * subscriptions and the dialog, and the two static helpers convert HH:mm text to and from seconds
 * of the day.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.view.View;
import android.widget.RadioGroup;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.Locale;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The watch's settings screens. Each shows the stored config of the current watch, asks the
 * server for it once on open, and shows it again whenever the model signals a change, which it
 * does after every accepted setting. A change is only shown once the server has accepted it.
 */
public class WatchSetBaseActivity extends BaseActivity {
    /**
     * 86400; formatDayTime folds any seconds value into a single day with it.
     */
    private static final int DAY_SECONDS = 24 * 60 * 60;

    /**
     * One dialog is shared by every request of the screen: each Getting state passes the current
     * one to showLoading and keeps what it returns, and onDestroy dismisses it.
     */
    protected LoadingDialog loadingDialog;

    /**
     * What a screen does with a request that the server accepted.
     */
    protected interface SuccessListener {
        void onSuccess(ApiRequest request);
    }

    /**
     * Puts the config's values on the screen; the screens that show the config override it.
     */
    protected void showConfig(WatchConfigInfo watchConfig) {
    }

    /**
     * Read afresh from the AppManager singleton on each call rather than kept in a field.
     */
    protected WatchConfigManager model() {
        return AppManager.getInstance().getWatchStatusModel();
    }

    /**
     * Shows the config held, then keeps the screen in step with it and asks the server for the
     * current one.
     */
    protected void loadConfig() {
        // Subscribing comes before the request below, so the signal fired once getConfigs is
        // accepted finds the screen already listening. The Integer sent is ignored; the screen
        // always redraws from the model's stored config.
        Subscription subscription = model().getWatchConfigSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showConfig(model().getWatchConfig());
            }
        });
        // Kept under the screen's toString key; onDestroy removes everything under the same key,
        // so showConfig stops being called once the screen is gone.
        SubscriptionManager.add(toString(), subscription);

        // Draws what is stored at once, before the server answers.
        showConfig(model().getWatchConfig());
        // No success listener: the answer reaches the screen through the subject, so only a
        // failure is handled here, with a toast.
        model().getConfigs(newRequest(R.string.watchset_get_config_fail, null));
    }

    /**
     * A request that shows the loading dialog while it runs. When it ends, onSuccess (if any)
     * runs on 10000; any other code is told with its message.
     */
    protected ApiRequest newRequest(final int failResId, final SuccessListener onSuccess) {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // onComplete runs on each state change: Getting raises the dialog, and a finished
                // state dismisses it and reports the result.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(WatchSetBaseActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        if (onSuccess != null) {
                            onSuccess.onSuccess(request);
                        }
                    } else {
                        // The toast gets the screen's own failure message together with the
                        // returned code.
                        ToastUtils.showToast(WatchSetBaseActivity.this, failResId, request.resultCode);
                    }
                }
            }
        });
        return request;
    }

    /**
     * What a screen of choices sends for the one tapped.
     */
    protected interface ChoiceSender {
        void send(ApiRequest request, int value);
    }

    /**
     * Each button sends its value. The screen keeps the stored choice until the server accepts
     * the change.
     */
    protected void bindChoices(int[] buttonIds, int[] values, final ChoiceSender sender) {
        // buttonIds and values are matched by index: button i sends values[i], so values must be
        // at least as long as buttonIds.
        for (int i = 0; i < buttonIds.length; i++) {
            final int value = values[i];
            findViewById(buttonIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tapped radio button checks itself; redrawing from the stored config at
                    // once moves the check back to the stored choice, and the new one appears only
                    // when an accepted change fires the subject.
                    showConfig(model().getWatchConfig());
                    sender.send(newRequest(R.string.set_fail, null), value);
                }
            });
        }
    }

    /**
     * Checks the button of the value; none for a value that has no button.
     */
    protected static void showChoice(RadioGroup group, int[] buttonIds, int[] values, int value) {
        // Cleared first, so a value with no matching entry leaves no button checked; with
        // duplicate values the last match stays checked.
        group.clearCheck();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                group.check(buttonIds[i]);
            }
        }
    }

    /**
     * A time of day in seconds, as the watch keeps it, shown as HH:mm.
     */
    protected static String formatDayTime(long seconds) {
        // Example: 30600 gives 08:30 (30600 / 3600 = 8 hours, with 1800 seconds left / 60 = 30
        // minutes); 90000 folds to 3600 and gives 01:00.
        long inDay = seconds % DAY_SECONDS;
        return String.format(Locale.US, "%02d:%02d", inDay / 3600, inDay % 3600 / 60);
    }

    /**
     * The reverse of formatDayTime; -1 when the text is no HH:mm time.
     */
    protected static long parseDayTime(String text) {
        String[] parts = text.trim().split(":");
        // Exactly two groups of one or two digits: "7:5" passes, while "7:05:00" and "7h05" give
        // -1.
        if (parts.length != 2 || !parts[0].matches("\\d{1,2}") || !parts[1].matches("\\d{1,2}")) {
            return -1;
        }
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        // Example: "7:5" gives 7 * 3600 + 5 * 60 = 25500; "24:00" gives -1.
        if (hour > 23 || minute > 59) {
            return -1;
        }
        return hour * 3600L + minute * 60L;
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops further showConfig calls on views that are
        // being torn down.
        SubscriptionManager.removeAll(toString());
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }
}
