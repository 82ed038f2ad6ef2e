/*
 * Converts points between GCJ-02, BD-09 and WGS-84 as maps holding "lat" and "lon". The first two
 * conversions use closed formulas; the GPS step uses the AMap converter.
 */
package com.obsalin.watch2.Iflytek.common.geo;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between the map coordinate systems.
 */
public class CoordinateTransform {

    /**
     * Scale for the small sine and cosine corrections: π · 3000 / 180.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * GCJ-02 (AMap) to BD-09 (Baidu) by the published formula; the map has "lat" and "lon".
     */
    public static Map<String, Double> gcjToBaidu(double lat, double lon) {
        // The point's radius and angle are each nudged by a small periodic term, then shifted by
        // fixed offsets.
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        Map<String, Double> result = new HashMap<>();
        result.put("lat", z * Math.sin(theta) + 0.006);
        result.put("lon", z * Math.cos(theta) + 0.0065);
        return result;
    }

    /**
     * BD-09 (Baidu) to GPS (WGS-84): the published formula back to GCJ-02, then the AMap
     * converter's GPS offset at that point taken off; the map has "lat" and "lon".
     */
    public static Map<String, Double> baiduToGps(Context context, double lat, double lon) {
        // Undoes gcjToBaidu in reverse order: first the fixed offsets, then the periodic terms.
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        LatLng gcj = new LatLng(z * Math.sin(theta), z * Math.cos(theta));
        // The converter treats gcj as a GPS point and returns it shifted; that same shift is then
        // taken off gcj.
        LatLng shifted = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(gcj).convert();
        Map<String, Double> result = new HashMap<>();
        // Example: a gcj latitude of 30.0000 shifted to 29.9980 gives 2 * 30.0000 - 29.9980 =
        // 30.0020.
        result.put("lat", 2 * gcj.latitude - shifted.latitude);
        result.put("lon", 2 * gcj.longitude - shifted.longitude);
        return result;
    }
}
