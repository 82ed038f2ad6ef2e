/*
 * Shows the watch's quick switches as an array of Switch views indexed by QUICK_SWITCH_* type,
 * plus a data limit field. Every switch click sends its own type with on or off through setSwitch.
 * setSwitch first repaints all switches from the stored config, so the screen reverts until the
 * server accepts the change. The data limit switch also carries the typed limit. Switches hidden
 * by the feature config are only set GONE; they keep their listeners and are still set by
 * showConfig.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.config.WatchConfigManager;

/**
 * The watch's on/off switches and its data limit. The switches that the feature config hides
 * stay hidden.
 */
public class WatchQuickSwitchActivity extends WatchSetBaseActivity {
    /**
     * One switch for each QUICK_SWITCH_* type, at the index of its type.
     */
    private static final int[] SWITCH_IDS = {
            R.id.sw_watchset_strange_call,
            R.id.sw_watchset_no_disturb,
            R.id.sw_watchset_reserve_power,
            R.id.sw_watchset_call_position,
            R.id.sw_watchset_disallow_shutdown,
            R.id.sw_watchset_auto_answer,
            R.id.sw_watchset_power_save,
            R.id.sw_watchset_auto_delete_schedule,
            R.id.sw_watchset_accurate_walk,
            R.id.sw_watchset_volte,
            R.id.sw_watchset_data_limit,
    };

    /**
     * Filled in onCreate at the same indexes as SWITCH_IDS, so a switch's index is also its type.
     */
    private Switch[] switches = new Switch[SWITCH_IDS.length];
    private EditText dataLimitText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchset_quick_switch_activity);
        setToolbarTitle(R.string.quick_switch);
        dataLimitText = (EditText) findViewById(R.id.et_watchset_data_limit);

        for (int i = 0; i < SWITCH_IDS.length; i++) {
            // Copied to a final local so that each listener keeps its own index.
            final int type = i;
            switches[i] = (Switch) findViewById(SWITCH_IDS[i]);
            switches[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the data limit switch sends data; every other switch sends null.
                    String data = null;
                    if (type == WatchConfigInfo.QUICK_SWITCH_DATA_LIMIT_MODE) {
                        data = dataLimitText.getText().toString().trim();
                        // A field that is empty or only spaces gives null, so the switch goes
                        // without a limit.
                        if (TextUtils.isEmpty(data)) {
                            data = null;
                        }
                    }
                    // The switch is read after the click has toggled it, so its new state is what
                    // gets sent.
                    setSwitch(type, switches[type].isChecked() ? WatchConfigInfo.STATUS_ON : WatchConfigInfo.STATUS_OFF, data);
                }
            });
        }

        // Each hidden switch is only made invisible; the stored value still sets it in showConfig.
        WatchConfigManager functionConfig = AppManager.getInstance().getFunctionConfig();
        if (!functionConfig.isNoDisturbShown(this)) {
            switches[WatchConfigInfo.QUICK_SWITCH_NO_DISTURB].setVisibility(View.GONE);
        }
        if (!functionConfig.isReservePowerShown(this)) {
            switches[WatchConfigInfo.QUICK_SWITCH_RESERVE_POWER].setVisibility(View.GONE);
        }
        if (!functionConfig.isVolteShown(this)) {
            switches[WatchConfigInfo.QUICK_SWITCH_VOLTE_MODE].setVisibility(View.GONE);
        }
        if (!functionConfig.isDataLimitShown(this)) {
            switches[WatchConfigInfo.QUICK_SWITCH_DATA_LIMIT_MODE].setVisibility(View.GONE);
            // Hiding the data limit switch also hides its input row.
            findViewById(R.id.ll_watchset_data_limit).setVisibility(View.GONE);
        }

        loadConfig();
    }

    @Override
    protected void showConfig(WatchConfigInfo watchConfig) {
        // getSwitches lists every switch in QUICK_SWITCH_* order.
        String[] values = watchConfig.getSwitches().split(",");
        // Needs one value per switch: with 11 switches, values[0] to values[10] are read.
        for (int i = 0; i < switches.length; i++) {
            // Compared as text against STATUS_ON, so any other value, including an empty one,
            // shows as off.
            switches[i].setChecked(String.valueOf(WatchConfigInfo.STATUS_ON).equals(values[i]));
        }
        // The field shows the stored limit, replacing anything typed.
        dataLimitText.setText(String.valueOf(watchConfig.getDataLimitNumber()));
    }

    /**
     * Sends the limit with the data limit switch as it is stored.
     */
    public void onClickSaveDataLimit(View v) {
        String data = dataLimitText.getText().toString().trim();
        // An empty or blank field sends nothing.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // The mode is taken from the stored config rather than the switch, so only the limit
        // changes.
        setSwitch(WatchConfigInfo.QUICK_SWITCH_DATA_LIMIT_MODE, model().getWatchConfig().getDataLimitMode(), data);
    }

    /**
     * The single path for every send: repaint from the stored values, then send with set_fail and
     * no success listener.
     */
    private void setSwitch(int type, int value, String data) {
        // The screen keeps the stored values until the server accepts the change.
        showConfig(model().getWatchConfig());
        model().setSwitch(newRequest(R.string.set_fail, null), value, type, data);
    }
}
