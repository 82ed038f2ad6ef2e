/*
 * Checks the track screen against the stub server, which setUp starts and logs into and tearDown
 * stops for each test. Three positions are reported for the current watch and the screen is
 * opened. Once its summary fills, the map must hold one polyline of three points. Swapping the
 * begin and end fields then turns the query into a reversed range, which must raise the time-order
 * toast and leave the drawn line as it was.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackActivityTest {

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

    @Test
    public void drawsTheRangeAndRefusesAReversedOne() {
        String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        server.watchReportsPosition(watchId, "N31.8206", "E117.2272", 1);
        server.watchReportsPosition(watchId, "N31.8250", "E117.2300", 1);
        server.watchReportsPosition(watchId, "N31.8301", "E117.2355", 2);

        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class).setup().get();
        TextView summary = (TextView) activity.findViewById(R.id.tv_track_summary);
        // The fetch replies off the main thread, so this polls. Each round idles the looper to
        // deliver posted results and sleeps 5 ms, giving up after 1000 rounds (about 5 s) and
        // letting the assert below report the text.
        for (int i = 0; i < 1000 && summary.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(summary.getText().toString(), summary.getText().toString().startsWith("共3个位置"));
        // The map view is the first child of the fl_track_map container.
        AMap map = ((TextureMapView) ((ViewGroup) activity.findViewById(R.id.fl_track_map)).getChildAt(0)).getMap();
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        EditText begin = (EditText) activity.findViewById(R.id.et_track_begin);
        EditText end = (EditText) activity.findViewById(R.id.et_track_end);
        String first = begin.getText().toString();
        begin.setText(end.getText());
        end.setText(first);
        activity.findViewById(R.id.btn_track_query).performClick();
        String refused = activity.getString(R.string.get_location_error_time_order);
        // String.valueOf turns a missing toast into "null", so contains never throws while
        // waiting.
        for (int i = 0; i < 1000 && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains(refused); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains(refused));
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
    }
}
