/*
 * Keeps the chosen map provider in preferences and announces changes through mapSourceChanged. It
 * also holds the default camera and the user's offline city, and fills a caller's request with the
 * watch's location history. The source is read from PreferenceStore on every call rather than
 * cached, so getMapSource always reflects the last setMapSource. For locations, the caller builds
 * the ApiRequest and adds its own callbacks before calling requestLocations. The parser added here
 * runs first and leaves the result in request.extras for those callbacks.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.PublishSubject;

/**
 * Which map the app shows (0 AMap, 1 Baidu, kept across starts), where the map starts, and the
 * watch's location history.
 */
public class MapModel extends ResultParser {
    public static final int MAP_SOURCE_AMAP = 0;
    public static final int MAP_SOURCE_BAIDU = 1;
    private static final String KEY_MAP_SOURCE = "map_source";

    /**
     * Fires the new source after setMapSource changes it.
     */
    public final PublishSubject<Integer> mapSourceChanged = PublishSubject.create();

    /**
     * The camera before the watch has a place: Beijing, in GPS coordinates (coordinate type 11).
     */
    public final double defaultLatitude = 39.9075;
    public final double defaultLongitude = 116.39723;
    public final float defaultZoomLevel = 12f;

    /**
     * The offline-map city where the user is, marked in the city list; null when unknown.
     */
    public OfflineMapCity localCity;

    public int getMapSource() {
        // The value is read back as a long and narrowed to int; it falls back to MAP_SOURCE_AMAP
        // when nothing has been stored yet.
        return (int) PreferenceStore.getLong(KEY_MAP_SOURCE, MAP_SOURCE_AMAP);
    }

    public void setMapSource(int source) {
        // Comparing with the stored value means that choosing the current source again neither
        // writes nor emits, so subscribers only hear real changes.
        if (source != getMapSource()) {
            PreferenceStore.put(KEY_MAP_SOURCE, source);
            // Emitting after the write means a subscriber that calls getMapSource already sees the
            // new value.
            mapSourceChanged.onNext(source);
        }
    }

    /**
     * The current watch's positions from begin to end (seconds), oldest first, in
     * extras["locations"] as a List of LocationInfo. A begin after the end gets 52001.
     */
    public void requestLocations(final ApiRequest request, long beginSeconds, long endSeconds) {
        request.url = "https://api.smartwatch.example/watch/getlocations";
        request.params.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        request.params.put("begintime", String.valueOf(beginSeconds));
        request.params.put("endtime", String.valueOf(endSeconds));
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        // Added last, so it runs before the caller's callbacks (the queue calls them backwards).
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Callbacks also run for the Getting state, when there is no reply yet; only
                // finished requests are parsed.
                if (!request.isFinished()) {
                    return;
                }
                // This must run before the check below, because resultCode stays -1 until
                // mapResultCode sets it.
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    List<LocationInfo> locations = new ArrayList<>();
                    JSONArray list = JSONObject.parseObject(request.responseBody).getJSONArray("list");
                    // The null test sits in the loop condition, so a reply without "list" still
                    // yields an empty list instead of failing.
                    for (int i = 0; list != null && i < list.size(); i++) {
                        locations.add(new LocationInfo(list.getJSONObject(i)));
                    }
                    // Only a 10000 result puts "locations" in extras; callers must check
                    // resultCode before reading it.
                    request.extras.put("locations", locations);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }
}
