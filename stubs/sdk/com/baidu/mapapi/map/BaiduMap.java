// Stand-in for the Baidu map SDK's BaiduMap: the map's status (centre, zoom, type) and overlays, drawn plainly by its TextureMapView.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    private static final float MIN_ZOOM = 4f;
    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(39.915119, 116.403963);
    private float zoom = 12f;
    private int mapType = MAP_TYPE_NORMAL;
    private final List<Overlay> overlays = new ArrayList<>();
    private OnMapLoadedCallback loadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    BaiduMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Called once, when the view first has its size. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    void loaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        view.invalidate();
    }

    /** Moves at once. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.build();
        o.map = view;
        overlays.add(o);
        view.invalidate();
        return o;
    }

    /** Removes every overlay. */
    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    /** The overlays not removed, in drawing order. */
    public List<Overlay> getOverlays() {
        List<Overlay> list = new ArrayList<>();
        for (Overlay o : overlays) {
            if (!o.removed) {
                list.add(o);
            }
        }
        Collections.sort(list, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                if (a.layer() != b.layer()) {
                    return a.layer() - b.layer();
                }
                return a.zIndex != b.zIndex ? a.zIndex - b.zIndex : a.order - b.order;
            }
        });
        return list;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** A tap: the top marker under it gets it first, otherwise the map. */
    void tap(float x, float y) {
        Projection proj = getProjection();
        List<Overlay> list = getOverlays();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof Marker) {
                RectF r = ((Marker) list.get(i)).bounds(proj);
                if (r != null && r.contains(x, y)) {
                    if (markerClickListener != null) {
                        markerClickListener.onMarkerClick((Marker) list.get(i));
                    }
                    return;
                }
            }
        }
        // onMapPoiClick is never called here, as this map shows no places; Baidu's map calls it
        // when a labelled place is tapped.
        if (mapClickListener != null) {
            mapClickListener.onMapClick(proj.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void draw(Canvas canvas) {
        // Only a flat colour, with no tiles, roads or labels; Baidu's map draws its tile layers
        // for both map types.
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF35513A : 0xFFF5F3F0);
        Projection proj = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Overlay o : getOverlays()) {
            o.draw(canvas, proj, paint);
        }
    }
}
