// Stand-in for the Baidu map SDK's Overlay: something drawn on the map (marker, circle or line).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public abstract class Overlay {
    private static int topOrder;

    View map;
    int zIndex;
    int order = ++topOrder;
    boolean removed;

    /** Overlays of a lower layer draw first: circles, then lines, then markers. */
    abstract int layer();

    abstract void draw(Canvas canvas, Projection projection, Paint paint);

    void changed() {
        if (map != null) {
            map.invalidate();
        }
    }

    void toTop() {
        order = ++topOrder;
        changed();
    }

    public void remove() {
        removed = true;
        changed();
    }
}
