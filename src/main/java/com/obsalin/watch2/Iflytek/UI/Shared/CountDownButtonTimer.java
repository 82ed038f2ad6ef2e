/*
 * Disables a button for sixty seconds, showing the whole seconds left as its text each second,
 * then re-enables it and restores its label from a string resource.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.os.CountDownTimer;
import android.widget.Button;

import com.hbxwatchfeidian.cn.R;

public class CountDownButtonTimer extends CountDownTimer {
    private Button button;

    public CountDownButtonTimer(Button button) {
        super(60 * 1000, 1000);

        this.button = button;
    }

    public void beginCountdown(){
        button.setClickable(false);
        button.setEnabled(false);
        button.setFocusable(false);
        this.start();
    }

    @Override
    public void onFinish() {
        button.setClickable(true);
        button.setEnabled(true);
        button.setFocusable(true);
        button.setText(R.string.smscode);
    }

    @Override
    public void onTick(long remain) {
        // Integer division truncates, so 59,400 ms remaining shows as 59.
        button.setText(String.valueOf(remain / 1000));
    }
}
