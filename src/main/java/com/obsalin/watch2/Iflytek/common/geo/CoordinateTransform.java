package com.obsalin.watch2.Iflytek.common.geo;

import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between the map coordinate systems.
 */
public class CoordinateTransform {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * GCJ-02 (AMap) to BD-09 (Baidu) by the published formula; the map has "lat" and "lon".
     */
    public static Map<String, Double> gcjToBaidu(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        Map<String, Double> result = new HashMap<>();
        result.put("lat", z * Math.sin(theta) + 0.006);
        result.put("lon", z * Math.cos(theta) + 0.0065);
        return result;
    }
}
