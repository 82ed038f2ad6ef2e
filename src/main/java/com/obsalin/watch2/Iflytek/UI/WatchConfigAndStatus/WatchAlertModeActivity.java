/*
 * Lets one radio choice set the watch's alert mode. MODE_IDS and MODES are parallel arrays: the
 * button at index i stands for the mode at index i. Both bindChoices and showChoice receive the
 * same pair, so a new mode must be added to both arrays at the same index. The ChoiceSender sends
 * the picked value through setAlertMode.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;

/**
 * How the watch alerts: mute, vibrate, ring, or both.
 */
public class WatchAlertModeActivity extends WatchSetBaseActivity {
    /**
     * The order must match MODES index for index.
     */
    private static final int[] MODE_IDS = {
            R.id.rb_watchset_alert_mute,
            R.id.rb_watchset_alert_shake,
            R.id.rb_watchset_alert_ring,
            R.id.rb_watchset_alert_ring_and_shake,
    };
    private static final int[] MODES = {
            WatchConfigInfo.ALERT_MODE_MUTE,
            WatchConfigInfo.ALERT_MODE_SHAKE,
            WatchConfigInfo.ALERT_MODE_RING,
            WatchConfigInfo.ALERT_MODE_RING_AND_SHAKE,
    };

    private RadioGroup modeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchset_alert_mode_activity);
        setToolbarTitle(R.string.scene_mode);
        modeGroup = (RadioGroup) findViewById(R.id.rg_watchset_alert_mode);
        bindChoices(MODE_IDS, MODES, new ChoiceSender() {
            @Override
            public void send(ApiRequest request, int value) {
                // The value is the MODES entry paired with the chosen button.
                model().setAlertMode(request, value);
            }
        });
        loadConfig();
    }

    @Override
    protected void showConfig(WatchConfigInfo watchConfig) {
        // The stored mode is matched against MODES to select its button.
        showChoice(modeGroup, MODE_IDS, MODES, watchConfig.getAlertMode());
    }
}
