/*
 * Tests SingleListen.confirm on a bare BaseActivity against the stub backend. Confirming the
 * dialog should send the account's phone to the current watch as its monitor_call value. On a
 * watch where the account lacks the right, the server refuses, the no_monitor_auth toast appears,
 * and nothing is stored. Results are read straight from the stub server's watch state.
 */
package com.obsalin.watch2.Iflytek.UI.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SingleListenTest {

    private StubServer server;
    private BaseActivity activity;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * The condition is checked before each idle, and a final assertTrue reports a condition that
     * never became true.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(condition.call());
    }

    private void confirmSingleListen() {
        // The positive button is clicked on the latest dialog, so confirm must show its dialog
        // synchronously.
        SingleListen.confirm(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sendsTheAccountPhoneToTheWatch() throws Exception {
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        confirmSingleListen();
        // The request is asynchronous, so the test polls the server's stored state for the watch
        // rather than reading it once.
        idleUntil(() -> TestBackend.PHONE.equals(server.getWatchState(watchId).getString("monitor_call")));
    }

    @Test
    public void userWithoutTheRightIsShown33001() throws Exception {
        // on the second watch the account is not the admin
        AppManager.getInstance().getWatchManager().setCurrentWatchId("865000000000002");
        confirmSingleListen();
        final String refused = activity.getString(R.string.no_monitor_auth);
        // contains is used because the toast may carry more than the string resource's text.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(refused));
        // A null monitor_call shows that the refused request stored nothing.
        assertEquals(null, server.getWatchState("865000000000002").getString("monitor_call"));
    }
}
