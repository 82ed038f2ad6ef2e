// Stand-in for the Baidu map SDK's UiSettings: the map's control settings, kept as set.
package com.baidu.mapapi.map;

/**
 * Stored, never applied, unlike the SDK.
 */
public class UiSettings {
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
