// Stand-in for the Baidu map SDK's Marker: an image pinned to a point of the map at its anchor.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    Marker(LatLng position, BitmapDescriptor icon, float anchorU, float anchorV) {
        this.position = position;
        this.icon = icon;
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    /** Draws it above every other marker. */
    public void setToTop() {
        toTop();
    }

    public LatLng getPosition() {
        return position;
    }

    /** Where the icon is on the screen, or null without one. */
    RectF bounds(Projection projection) {
        Bitmap b = icon == null ? null : icon.getBitmap();
        if (b == null) {
            return null;
        }
        Point p = projection.toScreenLocation(position);
        float left = p.x - anchorU * b.getWidth();
        float top = p.y - anchorV * b.getHeight();
        return new RectF(left, top, left + b.getWidth(), top + b.getHeight());
    }

    @Override
    int layer() {
        return 2;
    }

    @Override
    void draw(Canvas canvas, Projection projection, Paint paint) {
        RectF r = bounds(projection);
        if (r != null) {
            canvas.drawBitmap(icon.getBitmap(), r.left, r.top, null);
        }
    }
}
