/*
 * Opens the settings tab of the logged-in main screen and checks its rows against the current
 * watch's model, and what several rows do on the test server. Rows are made by asking the list's
 * adapter to create and bind a holder for each position. Every row is therefore reachable whether
 * or not it would be on screen, and titles and taps both go through tv_item_title. Effects are
 * read from the state the server keeps per watch and per account, after AppStart.idleUntil has
 * waited for the app to handle the reply.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.AppStartTestBase;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Setting.FeedBackActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest extends AppStartTestBase {

    private static MainActivity settingsTab() {
        MainActivity main = AppStart.startLoggedIn();
        main.findViewById(R.id.tv_tab_setting).performClick();
        // Idling lets the fragment and its list settle before any rows are read.
        AppStart.idle();
        return main;
    }

    /**
     * Each row of the settings list bound as the list binds it: its title and its view.
     */
    private static List<RecyclerView.ViewHolder> rows(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_setting);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is built and bound for every position on each call, so callers must
            // call again after anything that changes the list, such as a watch switch.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (RecyclerView.ViewHolder row : rows(main)) {
            TextView title = (TextView) row.itemView.findViewById(R.id.tv_item_title);
            // Rows whose layout has no tv_item_title are skipped, so there can be fewer titles
            // than positions.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * title is a string resource id, resolved with getString before comparing; the first matching
     * row is clicked, and no match fails the test.
     */
    private static void tapRow(MainActivity main, int title) {
        for (RecyclerView.ViewHolder row : rows(main)) {
            TextView view = (TextView) row.itemView.findViewById(R.id.tv_item_title);
            if (view != null && view.getText().toString().equals(main.getString(title))) {
                row.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + main.getString(title));
    }

    private static void confirm() {
        // The cast fails if the latest dialog is not an AlertDialog, which shows the tapped row
        // opened some other kind of dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theRowsFollowTheProductModelsFlags() {
        MainActivity main = settingsTab();

        // FD1: Wi-Fi and Alipay; no power timer, as the model has a robot.
        List<String> rows = titles(main);
        assertTrue(rows.toString(), rows.contains(main.getString(R.string.wifi_setting)));
        assertTrue(rows.contains(main.getString(R.string.reset_alipay_password)));
        assertFalse(rows.contains(main.getString(R.string.power_timer)));

        // FD2: neither Wi-Fi nor Alipay; the power timer.
        AppManager.getInstance().getWatchManager().setCurrentWatchId(XIAOHONG);
        // Idling lets the list rebuild for the new watch before the titles are read again.
        AppStart.idle();
        rows = titles(main);
        assertFalse(rows.toString(), rows.contains(main.getString(R.string.wifi_setting)));
        assertFalse(rows.contains(main.getString(R.string.reset_alipay_password)));
        assertTrue(rows.contains(main.getString(R.string.power_timer)));
    }

    @Test
    public void remotePowerOffMarksTheWatchOffline() {
        MainActivity main = settingsTab();
        // the start's watch-list poll ends first, so its older reply can't mark the watch online again
        AppStart.awaitWatchList();
        // The watch must start online, or the wait below would pass without the power-off having
        // any effect.
        assertTrue(AppManager.getInstance().getWatchManager().getCurrentWatch().isOnline());

        tapRow(main, R.string.force_watch_power_off);
        confirm();
        // Waits for the app to mark the watch offline, then checks that the server's state for the
        // watch has isonline set to 0 as well.
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !AppManager.getInstance().getWatchManager().getCurrentWatch().isOnline();
            }
        });
        assertEquals(0, server.getWatchState(XIAOMING).getIntValue("isonline"));
    }

    @Test
    public void helpShowsTheProductsPageOfTheServer() throws Exception {
        MainActivity main = settingsTab();
        tapRow(main, R.string.help);
        // The help screen is built from the intent the main screen started, and its WebView's last
        // loaded URL is read through the shadow.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl();
        // Fetches the page itself; the \A delimiter makes Scanner return the whole stream as one
        // token, which must contain "FD1 帮助".
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("FD1 帮助"));
    }

    @Test
    public void feedbackRefusesAnEmptyTextAndSendsOne() {
        MainActivity main = settingsTab();
        tapRow(main, R.string.feedback);
        final FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Sending with the content still empty must show feedback_empty.
        feedback.findViewById(R.id.btn_feedback_send).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("定位很准，谢谢");
        feedback.findViewById(R.id.btn_feedback_send).performClick();
        // The screen finishing marks a successful send; only after that are the success toast and
        // the server's stored feedback checked.
        AppStart.idleUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        // The text is read from index 0 of the account's feedback array, so the test assumes the
        // account starts with no feedback.
        assertEquals("定位很准，谢谢", server.getAccountState(TestBackend.PHONE).getJSONArray("feedback").getJSONObject(0).getString("content"));
    }

    @Test
    public void theAlipayResetIsSentAndTheUserIsTold() {
        MainActivity main = settingsTab();

        tapRow(main, R.string.reset_alipay_password);
        // The confirmation dialog is kept so the wait can tell when a newer dialog, the result
        // message, has become the latest.
        final Dialog confirmation = ShadowDialog.getLatestDialog();
        confirm();
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowDialog.getLatestDialog() != confirmation;
            }
        });
        Dialog told = ShadowDialog.getLatestDialog();
        assertNotSame(confirmation, told);
        assertEquals(main.getString(R.string.start_reset_alipay_success),
                ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        // The first command queued on the server for the watch must name resetAlipayPwd.
        assertTrue(server.getWatchState(XIAOMING).getJSONArray("commands").getString(0).contains("resetAlipayPwd"));
    }
}
