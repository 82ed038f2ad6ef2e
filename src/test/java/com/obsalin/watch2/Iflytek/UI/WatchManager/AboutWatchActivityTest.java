/*
 * Robolectric tests that drive the watch profile screen against a stub server, then confirm each
 * change by reloading the watch list from that server. Before each test, setUp starts the server
 * and logs in, so the model's current watch comes from the server's data; tearDown stops that
 * server afterwards. Background requests finish off the main thread, so each test calls idleUntil
 * to run queued main-looper work until the screen or model shows the expected state. Each test
 * then calls fetchWatchList and TestBackend.await on a fresh ApiRequest, so it reads what the
 * server stored rather than what the screen holds.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchListModel;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AboutWatchActivityTest {

    /**
     * Kept so that tearDown stops the same server instance that setUp started.
     */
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
     * Polls up to 1000 times. Each pass runs the main looper's queued tasks, then sleeps 5 ms, so
     * the sleeps alone give about 5 seconds. The final assertTrue fails the test if the condition
     * still does not hold. Exceptions thrown by the condition are passed on to the test.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            // Idling lets main-thread callbacks run, such as the ones that post server answers to
            // the views.
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(condition.call());
    }

    @Test
    public void editedProfileIsReadBack() throws Exception {
        final WatchListModel model = AppManager.getInstance().getWatchManager();
        final String watchId = model.getCurrentWatchId();
        // setup() takes the activity through its start lifecycle, which begins loading the
        // profile.
        AboutWatchActivity activity = Robolectric.buildActivity(AboutWatchActivity.class).setup().get();
        final TextView admin = (TextView) activity.findViewById(R.id.tv_about_watch_admin);
        final LinearLayout members = (LinearLayout) activity.findViewById(R.id.ll_about_watch_members);
        // Waits for the admin phone and exactly one member row to appear, so the edits below are
        // made only after the loaded data has reached the screen.
        idleUntil(() -> admin.getText().toString().contains("13800138000") && members.getChildCount() == 1);

        ((EditText) activity.findViewById(R.id.et_about_watch_name)).setText("小明明");
        ((RadioButton) activity.findViewById(R.id.rb_about_watch_woman)).setChecked(true);
        ((EditText) activity.findViewById(R.id.et_about_watch_height)).setText("131");
        ((EditText) activity.findViewById(R.id.et_about_watch_second_phone)).setText("13700000009");
        // The save runs in the background, so the model is not yet updated when performClick
        // returns.
        activity.findViewById(R.id.btn_about_watch_save).performClick();
        // The save counts as finished once the model's current watch has the new name.
        idleUntil(() -> "小明明".equals(model.getCurrentWatch().getName()));

        // read back from the server into a fresh list
        model.updateWatchList(new ArrayList<WatchInfo>());
        ApiRequest request = new ApiRequest();
        model.fetchWatchList(request);
        TestBackend.await(request);
        // Looks the watch up by the id captured before the edit, because the list was just
        // replaced.
        WatchInfo saved = model.getWatchById(watchId);
        assertEquals("小明明", saved.getName());
        assertEquals(Sex.Woman, saved.getSex());
        assertEquals("131", saved.getHeight());
        // This test never types a short phone number, so this checks that saving keeps the field
        // the form left unchanged.
        assertEquals("601", saved.getShortPhoneNum());
        assertEquals("13700000009", saved.getSecondPhoneNum());
    }

    @Test
    public void unbindingRemovesTheWatch() throws Exception {
        final WatchListModel model = AppManager.getInstance().getWatchManager();
        final String watchId = model.getCurrentWatchId();
        final AboutWatchActivity activity = Robolectric.buildActivity(AboutWatchActivity.class).setup().get();
        // Unbinding asks for confirmation first; the next line presses the dialog's positive
        // button.
        activity.findViewById(R.id.btn_about_watch_unbind).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes itself once the unbind has gone through.
        idleUntil(activity::isFinishing);
        // The local model has already dropped the watch. The fetch below checks that the server no
        // longer returns it either.
        assertNull(model.getWatchById(watchId));

        ApiRequest request = new ApiRequest();
        model.fetchWatchList(request);
        TestBackend.await(request);
        assertNull(model.getWatchById(watchId));
    }
}
