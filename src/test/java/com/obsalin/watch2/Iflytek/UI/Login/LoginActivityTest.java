/*
 * Runs the login screen against the test backend: a wrong password, an empty password, and a good
 * login followed by a fresh start. AppStart.launch, typeLogin and awaitMain drive the screens.
 * Results are read from views, from the password field's error and from the intents the shadow
 * records.
 */
package com.obsalin.watch2.Iflytek.UI.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.AppStartTestBase;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppStartTestBase {

    @Test
    public void aWrongPasswordStaysOnLoginWithItsMessage() {
        LoginActivity login = AppStart.launch();
        AppStart.typeLogin(login, TestBackend.PHONE, "Wrong2024");

        // A null from awaitMain means no main screen came up; the login screen must stay open and
        // show login_error_password.
        assertNull(AppStart.awaitMain(login));
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.login_error_password),
                ((TextView) login.findViewById(R.id.tv_login_message)).getText().toString());
    }

    @Test
    public void anEmptyPasswordIsRefusedWithAHint() {
        LoginActivity login = AppStart.launch();
        AppStart.typeLogin(login, TestBackend.PHONE, "");

        EditText password = (EditText) login.findViewById(R.id.et_login_password);
        // String.valueOf turns the CharSequence error into text; when no error is set it gives
        // "null", and the assertion fails.
        assertEquals(login.getString(R.string.start_login_password_empty), String.valueOf(password.getError()));
        // Idling first lets any queued work run, so a null next intent shows that the empty
        // password started nothing.
        AppStart.idle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aLoginShowsMainActivityWithTheSeedsWatch() {
        MainActivity main = AppStart.startLoggedIn();

        assertEquals("865000000000001", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        assertEquals("Xiaoming", ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());

        // The stored account skips the login at the next start.
        Intent next = shadowOf(AppStart.launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
