/*
 * Drives the location tab of MainActivity, started through AppStart with the stub backend that
 * AppStartTestBase provides as server, XIAOMING and XIAOHONG. Tests make the server report a
 * position or status, tap the tab's icons, and wait with AppStart.idleUntil until the address text
 * contains an expected part. The maps are read from fl_map_container, whose first child is the
 * AMap view and whose second is the Baidu view. Other tests cover the call icon's permission and
 * number choice, and check that no scheduled task survives once the screen is destroyed.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.AppStartTestBase;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest extends AppStartTestBase {

    /**
     * part is either the location-type label or part of the coordinate text; the wait ends as soon
     * as the address contains it.
     */
    private static void awaitAddress(MainActivity main, final String part) {
        final TextView address = (TextView) main.findViewById(R.id.tv_address);
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return address.getText().toString().contains(part);
            }
        });
    }

    private static AMap amap(MainActivity main) {
        // The cast relies on the AMap view being the container's first child; any other order
        // throws ClassCastException.
        return ((TextureMapView) ((ViewGroup) main.findViewById(R.id.fl_map_container)).getChildAt(0)).getMap();
    }

    @Test
    public void showsThePlaceAndAddressAndRefreshesOnATap() {
        MainActivity main = AppStart.startLoggedIn();
        awaitAddress(main, main.getString(R.string.location_type_gps));
        String first = ((TextView) main.findViewById(R.id.tv_address)).getText().toString();
        assertTrue(first, first.contains("北纬31.8"));
        assertEquals(1, amap(main).getMapScreenMarkers().size());
        double firstLat = amap(main).getMapScreenMarkers().get(0).getPosition().latitude;

        // A report made with 2 as its last argument is expected to show under the LBS label below.
        server.watchReportsPosition(XIAOMING, "N31.9000", "E117.3000", 2);
        main.findViewById(R.id.iv_refresh_icon_slow).performClick();
        awaitAddress(main, main.getString(R.string.location_type_lbs));

        String second = ((TextView) main.findViewById(R.id.tv_address)).getText().toString();
        assertTrue(second, second.contains("北纬31.89"));
        // With a delta of 0.01, the marker must move by more than 0.01 degrees, from about 31.8 to
        // about 31.9.
        assertNotEquals(firstLat, amap(main).getMapScreenMarkers().get(0).getPosition().latitude, 0.01);
    }

    @Test
    public void aGpsFixAfterAWatchSwitchIsShownWithoutLeavingTheTab() {
        MainActivity main = AppStart.startLoggedIn();
        awaitAddress(main, "北纬");
        // Xiaohong's 2G watch, online and picked in the title menu: its LBS fix starts the GPS wait.
        server.watchReportsStatus(XIAOHONG, 35, true);
        main.findViewById(R.id.tv_main_title).performClick();
        AppStart.idle();
        TitlePopMenu menu = (TitlePopMenu) main.getSupportFragmentManager().findFragmentByTag("TitlePopMenu");
        ((RecyclerView) menu.getDialog().findViewById(R.id.rv_pop_menu)).findViewHolderForAdapterPosition(1).itemView.performClick();
        final View gpsHint = main.findViewById(R.id.tv_change_address);
        AppStart.idleUntil(gpsHint::isShown);

        server.watchReportsPosition(XIAOHONG, "N32.1000", "E117.3000", 1);
        // The fake clock moves a minute ahead so that tasks scheduled during the GPS wait run and
        // pick up the new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitAddress(main, "北纬32.09");
        // The address must still be shown after the fix arrives, so the tab was never left.
        assertTrue(main.findViewById(R.id.tv_address).isShown());
    }

    @Test
    public void theMapTypeAndTheMapSourceSwitch() {
        MainActivity main = AppStart.startLoggedIn();
        ViewGroup container = (ViewGroup) main.findViewById(R.id.fl_map_container);
        View amapView = container.getChildAt(0);
        View baiduView = container.getChildAt(1);
        assertEquals(AMap.MAP_TYPE_NORMAL, amap(main).getMapType());

        main.findViewById(R.id.iv_map_type_icon).performClick();
        assertEquals(AMap.MAP_TYPE_SATELLITE, amap(main).getMapType());

        main.findViewById(R.id.iv_map_switch_icon).performClick();
        AppStart.idle();
        // Map source 1 goes with the Baidu view being visible and the AMap view hidden.
        assertEquals(1, AppManager.getInstance().getMapModel().getMapSource());
        assertEquals(View.GONE, amapView.getVisibility());
        assertEquals(View.VISIBLE, baiduView.getVisibility());
        // The place is asked again and drawn on the Baidu map.
        awaitAddress(main, main.getString(R.string.location_type_gps));
        // Exactly one overlay means the place was drawn once on the Baidu map.
        assertEquals(1, ((com.baidu.mapapi.map.TextureMapView) baiduView).getMap().getOverlays().size());
    }

    @Test
    public void theCallIconDialsOneNumberAndOffersThree() {
        MainActivity main = AppStart.startLoggedIn();

        // Xiaohong's watch has one number: it is dialled once the call permission is granted.
        AppManager.getInstance().getWatchManager().setCurrentWatchId(XIAOHONG);
        AppStart.idle();
        main.findViewById(R.id.iv_call_icon).performClick();
        // Robolectric only records the permission request, so the test grants the permission and
        // calls onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13700000002", call.getData().toString());

        // Xiaoming's watch gets a second number besides its own and the short one: a choice of three.
        // The start's watch-list poll ends first, so its older reply can't undo the edit.
        AppStart.awaitWatchList();
        WatchInfo xiaoming = AppManager.getInstance().getWatchManager().getWatchById(XIAOMING);
        // Numbers are separated by "|", so this edit gives the watch three numbers, and the third,
        // 13700000009, sits at row 2.
        xiaoming.setWatchPhone("13700000001|601|13700000009");
        ApiRequest edit = new ApiRequest();
        AppManager.getInstance().getWatchManager().editWatchInfo(edit, xiaoming);
        assertEquals(10000, TestBackend.await(edit).resultCode);
        AppManager.getInstance().getWatchManager().setCurrentWatchId(XIAOMING);
        AppStart.idle();
        main.findViewById(R.id.iv_call_icon).performClick();
        AppStart.idle();

        PhoneSelectDialog dialog = (PhoneSelectDialog) ShadowDialog.getLatestDialog();
        RecyclerView numbers = (RecyclerView) dialog.findViewById(R.id.rv_phone_select);
        assertEquals(3, numbers.getAdapter().getItemCount());
        // Tapping row 2 must dial the third number, so the dialog's rows keep the stored order.
        numbers.findViewHolderForAdapterPosition(2).itemView.performClick();
        call = shadowOf(main).getNextStartedActivity();
        assertEquals("tel:13700000009", call.getData().toString());
    }

    @Test
    public void nothingTicksOnAfterTheScreenIsClosed() {
        // The screen is built directly after login and the watch-list poll, so no AppStart launch
        // runs alongside it.
        TestBackend.login();
        AppStart.awaitWatchList();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // the place is asked at once: the refresh icon starts turning, then the screen closes
        AppStart.idle();
        // Closing the screen straight after its first refresh has started checks that the
        // refresh's tasks are cancelled.
        screen.pause().stop().destroy();
        // The 300 ms real sleep lets in-flight replies post, and ten fake minutes then run
        // anything due. A next task time of zero means nothing is still queued, so every repeating
        // animation or poll must be removed on destroy.
        TestBackend.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
