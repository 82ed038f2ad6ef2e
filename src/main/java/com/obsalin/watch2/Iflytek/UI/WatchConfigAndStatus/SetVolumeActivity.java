/*
 * Maps the watch volume range 1 to 10 onto a SeekBar running 0 to 9 by subtracting MIN_VOLUME. The
 * label follows the slider as it moves. showConfig clamps the stored volume into range before
 * placing the slider, and it runs both for the loaded config and just before each send.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;

/**
 * The watch's volume, from 1 (the model's default) to MAX_VOLUME; it is sent when the slider is
 * let go.
 */
public class SetVolumeActivity extends WatchSetBaseActivity {
    private static final int MIN_VOLUME = 1;
    private static final int MAX_VOLUME = 10;

    private SeekBar volumeBar;
    private TextView volumeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchset_volume_activity);
        setToolbarTitle(R.string.watch_volume);
        volumeText = (TextView) findViewById(R.id.tv_watchset_volume);
        volumeBar = (SeekBar) findViewById(R.id.sb_watchset_volume);
        // A maximum of 9 means progress 0 is volume 1 and progress 9 is volume 10.
        volumeBar.setMax(MAX_VOLUME - MIN_VOLUME);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and also for setProgress in showConfig, so the label always
                // matches the slider.
                volumeText.setText(getString(R.string.watchset_volume_value, progress + MIN_VOLUME));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, progress 4 is sent as volume 5.
                int volume = seekBar.getProgress() + MIN_VOLUME;
                // The screen keeps the stored volume until the server accepts the change.
                showConfig(model().getWatchConfig());
                model().setVolume(newRequest(R.string.set_fail, null), volume);
            }
        });
        loadConfig();
    }

    @Override
    protected void showConfig(WatchConfigInfo watchConfig) {
        // Clamping means a stored 0 shows as 1 and a stored 15 shows as 10, which keeps progress
        // within 0 to 9.
        int volume = Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, watchConfig.getVolume()));
        volumeBar.setProgress(volume - MIN_VOLUME);
        volumeText.setText(getString(R.string.watchset_volume_value, volume));
    }
}
