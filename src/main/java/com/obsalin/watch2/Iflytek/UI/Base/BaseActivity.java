/*
 * Lets every screen set its action bar title from either a string resource id or plain text, both
 * passed straight to setTitle.
 */
package com.obsalin.watch2.Iflytek.UI.Base;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's screens: the title shows in the action bar.
 */
public class BaseActivity extends AppCompatActivity {

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }
}
