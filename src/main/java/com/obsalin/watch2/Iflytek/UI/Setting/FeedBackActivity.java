package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * Feedback. The app holds no feedback call, so the screen shows its title only.
 */
public class FeedBackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.feedback);
    }
}
