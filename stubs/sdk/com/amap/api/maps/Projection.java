// Stand-in for the AMap map SDK's Projection: screen pixels to map points and back (Web Mercator, 256-pixel tiles).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {
    private final LatLng center;
    private final double scale;
    private final int width;
    private final int height;

    Projection(LatLng center, float zoom, int width, int height) {
        this.center = center;
        this.scale = 256 * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    /**
     * Bearing and tilt play no part here; AMap's projection follows the camera's rotation and
     * tilt.
     */
    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(x(p.longitude) - x(center.longitude) + width / 2.0),
                (int) Math.round(y(p.latitude) - y(center.latitude) + height / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double wx = x(center.longitude) + p.x - width / 2.0;
        double wy = y(center.latitude) + p.y - height / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale))));
        return new LatLng(lat, wx / scale * 360 - 180);
    }

    /** Pixels on the screen for a distance in metres at the given latitude. */
    public float toScreenDistance(double metres, double latitude) {
        return (float) (metres / (40075016.686 * Math.cos(Math.toRadians(latitude)) / scale));
    }

    private double x(double lng) {
        return (lng + 180) / 360 * scale;
    }

    private double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
    }
}
