/*
 * Tests the schedule list and its set screen end to end against a stub server that is started and
 * logged into for each test. Schedules are seeded through the schedule model with
 * saveThroughModel, and the list screen is opened with open. Its rows are read through item, text
 * and switchImage, and the server's copy is read back with serverSchedules. The cases cover
 * loading, adding and editing through the form with its validation, toggling a schedule, the
 * twenty-schedule limit, the auto-delete switch and voice input. Some of them point watch.server
 * at an unreachable address for a while to make a call fail.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    private StubServer server;
    /**
     * The current watch after login; serverSchedules reads this watch's state on the stub server.
     */
    private String watchId;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
    }

    @After
    public void tearDown() {
        // The voice tests set watch.speech; clearing it keeps the phrase from reaching later
        // tests.
        System.clearProperty("watch.speech");
        TestBackend.stop(server);
    }

    /**
     * Checks the condition before each idle-and-sleep round, for up to 1000 rounds of 5 ms, then
     * asserts it once more so a timeout fails with a plain assertion. Exceptions from the
     * condition propagate.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(done.call());
    }

    private static ApiRequest configs() {
        // Starts a config fetch through the watch status model and returns the request for
        // TestBackend.await.
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getWatchStatusModel().getConfigs(request);
        return request;
    }

    private JSONArray serverSchedules() {
        // The stub server may hold no schedules key before the first save. An empty array lets
        // size and isEmpty checks still work.
        JSONArray list = server.getWatchState(watchId).getJSONArray("schedules");
        return list == null ? new JSONArray() : list;
    }

    private static long at(int daysFromToday, int hour, int minute) {
        // Returns a local wall-clock time as epoch seconds: at(1, 7, 30) is tomorrow at
        // 07:30:00.000, divided down from milliseconds. Calendar rolls the day over month and year
        // ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static void saveThroughModel(String content, long time) {
        // Saves a schedule straight through the model, with no screen involved, and fails the test
        // unless the awaited request ends with result code 10000.
        ScheduleInfo schedule = AppManager.getInstance().getScheduleModel().createSchedule("-1");
        schedule.setContent(content);
        schedule.setTime(time);
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getScheduleModel().saveSchedule(request, schedule);
        assertEquals(10000, TestBackend.await(request).resultCode);
    }

    /** Opens the list screen and waits for its first load. */
    private static ScheduleActivity open() throws Exception {
        // The first load ends either with rows or with the empty hint, so either one ends the
        // wait.
        final ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_schedule);
        final View empty = activity.findViewById(R.id.tv_empty_hint);
        waitFor(() -> empty.getVisibility() == View.VISIBLE || list.getAdapter().getItemCount() > 0);
        return activity;
    }

    private static View item(ScheduleActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_schedule);
        // Measuring and laying out on every call makes the list bind its current data before the
        // holder at position is fetched; without it the holder would be missing.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static int switchImage(View item) {
        // Tells the switch state by the drawable resource the image was created from, read through
        // Robolectric's shadow.
        return shadowOf(((ImageView) item.findViewById(R.id.tb_item_switch)).getDrawable()).getCreatedFromResId();
    }

    /** Saves the form of the set screen and waits for it to close. */
    private static void save(final ScheduleSetActivity set) throws Exception {
        // The set screen finishes only after a successful save, so waiting for isFinishing also
        // waits for the server.
        set.findViewById(R.id.btn_schedule_save).performClick();
        waitFor(set::isFinishing);
    }

    private static void press(View button) {
        // Sends a down and an up event whose times lie 800 ms apart, a press held that long by the
        // events' own timestamps. The looper clock itself is not advanced.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void listsTheWatchsSchedulesFromTheServer() throws Exception {
        saveThroughModel("带水杯", at(1, 7, 30));
        saveThroughModel("去上学", at(2, 8, 0));
        // a fresh start: nothing is known locally until the list arrives
        AppManager.init(RuntimeEnvironment.getApplication());
        TestBackend.login();

        ScheduleActivity activity = open();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_schedule);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("带水杯", text(item(activity, 0), R.id.tv_item_content));
        // 07:30 is the time that at(1, 7, 30) set, shown as hours and minutes.
        assertEquals("07:30", text(item(activity, 0), R.id.tv_item_time));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty_hint).getVisibility());
    }

    @Test
    public void addsAScheduleByButtonRefusingNoContentThenEditsIt() throws Exception {
        // the server can't be reached at first, so the list does not load; the add still works
        String serverUrl = System.getProperty("watch.server");
        System.setProperty("watch.server", "http://127.0.0.1:1");
        final ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        final String loadFail = activity.getString(R.string.get_schedule_fail);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(loadFail));
        // The real address is restored only after the load-failure toast, so the add and saves
        // below reach the server.
        System.setProperty("watch.server", serverUrl);
        activity.findViewById(R.id.iv_add_schedule).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleSetActivity.class.getName(), add.getComponent().getClassName());
        final View empty = activity.findViewById(R.id.tv_empty_hint);

        ScheduleSetActivity set = Robolectric.buildActivity(ScheduleSetActivity.class, add).setup().get();
        // Saving with no content shows schedule_content_empty and leaves the screen open.
        set.findViewById(R.id.btn_schedule_save).performClick();
        assertEquals(set.getString(R.string.schedule_content_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        ((EditText) set.findViewById(R.id.et_schedule_date)).setText("2030-05-02");
        ((EditText) set.findViewById(R.id.et_schedule_time)).setText("25:99");
        ((EditText) set.findViewById(R.id.et_schedule_content)).setText("带水杯");
        // A time of 25:99 is refused with schedule_time_invalid even with the date and content
        // filled in.
        set.findViewById(R.id.btn_schedule_save).performClick();
        assertEquals(set.getString(R.string.schedule_time_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        ((EditText) set.findViewById(R.id.et_schedule_time)).setText("07:30");
        ((CheckBox) set.findViewById(R.id.cb_schedule_week_1)).setChecked(true);
        ((CheckBox) set.findViewById(R.id.cb_schedule_week_3)).setChecked(true);
        // Checking weekdays 1 and 3 makes a repeating schedule: the server stores type 1, week
        // "1,3" and status 1, and the row shows the weekdays.
        save(set);

        JSONObject saved = serverSchedules().getJSONObject(0);
        assertEquals("带水杯", saved.getString("content"));
        assertEquals(1, saved.getIntValue("type"));
        assertEquals("1,3", saved.getString("week"));
        assertEquals(1, saved.getIntValue("status"));
        // The list reloads after the save returns, and the empty hint left from the failed load
        // hides once the row appears.
        waitFor(() -> empty.getVisibility() == View.GONE);
        assertEquals("每周：一、三", text(item(activity, 0), R.id.tv_item_date));

        item(activity, 0).performClick();
        ScheduleSetActivity edit = Robolectric.buildActivity(ScheduleSetActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("带水杯", ((EditText) edit.findViewById(R.id.et_schedule_content)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.cb_schedule_week_3)).isChecked());
        ((CheckBox) edit.findViewById(R.id.cb_schedule_week_1)).setChecked(false);
        ((CheckBox) edit.findViewById(R.id.cb_schedule_week_3)).setChecked(false);
        ((EditText) edit.findViewById(R.id.et_schedule_content)).setText("带雨伞");
        // With every weekday cleared, the edit becomes a one-off schedule of type 0. It is saved
        // under the same id, so the server still holds one schedule, and the row shows the date.
        save(edit);

        assertEquals(1, serverSchedules().size());
        JSONObject edited = serverSchedules().getJSONObject(0);
        assertEquals(saved.getString("id"), edited.getString("id"));
        assertEquals("带雨伞", edited.getString("content"));
        assertEquals(0, edited.getIntValue("type"));
        waitFor(() -> "带雨伞".equals(text(item(activity, 0), R.id.tv_item_content)));
        assertEquals("2030-05-02", text(item(activity, 0), R.id.tv_item_date));
    }

    @Test
    public void togglesAScheduleOffAndOn() throws Exception {
        saveThroughModel("练琴", at(1, 18, 0));
        final ScheduleActivity activity = open();
        // A schedule saved through the model starts switched on.
        assertEquals(R.drawable.switch_on_blue, switchImage(item(activity, 0)));

        // Each click saves the flipped status on the server, and the wait covers the reply before
        // the status is checked.
        item(activity, 0).findViewById(R.id.tb_item_switch).performClick();
        waitFor(() -> switchImage(item(activity, 0)) == R.drawable.switch_off);
        assertEquals(0, serverSchedules().getJSONObject(0).getIntValue("status"));

        item(activity, 0).findViewById(R.id.tb_item_switch).performClick();
        waitFor(() -> switchImage(item(activity, 0)) == R.drawable.switch_on_blue);
        assertEquals(1, serverSchedules().getJSONObject(0).getIntValue("status"));
    }

    @Test
    public void aToggleTheServerDidNotSaveIsUndoneSoTheNextOneTurnsTheScheduleOff() throws Exception {
        saveThroughModel("练琴", at(1, 18, 0));
        final ScheduleActivity activity = open();
        String serverUrl = System.getProperty("watch.server");
        System.setProperty("watch.server", "http://127.0.0.1:1");
        // With the server unreachable, the toggle's save fails, the save_schedule_fail toast shows
        // and the switch is drawn on again. The next click below therefore turns it off rather
        // than on.
        item(activity, 0).findViewById(R.id.tb_item_switch).performClick();
        final String saveFail = activity.getString(R.string.save_schedule_fail);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saveFail));
        System.setProperty("watch.server", serverUrl);
        assertEquals(R.drawable.switch_on_blue, switchImage(item(activity, 0)));

        item(activity, 0).findViewById(R.id.tb_item_switch).performClick();
        waitFor(() -> switchImage(item(activity, 0)) == R.drawable.switch_off);
        assertEquals(0, serverSchedules().getJSONObject(0).getIntValue("status"));
    }

    @Test
    public void refusesATwentyFirstSchedule() throws Exception {
        // Twenty schedules tomorrow from 08:00 to 08:19 fill the list. The add button then shows
        // the limit dialog instead of starting the set screen.
        for (int i = 0; i < 20; i++) saveThroughModel("日程" + i, at(1, 8, i));
        ScheduleActivity activity = open();
        activity.findViewById(R.id.iv_add_schedule).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.schedule_num_limit_msg), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void switchesAutoDeleteOffAndOnWhichDropsAnExpiredSchedule() throws Exception {
        // the seed watch has auto-delete on
        final ScheduleActivity activity = open();
        // the screen's own config fetch ends before the test acts: an equal request shares its
        // reply, so the second one reads the server after it
        for (int i = 0; i < 2; i++) {
            TestBackend.await(configs());
        }
        final ImageView toggle = (ImageView) activity.findViewById(R.id.iv_toolbar_schedule);
        // A selected toggle stands for auto-delete on, as the config check at the end confirms.
        waitFor(toggle::isSelected);

        toggle.performClick();
        waitFor(() -> !toggle.isSelected());
        // Turning it off writes "0" into the eighth comma-separated field of the switches config
        // and shows the auto_delete_schedule_off dialog.
        assertEquals("0", server.getWatchState(watchId).getJSONObject("configs").getString("switches").split(",")[7]);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.auto_delete_schedule_off), message.getText().toString());

        // A schedule from yesterday at 08:00 is saved while auto-delete is off. Turning it back on
        // removes that schedule from the list and from the server.
        saveThroughModel("昨天的日程", at(-1, 8, 0));
        toggle.performClick();
        waitFor(toggle::isSelected);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_schedule);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, serverSchedules().size());

        // A fresh config fetch confirms the model now reads auto-delete as 1.
        assertEquals(10000, TestBackend.await(configs()).resultCode);
        assertEquals(1, AppManager.getInstance().getWatchStatusModel().getWatchConfig().getAutoDeleteTimeoutSchedule());
    }

    @Test
    public void addsAScheduleByVoiceFromTheGivenWords() throws Exception {
        // Granting RECORD_AUDIO lets the record button proceed, and watch.speech holds the words
        // the screen is to understand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("watch.speech", "明天上午8点提醒我去上学");
        final ScheduleActivity activity = open();

        // A held press on btn_record makes the screen parse the words and start the set screen
        // with the parsed ScheduleInfo.
        press(activity.findViewById(R.id.btn_record));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ScheduleInfo heard = (ScheduleInfo) intent.getSerializableExtra("INTENT_KEY_SCHEDULE_INFO");
        assertEquals("去上学", heard.getContent());
        // The words name tomorrow at 8 in the morning, so the time must equal at(1, 8, 0).
        assertEquals(at(1, 8, 0), heard.getTime().longValue());

        save(Robolectric.buildActivity(ScheduleSetActivity.class, intent).setup().get());
        JSONObject saved = serverSchedules().getJSONObject(0);
        assertEquals("去上学", saved.getString("content"));
        assertEquals(at(1, 8, 0), saved.getLongValue("time"));
        // No weekdays were chosen, so the saved schedule is type 0.
        assertEquals(0, saved.getIntValue("type"));
    }

    @Test
    public void unrecognizedWordsShowTheFailureDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("watch.speech", "今天天气怎么样");
        final ScheduleActivity activity = open();

        press(activity.findViewById(R.id.btn_record));
        final String fail = activity.getString(R.string.understand_fail);
        waitFor(() -> {
            // The latest dialog may be null or lack a message view while recognition is running,
            // so both are checked before its text is read.
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            return message != null && dialog.isShowing() && fail.equals(message.getText().toString());
        });
        // A failed understanding starts no set screen and saves nothing on the server.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(serverSchedules().isEmpty());
    }
}
