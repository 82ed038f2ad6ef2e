// Stand-in for the AMap map SDK's UiSettings: the map's control settings, kept as set.
package com.amap.api.maps;

public class UiSettings {
    private int zoomPosition;
    private boolean rotateGesturesEnabled = true;

    /**
     * Only stored here; AMap's UiSettings moves the zoom buttons on the map.
     */
    public void setZoomPosition(int position) {
        zoomPosition = position;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
