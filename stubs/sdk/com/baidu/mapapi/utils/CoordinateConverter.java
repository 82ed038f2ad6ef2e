// Stand-in for the Baidu map SDK's CoordinateConverter: GPS (WGS-84) points to Baidu's BD-09, by the published formulas (WGS-84 to GCJ-02 to BD-09).
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

    /** GPS: WGS-84; BD09LL: already Baidu's, kept as it is. */
    public enum CoordType {GPS, BD09LL}

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private CoordType from;
    private LatLng point;

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng point) {
        this.point = point;
        return this;
    }

    public LatLng convert() {
        if (point == null) {
            return null;
        }
        if (from != CoordType.GPS) {
            return point;
        }
        // WGS-84 to GCJ-02, as the AMap stand-in converts
        com.amap.api.maps.model.LatLng gcj = new com.amap.api.maps.CoordinateConverter(null)
                .from(com.amap.api.maps.CoordinateConverter.CoordType.GPS)
                .coord(new com.amap.api.maps.model.LatLng(point.latitude, point.longitude))
                .convert();
        double gLat = gcj.latitude;
        double gLng = gcj.longitude;
        // GCJ-02 to BD-09
        double z = Math.sqrt(gLng * gLng + gLat * gLat) + 0.00002 * Math.sin(gLat * X_PI);
        double theta = Math.atan2(gLat, gLng) + 0.000003 * Math.cos(gLng * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
