/*
 * Shows and sends the times the watch powers itself on and off. showConfig fills two switches and
 * two time fields from the config's TimingSwitchInfo. The save button parses both times and sends
 * a new TimingSwitchInfo built from the form, so the on and off settings always go out together.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;

/**
 * The times of day the watch switches itself on and off, each with its own on/off switch.
 */
public class TimingSwitchActivity extends WatchSetBaseActivity {
    private Switch onSwitch;
    private EditText onTimeText;
    private Switch offSwitch;
    private EditText offTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchset_timing_switch_activity);
        setToolbarTitle(R.string.power_timer);
        onSwitch = (Switch) findViewById(R.id.sw_watchset_timing_on);
        onTimeText = (EditText) findViewById(R.id.et_watchset_timing_on_time);
        offSwitch = (Switch) findViewById(R.id.sw_watchset_timing_off);
        offTimeText = (EditText) findViewById(R.id.et_watchset_timing_off_time);
        loadConfig();
    }

    @Override
    protected void showConfig(WatchConfigInfo watchConfig) {
        TimingSwitchInfo timingSwitch = watchConfig.getTimingSwitchInfo();
        onSwitch.setChecked(timingSwitch.isOnEnable());
        // Times are shown with formatDayTime, and saving reads them back with parseDayTime.
        onTimeText.setText(formatDayTime(timingSwitch.getOnTime()));
        offSwitch.setChecked(timingSwitch.isOffEnable());
        offTimeText.setText(formatDayTime(timingSwitch.getOffTime()));
    }

    public void onClickSaveTimingSwitch(View v) {
        // Both fields are parsed before anything is sent. A negative result from either rejects
        // the whole save, so a bad off time also keeps the on time from going out.
        long onTime = parseDayTime(onTimeText.getText().toString());
        long offTime = parseDayTime(offTimeText.getText().toString());
        if (onTime < 0 || offTime < 0) {
            Toast.makeText(this, R.string.watchset_time_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // A fresh object built from the form alone; nothing else from the stored timing info is
        // carried over.
        TimingSwitchInfo timingSwitch = new TimingSwitchInfo();
        timingSwitch.setOnEnable(onSwitch.isChecked());
        timingSwitch.setOnTime(onTime);
        timingSwitch.setOffEnable(offSwitch.isChecked());
        timingSwitch.setOffTime(offTime);
        // Sent with only a failure string and no success listener.
        model().setTimingSwitch(newRequest(R.string.set_fail, null), timingSwitch);
    }
}
