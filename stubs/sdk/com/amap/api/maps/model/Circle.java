// Stand-in for the AMap map SDK's Circle: a circle on the map, in metres around its centre.
package com.amap.api.maps.model;

import android.view.View;

public class Circle {
    private final View map;
    private LatLng center;
    private double radius;
    /**
     * Fixed once made; AMap's Circle can change its fill colour and stroke width later.
     */
    private final int fillColor;
    private final float strokeWidth;

    /** Made by the map, which the circle redraws when it changes. */
    public Circle(CircleOptions options, View map) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        map.invalidate();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        map.invalidate();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
