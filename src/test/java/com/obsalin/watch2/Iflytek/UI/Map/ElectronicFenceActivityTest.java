/*
 * Tests the fence list and fence edit screens against a StubServer started for each test, without
 * AppStartTestBase. setUp starts the server, logs in and records the current watch id; tearDown
 * stops the server. The list screen is built directly and waited on until its adapter holds the
 * expected number of rows. A tap on a row or on the add button starts the set screen, which is
 * then built from the intent the list screen started. Results are checked on the list rows, on the
 * fence objects the server keeps for the watch, and on a list reloaded from the server after
 * AppManager is initialised again.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ElectronicFenceActivityTest {

    private StubServer server;
    private String watchId;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        // Read after login, so serverFence looks up the fences of the watch the app is showing.
        watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Tries up to 1000 times, idling the main looper and sleeping 5 ms of real time between tries
     * so the backend thread can reply, about 5 seconds in all; if the condition never holds, the
     * final assertTrue fails the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(done.call());
    }

    /**
     * Linear search of the watch's fences array by fenceid; returns null when nothing matches, so
     * a caller that then reads a field throws instead of failing an assertion.
     */
    private JSONObject serverFence(String fenceId) {
        for (Object o : server.getWatchState(watchId).getJSONArray("fences")) {
            if (((JSONObject) o).getString("fenceid").equals(fenceId)) return (JSONObject) o;
        }
        return null;
    }

    private static ElectronicFenceActivity open(int rows) throws Exception {
        ElectronicFenceActivity activity = Robolectric.buildActivity(ElectronicFenceActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_electronic_fence);
        // The count must reach exactly rows; a list that loads more or fewer fences makes the wait
        // fail.
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // A measure and layout pass at 1080 by 1920 makes the list create its child views; a
        // position outside that area has no holder, and the call throws a NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View fenceRow(ElectronicFenceActivity activity, int position) {
        return row((RecyclerView) activity.findViewById(R.id.rv_electronic_fence), position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int switchImage(View row) {
        // Returns the resource id the switch drawable was made from, so tests can compare it with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_fence_switch)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the set screen that the list screen started, as the user's tap asked for it. */
    private static ElectronicFenceSetActivity setScreen(ElectronicFenceActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ElectronicFenceSetActivity.class, intent).setup().get();
    }

    private static void save(ElectronicFenceSetActivity set) throws Exception {
        set.findViewById(R.id.btn_fence_save).performClick();
        // The set screen finishing is taken as the sign that the save was answered.
        waitFor(set::isFinishing);
    }

    /** A fresh start's fence list, as the server gives it. */
    private static ElectronicFenceInfo reloaded(String fenceId) {
        // Re-initialising AppManager drops what the test built in memory, so the fence now comes
        // only from the server's reply; this is why login must be run again.
        AppManager.init(RuntimeEnvironment.getApplication());
        TestBackend.login();
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getElectronicFenceManager().requestElectronicFenceList(request);
        // Fails unless the result code is 10000; getElectronicFence then looks the id up in the
        // newly loaded list.
        assertEquals(10000, TestBackend.await(request).resultCode);
        return AppManager.getInstance().getElectronicFenceManager().getElectronicFence(fenceId);
    }

    @Test
    public void listsTheWatchsFencesFromTheServer() throws Exception {
        ElectronicFenceActivity activity = open(2);
        View school = fenceRow(activity, 0);
        assertEquals("School", text(school, R.id.tv_fence_name));
        assertEquals("未按时离开提醒、范围300米", text(school, R.id.tv_fence_detail));
        assertTrue(text(school, R.id.tv_fence_time).endsWith(" 每周：一、二、三、四、五"));
        assertEquals(R.drawable.switch_on_blue, switchImage(school));
        assertEquals("Home", text(fenceRow(activity, 1), R.id.tv_fence_name));
    }

    @Test
    public void aToggleIsSavedAndReadBack() throws Exception {
        ElectronicFenceActivity activity = open(2);
        // Read before the toggle so it can be compared with the value after the reload.
        String triggerTime = AppManager.getInstance().getElectronicFenceManager().getElectronicFence("2").getTriggerTime();
        fenceRow(activity, 1).findViewById(R.id.iv_fence_switch).performClick();
        // First waits for the server to store enable 0, then for the row to redraw with
        // switch_off.
        waitFor(() -> serverFence("2").getIntValue("enable") == 0);
        waitFor(() -> switchImage(fenceRow(activity, 1)) == R.drawable.switch_off);

        ElectronicFenceInfo home = reloaded("2");
        assertEquals(ElectronicFenceInfo.NOT_ENABLE, home.getEnable());
        assertEquals(200, home.getRange());
        assertEquals("1,2,3,4,5,6,7", home.getWeek());
        // the trigger time survives the trip as the same time of day
        assertEquals(triggerTime, home.getTriggerTime());
    }

    @Test
    public void aNewFenceIsSavedAndListed() throws Exception {
        ElectronicFenceActivity activity = open(2);
        activity.findViewById(R.id.iv_add_electronic_fence).performClick();
        ElectronicFenceSetActivity set = setScreen(activity);
        ((EditText) set.findViewById(R.id.et_fence_name)).setText("公园");
        ((EditText) set.findViewById(R.id.et_fence_range)).setText("350");
        ((CheckBox) set.findViewById(R.id.cb_fence_week_6)).setChecked(true);
        ((CheckBox) set.findViewById(R.id.cb_fence_week_7)).setChecked(true);
        RecyclerView ways = (RecyclerView) set.findViewById(R.id.rv_fence_remind_way);
        // A tap on remind-way position 3 must tick its checkbox; the server is later expected to
        // store type 3 for the new fence.
        row(ways, 3).performClick();
        assertTrue(((CheckBox) row(ways, 3).findViewById(R.id.cb_item)).isChecked());
        save(set);

        // The new fence is expected at position 2, after the two fences the server started with.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.rv_electronic_fence)).getAdapter().getItemCount() == 3);
        View park = fenceRow(activity, 2);
        assertEquals("公园", text(park, R.id.tv_fence_name));
        assertEquals("离开围栏提醒、范围350米", text(park, R.id.tv_fence_detail));
        String id = AppManager.getInstance().getElectronicFenceManager().getElectronicFenceList().get(2).getId();
        JSONObject saved = serverFence(id);
        assertEquals(3, saved.getIntValue("type"));
        assertEquals(350, saved.getIntValue("range"));
        // Ticking weeks 6 and 7 is stored on the server as "6,7".
        assertEquals("6,7", saved.getString("week"));
        assertEquals(1, saved.getIntValue("repeat"));
        assertEquals(1, saved.getIntValue("enable"));
    }

    @Test
    public void anEditedRadiusIsSaved() throws Exception {
        ElectronicFenceActivity activity = open(2);
        fenceRow(activity, 0).performClick();
        ElectronicFenceSetActivity set = setScreen(activity);
        // The set screen's circle follows the range field as it is typed, 300 to 500 here, before
        // any save.
        assertEquals(300, ((Circle) set.circle).getRadius(), 0);
        ((EditText) set.findViewById(R.id.et_fence_range)).setText("500");
        assertEquals(500, ((Circle) set.circle).getRadius(), 0);
        ((EditText) set.findViewById(R.id.et_fence_trigger_time)).setText("21:30");
        save(set);

        assertEquals(500, serverFence("1").getIntValue("range"));
        // Only the range was edited, so the server must keep the name School.
        assertEquals("School", serverFence("1").getString("name"));
        ElectronicFenceInfo school = reloaded("1");
        assertEquals(500, school.getRange());
        assertEquals("21:30", school.getTriggerTime());
        assertEquals(ElectronicFenceInfo.TYPE_NOT_LEAVE_AT_TIME, school.getType());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theChosenRemindWayAndTheTappedCentreAreSaved() throws Exception {
        ElectronicFenceActivity activity = open(2);
        fenceRow(activity, 0).performClick();
        ElectronicFenceSetActivity set = setScreen(activity);
        // on a phone's screen the layout shows every remind way; the third is chosen
        RecyclerView ways = (RecyclerView) set.findViewById(R.id.rv_fence_remind_way);
        assertEquals(4, ways.getChildCount());
        ways.findViewHolderForAdapterPosition(2).itemView.performClick();
        TextureMapView map = (TextureMapView) ((ViewGroup) set.findViewById(R.id.fl_fence_map)).getChildAt(0);
        // A down and an up at the same point (60, 50) make a tap on the map; the projection gives
        // that pixel's LatLng, which the circle centre must match within 1e-5 degrees.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 50, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 50, 0));
        LatLng tapped = map.getMap().getProjection().fromScreenLocation(new Point(60, 50));
        assertEquals(tapped.latitude, ((Circle) set.circle).getCenter().latitude, 1e-5);
        save(set);

        JSONObject school = serverFence("1");
        assertEquals(ElectronicFenceInfo.TYPE_ENTER, school.getIntValue("type"));
        // The first character of the stored lat and lon strings is dropped before parsing; the
        // rest is converted from GPS to the map's coordinate system, then compared with the tapped
        // point.
        LatLng centre = new CoordinateConverter(set).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(
                Double.parseDouble(school.getString("lat").substring(1)), Double.parseDouble(school.getString("lon").substring(1)))).convert();
        assertEquals(tapped.latitude, centre.latitude, 1e-5);
        assertEquals(tapped.longitude, centre.longitude, 1e-5);
    }

    @Test
    public void aServerErrorCodeIsShown() throws Exception {
        // a watch the account is not bound to
        AppManager.getInstance().getWatchManager().setCurrentWatchId("865000000000003");
        // Built without open() because the list never fills; the wait looks for a toast made of
        // hint, a colon and a space, then server_error_auth, and the list must stay empty.
        ElectronicFenceActivity activity = Robolectric.buildActivity(ElectronicFenceActivity.class).setup().get();
        String expected = activity.getString(R.string.hint) + ": " + activity.getString(R.string.server_error_auth);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_electronic_fence)).getAdapter().getItemCount());
    }
}
