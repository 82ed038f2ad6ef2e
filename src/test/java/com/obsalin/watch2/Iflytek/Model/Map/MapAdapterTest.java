/*
 * Tests MapAdapter, which places an AMap view (type 0) or a Baidu view (type 1) in a container and
 * turns GPS input into each map's own coordinates. Each test builds a fresh adapter in a
 * Robolectric application. setMapType switches the provider, and the tests read the live map view
 * back as a child of the container. Geocode replies arrive on the main looper, so the test idles
 * it before reading what the callback wrote.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obsalin.watch2.Iflytek.common.geo.CoordinateTransform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapAdapterTest {
    // a GPS fix in Hefei
    private static final double LAT = 31.8206;
    private static final double LNG = 117.2272;

    private Context context;
    private FrameLayout container;
    private MapAdapter map;
    /**
     * One-element arrays let the anonymous callbacks write results that the test method reads
     * afterwards.
     */
    private final int[] code = new int[1];
    private final String[] message = new String[1];

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        container = new FrameLayout(context);
        map = new MapAdapter();
        map.init(context, null, container);
    }

    @Test
    public void viewMarkerSitsAtConvertedPosition() {
        TextView label = new TextView(context);
        label.setText("手表");
        LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(LAT, LNG)).convert();
        // The conversion must move the point by more than 0.001 degree. Otherwise the marker
        // checks below would also pass if the adapter skipped conversion.
        assertTrue(Math.abs(gcj.longitude - LNG) > 0.001);

        map.setMapType(0);
        // The returned value is cast to the provider's own Marker, so its position can be compared
        // with the GCJ point.
        Marker amapMarker = (Marker) map.addViewMarker(LAT, LNG, 11, label, 0.5f, 0.6f, false, 0);
        assertEquals(gcj.latitude, amapMarker.getPosition().latitude, 1e-9);
        assertEquals(gcj.longitude, amapMarker.getPosition().longitude, 1e-9);
        // Adding the marker is expected to also move the camera of the AMap view, the first child,
        // onto that point.
        assertEquals(gcj.latitude, ((TextureMapView) container.getChildAt(0)).getMap().getCameraTarget().latitude, 1e-9);

        // Baidu: GPS to BD-09, the same as AMap's point through gcjToBaidu
        map.setMapType(1);
        com.baidu.mapapi.map.Marker baiduMarker = (com.baidu.mapapi.map.Marker) map.addViewMarker(LAT, LNG, 11, label, 0.5f, 0.6f, false, 0);
        // gcjToBaidu returns a map keyed "lat" and "lon".
        Map<String, Double> bd = CoordinateTransform.gcjToBaidu(gcj.latitude, gcj.longitude);
        assertEquals(bd.get("lat"), baiduMarker.getPosition().latitude, 1e-9);
        assertEquals(bd.get("lon"), baiduMarker.getPosition().longitude, 1e-9);
    }

    @Test
    public void aTapOnTheBaiduMapIsReportedInItsOwnCoordinates() {
        map.setMapType(1);
        map.moveCamera(LAT, LNG, 11);
        final double[] clicked = new double[2];
        map.setMapClickListener(new MapAdapter.MapClickCallback() {
            @Override
            public void onMapClicked(double lat, double lng) {
                clicked[0] = lat;
                clicked[1] = lng;
            }
        });
        // After the switch the Baidu view is the last child; the AMap view may still come before
        // it.
        com.baidu.mapapi.map.TextureMapView view = (com.baidu.mapapi.map.TextureMapView) container.getChildAt(container.getChildCount() - 1);
        // An ACTION_UP at screen point (0, 0) stands in for the tap. The expected value comes from
        // the view's own projection, so the callback must pass Baidu coordinates through
        // unconverted.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        com.baidu.mapapi.model.LatLng tapped = view.getMap().getProjection().fromScreenLocation(new android.graphics.Point(0, 0));
        assertEquals(tapped.latitude, clicked[0], 1e-9);
        assertEquals(tapped.longitude, clicked[1], 1e-9);
    }

    @Test
    public void reverseGeocodeAnswersAddressOrErrorCategory() {
        for (int type = 0; type <= 1; type++) {
            map.setMapType(type);
            map.setGeocodeListener(new MapAdapter.GeocodeCallback() {
                @Override
                public void onGeocodeResult(int errorCategory, String msg) {
                    code[0] = errorCategory;
                    message[0] = msg;
                }
            });
            // The call is asynchronous: code stays 0 until the main looper is idled.
            map.reverseGeocode(LAT, LNG, 11);
            assertEquals(0, code[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10000, code[0]);
            // The message argument makes a failure show the text that came back.
            assertTrue(message[0], message[0].startsWith("北纬31.8") && message[0].contains("东经117.2"));

            // Latitude 95 and longitude 200 are out of range. Each provider is expected to report
            // category 16 with its own error text: "1901" from AMap and "SEARCH_OPTION_ERROR" from
            // Baidu.
            map.reverseGeocode(95, 200, 10);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(16, code[0]);
            assertEquals(type == 0 ? "1901" : "SEARCH_OPTION_ERROR", message[0]);
            // The reset lets the next provider's first check of 0 prove that its answer has not
            // arrived yet.
            code[0] = 0;
        }
    }
}
