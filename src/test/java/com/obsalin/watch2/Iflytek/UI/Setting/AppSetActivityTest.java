/*
 * Drives the account settings screen under Robolectric against a stub server that each test
 * starts, logs into and stops, so every test begins from a fresh logged-in session. Each test
 * clicks the screen's buttons, then runs the main looper through idleUntil until the model, a
 * toast or the activity shows the reply. It then checks what the server kept, by logging in again
 * or by the screen the activity started.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.User.UserModel;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppSetActivityTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Runs up to 1000 passes of queued main-looper work with a 5 ms sleep between them, about five
     * seconds of waiting plus the work itself, and stops as soon as the condition holds; the last
     * call asserts it, so a timeout fails the test instead of passing silently.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(condition.call());
    }

    private static Callable<Boolean> toastShown(final String text) {
        // String.valueOf turns a missing toast into the text "null", so before any toast appears
        // the check returns false instead of throwing.
        return () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text);
    }

    @Test
    public void editsNameAndChangesPassword() throws Exception {
        // The model is taken before the screen opens, and the lambdas below read the user from it,
        // so they see the object the screen's save updates.
        final UserModel userModel = AppManager.getInstance().getUserModel();
        AppSetActivity activity = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_account_name)).setText("小明妈妈");
        activity.findViewById(R.id.btn_account_save_name).performClick();
        idleUntil(() -> "小明妈妈".equals(userModel.getUser().getName()));

        EditText oldPwd = (EditText) activity.findViewById(R.id.et_account_old_pwd);
        EditText newPwd = (EditText) activity.findViewById(R.id.et_account_new_pwd);
        oldPwd.setText("Wrong2024");
        newPwd.setText("Parent2025");
        activity.findViewById(R.id.btn_account_change_pwd).performClick();
        idleUntil(toastShown(activity.getString(R.string.modify_pwd_error_old_pwd_wrong)));
        // Both fields are filled again so the second attempt does not depend on what the screen
        // left in them after the rejected one.
        oldPwd.setText(TestBackend.PASSWORD);
        newPwd.setText("Parent2025");
        activity.findViewById(R.id.btn_account_change_pwd).performClick();
        idleUntil(toastShown(activity.getString(R.string.account_change_pwd_success)));

        // the server keeps both: a new login with the new password reads the new name
        ApiRequest login = new ApiRequest();
        userModel.login(login, TestBackend.PHONE, "Parent2025", "", "feidian");
        assertEquals(10000, TestBackend.await(login).resultCode);
        assertEquals("小明妈妈", userModel.getUser().getName());
    }

    @Test
    public void logoutReturnsToLoginScreen() throws Exception {
        final AppSetActivity activity = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        activity.findViewById(R.id.btn_account_logout).performClick();
        idleUntil(activity::isFinishing);
        assertEquals("", AppManager.getInstance().getUserModel().getUser().getToken());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
