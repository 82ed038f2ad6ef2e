/*
 * Robolectric tests of binding a watch by its bind code, run against a stub server. In the first
 * test, a typed code for an unbound watch is checked and then confirmed, and the watch is bound to
 * the account. In the second, a code passed through the EXTRA_BIND_CODE extra belongs to a watch
 * that already has an admin, and confirming sends a bind request instead of binding. setUp does
 * not log in, so each test logs in itself, the second one as a different account. Outcomes are
 * read through the models after a fresh load from the server, with each load awaited through
 * TestBackend.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchListModel;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Runs main-looper tasks and sleeps 5 ms, up to 1000 times, until the condition holds. The
     * closing assertTrue fails the test if it never does.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(condition.call());
    }

    @Test
    public void typedCodeBindsWatchThatShowsInList() throws Exception {
        TestBackend.login();
        final CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // With the code field still empty, the check shows a toast and goes no further.
        activity.findViewById(R.id.btn_bind_check).performClick();
        assertEquals(activity.getString(R.string.bind_code_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_bind_code)).setText("BIND0003");
        // The check runs in the background; the info panel shows once the server has answered.
        activity.findViewById(R.id.btn_bind_check).performClick();
        final View bindInfo = activity.findViewById(R.id.ll_bind_info);
        idleUntil(() -> bindInfo.getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.et_bind_watch_phone)).setText("13700000003");
        ((EditText) activity.findViewById(R.id.et_bind_nickname)).setText("小刚");
        ((EditText) activity.findViewById(R.id.et_bind_relation)).setText("妈妈");
        // Confirming sends the watch phone, nickname and relation entered above.
        activity.findViewById(R.id.btn_bind_confirm).performClick();
        // The activity finishes once the bind has succeeded.
        idleUntil(activity::isFinishing);

        WatchListModel model = AppManager.getInstance().getWatchManager();
        // The newly bound watch becomes current right after the bind, before any refetch.
        assertEquals("865000000000003", model.getCurrentWatchId());
        ApiRequest request = new ApiRequest();
        model.fetchWatchList(request);
        TestBackend.await(request);
        // Read from the freshly fetched list, so the phone number and relation are the values the
        // server stored.
        WatchInfo bound = model.getWatchById("865000000000003");
        assertEquals("13700000003", bound.getWatchPhoneNum());
        assertEquals("妈妈", bound.getRelation());
    }

    @Test
    public void codeOfWatchBoundElsewhereReportsAdmin() throws Exception {
        ApiRequest login = new ApiRequest();
        // Logs in as an account other than the one TestBackend.login uses. The watch whose code is
        // scanned below is bound to another admin, not to this account.
        AppManager.getInstance().getUserModel().login(login, "13900139000", "Grandpa2024", "", "feidian");
        // await returns the request once it has finished, so its resultCode can be checked inline.
        assertEquals(10000, TestBackend.await(login).resultCode);

        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra(CaptureActivity.EXTRA_BIND_CODE, "BIND0001");
        // Passing the code in the launch intent makes the activity check it at start, without a
        // click on the check button.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, scanned).setup().get();
        final TextView state = (TextView) activity.findViewById(R.id.tv_bind_state);
        // A state text that shows the admin's phone number marks a watch that is already bound
        // elsewhere.
        idleUntil(() -> state.getText().toString().contains("13800138000"));
        // In this case the watch phone field is hidden, so only the relation is entered.
        assertEquals(View.GONE, activity.findViewById(R.id.et_bind_watch_phone).getVisibility());

        ((EditText) activity.findViewById(R.id.et_bind_relation)).setText("爷爷");
        activity.findViewById(R.id.btn_bind_confirm).performClick();
        final String sent = activity.getString(R.string.bind_watch_error_send_request_success);
        // Success here means the request was sent; the state text changes to that string.
        idleUntil(() -> state.getText().toString().equals(sent));

        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getBindRequestModel().loadBindRequests(request);
        TestBackend.await(request);
        // Keeps the last request whose relation matches. If none matches, waiting stays null and
        // the next assertion throws.
        BindRequestInfo waiting = null;
        for (BindRequestInfo info : AppManager.getInstance().getBindRequestModel().getBindRequests()) {
            if ("爷爷".equals(info.getRelation())) {
                waiting = info;
            }
        }
        assertEquals("865000000000001", waiting.getWatchId());
        // The request stays pending until the admin acts on it.
        assertEquals(BindRequestInfo.BIND_STATE_UNHANDLED, waiting.getBindState());
    }
}
