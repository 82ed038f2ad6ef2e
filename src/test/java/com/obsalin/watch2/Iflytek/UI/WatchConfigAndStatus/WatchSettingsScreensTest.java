/*
 * Each test opens one watch settings screen as a user would, by tapping its row in the main
 * screen's settings tab, or directly when no row exists, against a fresh stub server per test. A
 * change made on the screen is first waited for in the shared WatchConfigManager, then confirmed
 * with readBack, which fetches the server's config again through the same model. openFromSettings
 * and readBack both end with a settled fetch, so no late reply from a screen's own load can
 * overwrite a value the test is about to check.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Each settings screen opened from its row in the settings tab: the seed's value shows, a change
 * goes to the server and comes back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsScreensTest {
    /**
     * The watch whose status the Wi-Fi test changes on the server; timingSwitchSendsBothTimes
     * switches to the second watch instead.
     */
    private static final String WATCH_ID = "865000000000001";

    private StubServer server;
    /**
     * The app-wide model: changes made on the screens and the fetches made by readBack both show
     * up in its config, which the tests read.
     */
    private WatchConfigManager model;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        model = AppManager.getInstance().getWatchStatusModel();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void quickSwitchesSendASwitchAndTheDataLimit() {
        WatchQuickSwitchActivity screen = openFromSettings(R.string.quick_switch, WatchQuickSwitchActivity.class);
        // the built-in config of FD1 hides no-disturb and the data limit
        assertEquals(View.GONE, screen.findViewById(R.id.sw_watchset_no_disturb).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_watchset_data_limit).getVisibility());
        final CompoundButton callPosition = (CompoundButton) screen.findViewById(R.id.sw_watchset_call_position);
        // The seeded switch state arrives through the screen's fetch, so the test waits for it
        // before tapping.
        waitFor(() -> callPosition.isChecked());
        CompoundButton strangeCall = (CompoundButton) screen.findViewById(R.id.sw_watchset_strange_call);
        strangeCall.performClick();
        // The tap must reach the model first, and readBack must then find the same value on the
        // server.
        waitFor(() -> model.getWatchConfig().getStrangeCall() == 1);
        assertEquals(1, readBack().getStrangeCall());
        assertTrue(strangeCall.isChecked());

        // the product's config from the server shows them
        ApiRequest config = new ApiRequest();
        // Fetching the product's config changes what a newly opened screen shows, so a second
        // screen is built directly afterwards.
        AppManager.getInstance().getFunctionConfig().fetchWatchConfig(config, screen, "feidian", "FD1");
        TestBackend.await(config);
        WatchQuickSwitchActivity again = Robolectric.buildActivity(WatchQuickSwitchActivity.class).setup().get();
        readBack();
        assertEquals(View.VISIBLE, again.findViewById(R.id.sw_watchset_no_disturb).getVisibility());
        final EditText limit = (EditText) again.findViewById(R.id.et_watchset_data_limit);
        waitFor(() -> "500".equals(limit.getText().toString()));
        // The limit is typed before the switch is tapped, so the tap sends 800 together with mode
        // 1.
        limit.setText("800");
        again.findViewById(R.id.sw_watchset_data_limit).performClick();
        waitFor(() -> model.getWatchConfig().getDataLimitMode() == 1);
        WatchConfigInfo read = readBack();
        assertEquals(1, read.getDataLimitMode());
        assertEquals(800, read.getDataLimitNumber());
    }

    @Test
    public void wifiJoinsANetworkTheWatchSeesAndTellsAnOfflineWatch() {
        SetWifiActivity screen = openFromSettings(R.string.wifi_setting, SetWifiActivity.class);
        final ListView wifis = (ListView) screen.findViewById(R.id.lv_watchset_wifis);
        final EditText ssid = (EditText) screen.findViewById(R.id.et_watchset_wifi_ssid);
        waitFor(() -> wifis.getAdapter().getCount() == 2 && "HomeWiFi".equals(ssid.getText().toString()));
        // Picking the second listed network, at position 1 with id 1, copies its SSID into the
        // field.
        wifis.performItemClick(null, 1, 1);
        assertEquals("Neighbour-5G", ssid.getText().toString());
        ((EditText) screen.findViewById(R.id.et_watchset_wifi_pwd)).setText("pw5g");
        View save = withText(screen, R.string.watchset_save);
        save.performClick();
        waitFor(() -> "Neighbour-5G".equals(model.getWatchConfig().getCurrentWifiInfo().getSsid()));
        WifiInfo read = readBack().getCurrentWifiInfo();
        assertEquals("pw5g", read.getPwd());
        // The MAC is never typed on the screen, yet the saved network must carry it.
        assertEquals("b8:27:eb:00:11:22", read.getMac());

        // After this status report from the watch, pressing save again must show the watch-offline
        // toast.
        server.watchReportsStatus(WATCH_ID, 82, false);
        save.performClick();
        final String offline = screen.getString(R.string.server_error_watch_off_line);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(offline));
    }

    @Test
    public void classTimeChangesATask() {
        ClassTimeActivity screen = openFromSettings(R.string.class_time, ClassTimeActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.lv_watchset_class_times);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Choosing the first class time fills the editor with its seeded title and start time.
        list.performItemClick(null, 0, 0);
        EditText title = (EditText) screen.findViewById(R.id.et_watchset_class_time_title);
        EditText begin = (EditText) screen.findViewById(R.id.et_watchset_class_time_begin);
        assertEquals("Morning classes", title.getText().toString());
        assertEquals("08:00", begin.getText().toString());
        title.setText("Maths");
        begin.setText("08:30");
        withText(screen, R.string.watchset_save).performClick();
        waitFor(() -> "Maths".equals(model.getClassTimeList().get(0).getTitle()));

        ApiRequest reload = new ApiRequest();
        model.getClassTasks(reload);
        assertEquals(10000, TestBackend.await(reload).resultCode);
        ClassTimeInfo read = model.getClassTimeById("1");
        assertEquals("Maths", read.getTitle());
        // 08:30 is stored as seconds since midnight: 8 × 3600 + 30 × 60 = 30600. The week days
        // were not edited and stay as seeded.
        assertEquals(30600L, (long) read.getBeginTime());
        assertEquals("1,2,3,4,5", read.getWeek());
    }

    @Test
    public void alertModeSendsTheTappedMode() {
        WatchAlertModeActivity screen = openFromSettings(R.string.scene_mode, WatchAlertModeActivity.class);
        final CompoundButton ring = (CompoundButton) screen.findViewById(R.id.rb_watchset_alert_ring);
        // Ring is the seeded mode, shown once the screen's fetch lands.
        waitFor(() -> ring.isChecked());
        CompoundButton mute = (CompoundButton) screen.findViewById(R.id.rb_watchset_alert_mute);
        mute.performClick();
        waitFor(() -> model.getWatchConfig().getAlertMode() == WatchConfigInfo.ALERT_MODE_MUTE);
        assertEquals(WatchConfigInfo.ALERT_MODE_MUTE, readBack().getAlertMode());
        assertTrue(mute.isChecked());
    }

    @Test
    public void volumeIsSentWhenTheSliderIsLetGo() {
        SetVolumeActivity screen = openFromSettings(R.string.watch_volume, SetVolumeActivity.class);
        final TextView value = (TextView) screen.findViewById(R.id.tv_watchset_volume);
        final String seeded = screen.getString(R.string.watchset_volume_value, 5);
        waitFor(() -> seeded.equals(value.getText().toString()));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_watchset_volume);
        // The screen's listener gets onStopTrackingTouch directly, as if a finger lifted. Progress
        // 7 must be saved and shown as volume 8, one above the slider position in this case.
        bar.setProgress(7);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> model.getWatchConfig().getVolume() == 8);
        assertEquals(8, readBack().getVolume());
        assertEquals(screen.getString(R.string.watchset_volume_value, 8), value.getText().toString());
    }

    @Test
    public void timingSwitchSendsBothTimes() {
        // FD1 has a robot and no power timer row; the second watch (FD2) has one
        AppManager.getInstance().getWatchManager().setCurrentWatchId("865000000000002");
        TimingSwitchActivity screen = openFromSettings(R.string.power_timer, TimingSwitchActivity.class);
        final EditText offTime = (EditText) screen.findViewById(R.id.et_watchset_timing_off_time);
        // The second watch's seed has the off time at 22:00 and the on switch off.
        waitFor(() -> "22:00".equals(offTime.getText().toString()));
        CompoundButton on = (CompoundButton) screen.findViewById(R.id.sw_watchset_timing_on);
        assertEquals(false, on.isChecked());
        on.performClick();
        ((EditText) screen.findViewById(R.id.et_watchset_timing_on_time)).setText("06:45");
        withText(screen, R.string.watchset_save).performClick();
        waitFor(() -> model.getWatchConfig().getTimingSwitchInfo().isOnEnable());
        TimingSwitchInfo read = readBack().getTimingSwitchInfo();
        assertTrue(read.isOnEnable());
        // 06:45 is 6 × 3600 + 45 × 60 = 24300 seconds and 22:00 is 22 × 3600 = 79200. The off
        // switch was not touched and stays disabled.
        assertEquals(24300L, read.getOnTime());
        assertEquals(false, read.isOffEnable());
        assertEquals(79200L, read.getOffTime());
    }

    @Test
    public void syncModeSendsTheTappedMode() {
        // SettingFragment builds the row but never lists it, so the screen is opened as it is
        WatchSyncActivity screen = Robolectric.buildActivity(WatchSyncActivity.class).setup().get();
        // The screen is built directly, so readBack runs here, as in openFromSettings, to let the
        // screen's own fetch finish before the test acts.
        readBack();
        final CompoundButton onlyWifi = (CompoundButton) screen.findViewById(R.id.rb_watchset_sync_only_wifi);
        waitFor(() -> onlyWifi.isChecked());
        screen.findViewById(R.id.rb_watchset_sync_no_sync).performClick();
        waitFor(() -> model.getWatchConfig().getPicSyncMode() == WatchConfigInfo.PIC_SYNC_MODE_NO_SYNC);
        assertEquals(WatchConfigInfo.PIC_SYNC_MODE_NO_SYNC, readBack().getPicSyncMode());
    }

    /**
     * Opens the settings tab of the main screen, taps the row with that title and starts the
     * screen the row asks for.
     */
    private <T extends Activity> T openFromSettings(int titleRes, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_setting).performClick();
        // Running the looper lets the settings tab build its list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_setting);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Every row is created and bound on a holder of its own, so rows that are not laid out on
        // screen are searched too. The first row whose texts include the title wins.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (withText(row.itemView, main.getString(titleRes)) != null) {
                // Clicking the row must start exactly the screen class the test asked for; that
                // started intent is then used to build the screen, so any extras the row adds
                // reach it.
                row.itemView.performClick();
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(screen.getName(), next.getComponent().getClassName());
                T opened = Robolectric.buildActivity(screen, next).setup().get();
                // the screen's own fetch ends before the test acts, so its older reply can't
                // undo a change
                readBack();
                return opened;
            }
        }
        // Reached only when no row carries the title.
        throw new AssertionError("no settings row " + main.getString(titleRes));
    }

    /**
     * Searches the whole window for a view with the resource's text and fails the test when none
     * is found.
     */
    private static View withText(Activity activity, int textRes) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(textRes));
        assertNotNull(view);
        return view;
    }

    /**
     * Depth-first search for a TextView, buttons included, whose whole text equals the given one.
     * Children are tried in order and the first match is returned, or null when the tree has none.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The config as the server has it now, read through the model.
     */
    private WatchConfigInfo readBack() {
        // A screen's fetch still pending would share its older reply with an equal request, so
        // the second fetch is the one that reads the server now.
        for (int i = 0; i < 2; i++) {
            // Each fetch must succeed, so a failed read stops the test instead of returning the
            // cached config.
            ApiRequest request = new ApiRequest();
            model.getConfigs(request);
            assertEquals(10000, TestBackend.await(request).resultCode);
        }
        return model.getWatchConfig();
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 1000 passes of looper work with 5 ms sleeps, about five seconds, then one final
        // check that fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }
}
