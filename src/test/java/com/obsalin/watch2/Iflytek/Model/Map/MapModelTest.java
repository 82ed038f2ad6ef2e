/*
 * Checks MapModel's map source and how places with hemisphere letters are parsed. The source
 * starts at 0, is stored so a new MapModel reads it back, and is announced on mapSourceChanged
 * only when it really changes. "S" and "W" prefixes become negative numbers in both LocationInfo
 * and ElectronicFenceInfo.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class MapModelTest {

    @Test
    public void mapSourceIsKeptAndAnnounced() {
        AppManager.init(RuntimeEnvironment.getApplication());
        MapModel model = AppManager.getInstance().getMapModel();
        final List<Integer> seen = new ArrayList<>();
        // Subscribing before any change lets seen count every announcement.
        model.mapSourceChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer source) {
                seen.add(source);
            }
        });
        assertEquals(0, model.getMapSource());
        model.setMapSource(1);
        // Setting the same value again must not announce, so seen stays at one entry.
        model.setMapSource(1);
        assertEquals(1, new MapModel().getMapSource());
        assertEquals(1, seen.size());
    }

    @Test
    public void southernAndWesternPlacesKeepTheirSigns() {
        JSONObject place = JSON.parseObject("{\"lat\": \"S22.5\", \"lon\": \"W113.2\"}");
        LocationInfo location = new LocationInfo(place);
        ElectronicFenceInfo fence = new ElectronicFenceInfo(place);
        assertEquals(-22.5, location.getFormatLat(), 0);
        assertEquals(-113.2, location.getFormatLng(), 0);
        assertEquals(-22.5, fence.getFormatLat(), 0);
        assertEquals(-113.2, fence.getFormatLng(), 0);
    }
}
