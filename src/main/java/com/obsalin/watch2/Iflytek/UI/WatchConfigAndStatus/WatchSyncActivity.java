/*
 * A settings screen with one radio choice of the watch's photo sync mode, which it sends through
 * the base's bindChoices and redraws through its showConfig.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;

/**
 * Whether the watch's photos are synced: never, or only over WiFi.
 */
public class WatchSyncActivity extends WatchSetBaseActivity {
    /**
     * Matched by index with MODES: the first button sends the first mode.
     */
    private static final int[] MODE_IDS = {
            R.id.rb_watchset_sync_no_sync,
            R.id.rb_watchset_sync_only_wifi,
    };
    private static final int[] MODES = {
            WatchConfigInfo.PIC_SYNC_MODE_NO_SYNC,
            WatchConfigInfo.PIC_SYNC_MODE_ONLY_WIFI,
    };

    private RadioGroup modeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchset_sync_activity);
        setToolbarTitle(R.string.watch_sync_picture);
        modeGroup = (RadioGroup) findViewById(R.id.rg_watchset_sync_mode);
        bindChoices(MODE_IDS, MODES, new ChoiceSender() {
            @Override
            public void send(ApiRequest request, int value) {
                // The watch id is read at tap time, so the setting goes to whichever watch is
                // current then.
                String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
                model().setPicSyncMode(request, watchId, value);
            }
        });
        // Called after modeGroup is found, since loadConfig calls showConfig at once.
        loadConfig();
    }

    @Override
    protected void showConfig(WatchConfigInfo watchConfig) {
        // A stored mode that is in neither list leaves both buttons unchecked.
        showChoice(modeGroup, MODE_IDS, MODES, watchConfig.getPicSyncMode());
    }
}
