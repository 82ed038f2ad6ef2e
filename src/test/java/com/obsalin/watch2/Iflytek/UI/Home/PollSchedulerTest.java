/*
 * Checks the once-a-minute polling of the watch list in virtual time. The main looper is moved on
 * 61 seconds at a step while the test backend answers on its own thread. Results are seen through
 * the current watch's electricity, or by counting what the watch-list subject emits. One test
 * shows that polling ends after a 10002 reply and does not resume with a new session. The other
 * shows that calling schedule twice during a poll still gives one poll a minute, and that cancel
 * during a poll stops the chain.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.AppStartTestBase;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class PollSchedulerTest extends AppStartTestBase {

    /**
     * Holds the electricity last stored from a watch-list reply, so it changes only after a poll
     * has been answered and handled.
     */
    private static int electricity() {
        return AppManager.getInstance().getWatchManager().getCurrentWatch().getElectricity();
    }

    private static void aMinuteLater() {
        // One second past a minute, so a task posted one minute ahead is already due after each
        // step and not just on the boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    /**
     * Lets minutes pass until the condition holds; a poll still on its way when a minute passes
     * schedules the next one only when it ends.
     */
    private static void minutesUntil(final BooleanSupplier condition) {
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Each check of the condition first moves time on a minute, so the wait itself
                // drives one more poll per round.
                aMinuteLater();
                return condition.getAsBoolean();
            }
        });
    }

    @Test
    public void pollingStopsOn10002() {
        final MainActivity main = AppStart.startLoggedIn();

        // The watch list is polled every minute while the screen is in front.
        server.watchReportsStatus(XIAOMING, 50, true);
        minutesUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return electricity() == 50;
            }
        });

        // The session ends on the server: the next poll gets 10002, tells the user and stops.
        ApiRequest logout = new ApiRequest();
        // Ends the session on the server through the request manager, without the UI;
        // TestBackend.await blocks until the reply arrives.
        logout.url = "https://api.watch.example/user/logout";
        logout.requestMethod = OurRequest.ResRequestMethod.Post;
        AppManager.getInstance().getRequestManager().submit(logout);
        TestBackend.await(logout);
        minutesUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Expects exactly the hint string, a colon and a space, then
                // server_error_invalid_token.
                return ShadowToast.showedToast(main.getString(R.string.hint) + ": " + main.getString(R.string.server_error_invalid_token));
            }
        });

        // With a new session, a change on the server is no longer polled.
        TestBackend.login();
        server.watchReportsStatus(XIAOMING, 20, true);
        // Forty virtual minutes, each with 5 ms of real time for the backend; any poll in that
        // span would set electricity to 20, so a reading of 50 shows that none ran.
        for (int i = 0; i < 40; i++) {
            aMinuteLater();
            TestBackend.sleep(5);
        }
        assertEquals(50, electricity());
    }

    @Test
    public void aPollOnItsWayStartsNoSecondChainAndNoneAfterCancel() {
        AppStart.startLoggedIn();
        AppStart.awaitWatchList();
        final int[] lists = {0};
        // Each watch-list emission adds one to lists[0]; a one-element array is used because
        // lambdas can capture only effectively final locals.
        Subscription counted = AppManager.getInstance().getWatchManager().getWatchListSubject().subscribe(i -> lists[0]++);
        final PollScheduler polls = PollScheduler.getInstance();

        // schedule again while the first poll is on its way (its answer not yet handled): still
        // one poll a minute
        AppStart.idle();
        polls.schedule();
        // Running one task starts the first poll, so the second schedule call comes while that
        // poll's answer is still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        polls.schedule();
        AppStart.idleUntil(() -> lists[0] >= 2);
        // The count is reset once both early lists have arrived, so the loop counts only the lists
        // that come from the minute polls.
        lists[0] = 0;
        for (int minute = 1; minute <= 3; minute++) {
            aMinuteLater();
            final int expected = minute;
            AppStart.idleUntil(() -> lists[0] >= expected);
            // After each minute's list, 300 ms and an idle give a second chain time to add an
            // extra emission, which the final check for exactly 3 would catch.
            TestBackend.sleep(300);
            AppStart.idle();
        }
        assertEquals(3, lists[0]);

        // cancel while a poll is on its way: no poll follows
        AppStart.idle();
        polls.schedule();
        shadowOf(Looper.getMainLooper()).runOneTask();
        polls.cancel();
        // The cancelled poll's reply still arrives and is counted; it is waited for and then
        // dropped, so only later polls would count.
        AppStart.idleUntil(() -> lists[0] > 3);
        lists[0] = 0;
        for (int minute = 0; minute < 3; minute++) {
            aMinuteLater();
            TestBackend.sleep(100);
        }
        AppStart.idle();
        counted.unsubscribe();
        // No list in three minutes shows that the pending reply did not schedule another poll
        // after cancel.
        assertEquals(0, lists[0]);
    }
}
