// Stand-in for the AMap map SDK's Marker: an image pinned to a point of the map at its anchor.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public class Marker {
    private static int topOrder;

    private final View map;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private int order = ++topOrder;
    private boolean removed;

    /** Made by the map, which the marker redraws when it changes. */
    public Marker(MarkerOptions options, View map) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.invalidate();
    }

    /** Draws it above every other marker. */
    public void setToTop() {
        order = ++topOrder;
        map.invalidate();
    }

    public void remove() {
        removed = true;
        map.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    /** The icon's bitmap, or null. */
    public Bitmap getBitmap() {
        return icon == null ? null : icon.getBitmap();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    /** Higher draws later, above lower ones. */
    public int getOrder() {
        return order;
    }

    public boolean isRemoved() {
        return removed;
    }
}
