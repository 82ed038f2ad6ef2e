/*
 * Wraps two map SDKs, AMap and Baidu Maps, behind one API. Callers can draw circles, markers and
 * polylines, move the camera, zoom, switch to satellite tiles and reverse-geocode without knowing
 * which SDK is on screen. init builds both map views in the same container, and setMapType picks
 * the visible one; every later call switches on that stored type and touches only that SDK's map.
 * Input coordinates arrive as lat/lng plus a coordType and pass through toAMapLatLng or
 * toBaiduLatLng. Overlays come back as plain Object handles that callers pass back to the setters,
 * which check the runtime type before casting.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.storage.ErrorCodes;
import com.obsalin.watch2.Iflytek.common.geo.CoordinateTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Owns both SDK map objects for its whole lifetime. Callers must run init first, then setMapType,
 * then any drawing call, and must forward the host's lifecycle to resume, pause and destroy.
 */
public class MapAdapter {
    private TextureMapView aMapView;
    private AMap aMap;
    /**
     * Holds only the descriptor made by the most recent addBitmapMarker or addViewMarker call on
     * AMap; destroy recycles this one.
     */
    private BitmapDescriptor aMarkerIcon;
    /**
     * Created by setGeocodeListener while AMap is active; reverseGeocode uses it, so that call
     * must come first.
     */
    private GeocodeSearch geocodeSearch;

    private com.baidu.mapapi.map.TextureMapView baiduMapView;
    private BaiduMap baiduMap;
    /**
     * Holds only the descriptor from the most recent Baidu marker call; destroy recycles this one.
     */
    private com.baidu.mapapi.map.BitmapDescriptor baiduMarkerIcon;
    /**
     * Created by setGeocodeListener while Baidu is active; reverseGeocode and destroy both use it.
     */
    private GeoCoder geoCoder;

    // 0: 高德, 1: 百度
    private int mapType;
    /**
     * Target zoom stored by setZoomLevel and applied to the map only by applyZoomLevel.
     */
    private float zoomLevel = 0;
    /**
     * Polyline vertices gathered by addPoint, already in the AMap coordinate system; they are kept
     * until clearPoints, even after addPolyline or clearMap.
     */
    private List<LatLng> aPoints = new ArrayList<>();
    /**
     * Baidu counterpart of aPoints, holding points already converted by toBaiduLatLng.
     */
    private List<com.baidu.mapapi.model.LatLng> baiduPoints = new ArrayList<>();
    /**
     * Set in init; GeocodeSearch and the AMap coordinate converters need it later.
     */
    private Context context;

    /**
     * Receives the SDK's own marker object, either an AMap Marker or a Baidu Marker depending on
     * the active map.
     */
    public interface MarkerClickCallback {
        void onMarkerClicked(Object marker);
    }

    /**
     * Inside AMap's data coverage, a tap on AMap is converted to Baidu coordinates first, so both
     * maps report Baidu coordinates there; outside coverage the raw AMap value is passed.
     */
    public interface MapClickCallback {
        void onMapClicked(double lat, double lng);
    }

    /**
     * errorCategory is 10000 with the address as msg on success; otherwise it is a category from
     * ErrorCodes, or 17 when Baidu returns no result, and msg carries the raw error.
     */
    public interface GeocodeCallback {
        void onGeocodeResult(int errorCategory, String msg);
    }

    /**
     * Must run before any other method. It creates both SDK map views, adds both at full size to
     * the container and disables rotate gestures on each; Baidu's compass is also hidden.
     */
    public void init(Context context, Bundle savedInstanceState, ViewGroup mapViewContainer) {
        this.context = context;

        // 高德
        aMapView = new TextureMapView(context);
        // AMap's view needs onCreate with the saved state before getMap is used.
        aMapView.onCreate(savedInstanceState);
        mapViewContainer.addView(aMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        aMap = aMapView.getMap();
        UiSettings aUiSettings = aMap.getUiSettings();
        aUiSettings.setZoomPosition(1);
        aUiSettings.setRotateGesturesEnabled(false);

        // 百度
        baiduMapView = new com.baidu.mapapi.map.TextureMapView(context);
        mapViewContainer.addView(baiduMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baiduMap = baiduMapView.getMap();
        // The Baidu zoom controls are placed only after the map has loaded, because the view's
        // width and height are read here. For example, a 400×600 px view with size_44 and size_40
        // resolving to 44 and 40 px puts them at (356, 260).
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                int offSet = context.getResources().getDimensionPixelOffset(R.dimen.size_40);
                baiduMapView.setZoomControlsPosition(new Point(baiduMapView.getWidth() - context.getResources().getDimensionPixelOffset(R.dimen.size_44), (baiduMapView.getHeight() / 2) - offSet));
            }
        });
        com.baidu.mapapi.map.UiSettings baiduUiSettings = baiduMap.getUiSettings();
        baiduUiSettings.setCompassEnabled(false);
        baiduUiSettings.setRotateGesturesEnabled(false);
    }

    /**
     * Shows the chosen view and hides the other with GONE. An unmatched value is still stored but
     * leaves both visibilities as they were, so later calls fall through their switches and do
     * nothing. Listeners and geocoders bound earlier stay on the previous map, so set them again
     * after switching.
     */
    public void setMapType(int mType) {
        this.mapType = mType;
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                aMapView.setVisibility(View.VISIBLE);
                baiduMapView.setVisibility(View.GONE);
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                aMapView.setVisibility(View.GONE);
                baiduMapView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Both views get the lifecycle call, whichever one is visible.
     */
    public void resume() {
        aMapView.onResume();
        baiduMapView.onResume();
    }

    public void pause() {
        aMapView.onPause();
        baiduMapView.onPause();
    }

    /**
     * Recycles only the icons still held in the fields, the ones from the latest marker calls;
     * icons built by setMarkerIcon are not held. The GeoCoder is destroyed only if
     * setGeocodeListener created it for Baidu.
     */
    public void destroy() {
        aMapView.onDestroy();
        if (aMarkerIcon != null) {
            aMarkerIcon.recycle();
        }
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        if (baiduMarkerIcon != null) {
            baiduMarkerIcon.recycle();
        }
        baiduMapView.onDestroy();
    }

    /**
     * Pans without changing zoom; duration is in milliseconds. Nothing happens if coordType is
     * neither 10 nor 11.
     */
    public void animateCamera(double lat, double lng, int coordType, long duration) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null) {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(aLatLng), duration, null);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null) {
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(baiduLatLng), (int) duration);
                }
                break;
        }
    }

    /**
     * Same conversion and branching as animateCamera, but the camera jumps at once instead of
     * animating.
     */
    public void moveCamera(double lat, double lng, int coordType) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null) {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(aLatLng));
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null) {
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(baiduLatLng));
                }
                break;
        }
    }

    /**
     * 添加圆形Marker
     */
    public Object addCircle(double lat, double lng, int coordType, double radius, int fillColor) {
        // Returns the SDK circle, an AMap Circle or a Baidu Overlay, as a handle for
        // setCircleCenter and setCircleRadius. It returns null when the coordinate cannot be
        // converted or no map type matches. The AMap circle is drawn with no stroke, and the Baidu
        // radius is truncated to an int, so 35.7 becomes 35.
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null) {
                    CircleOptions circleOptions = new CircleOptions().center(aLatLng).radius(radius).fillColor(fillColor).strokeWidth(0);
                    // 当前点位置
                    return aMap.addCircle(circleOptions);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null) {
                    com.baidu.mapapi.map.CircleOptions cOpts = new com.baidu.mapapi.map.CircleOptions()
                            .center(baiduLatLng)
                            .radius((int) radius)
                            .fillColor(fillColor);
                    // 当前点位置
                    return baiduMap.addOverlay(cOpts);
                }
                break;
        }
        return null;
    }

    /**
     * 设置Circle的中心点位置
     */
    public void setCircleCenter(double lat, double lng, int coordType, Object circle) {
        // The handle must come from addCircle on the same map; null or a handle of the other SDK's
        // type is ignored.
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null && circle instanceof Circle) {
                    ((Circle) circle).setCenter(aLatLng);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null && circle instanceof com.baidu.mapapi.map.Circle) {
                    ((com.baidu.mapapi.map.Circle) circle).setCenter(baiduLatLng);
                }
                break;
        }
    }

    /**
     * 设置Circle的半径
     */
    public void setCircleRadius(int radius, Object circle) {
        // A radius needs no coordinate conversion, so only the handle's runtime type is checked.
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                if (circle instanceof Circle) {
                    ((Circle) circle).setRadius(radius);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                if (circle instanceof com.baidu.mapapi.map.Circle) {
                    ((com.baidu.mapapi.map.Circle) circle).setRadius(radius);
                }
                break;
        }
    }

    /**
     * 图片Marker显示在屏幕中心
     */
    public Object addBitmapMarker(double lat, double lng, int coordType, Bitmap bitmap, float anchorU, float anchorV, boolean aniShowEnabled, long withdrawalDuration) {
        // Centers the camera on the point, builds a descriptor from the bitmap and adds a
        // non-draggable marker anchored at (anchorU, anchorV) as fractions of the icon; for
        // example, (0.5, 1) puts the bottom middle of the icon on the point. It returns the
        // marker, or null when the point cannot be converted.
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null) {
                    // Centering the camera first also sets the projection that animateMarker uses
                    // to compute its start point 100 px above the marker.
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(aLatLng));
                    // 设置marker
                    aMarkerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
                    // 设置marker覆盖物
                    MarkerOptions markerOption = new MarkerOptions()
                            .position(aLatLng)
                            .icon(aMarkerIcon)
                            .anchor(anchorU, anchorV)
                            .draggable(false);
                    // 在地图上添加marker
                    Marker marker = aMap.addMarker(markerOption);
                    // The drop animation and the timed removal are independent, so both may run on
                    // one marker.
                    if (aniShowEnabled) {
                        animateMarker(aLatLng.latitude, aLatLng.longitude, marker);
                    }
                    // A withdrawalDuration of zero or less keeps the marker until something else
                    // removes it, such as clearMap.
                    if (withdrawalDuration > 0) {
                        removeMarkerDelayed(marker, withdrawalDuration);
                    }
                    return marker;
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null) {
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(baiduLatLng));
                    // 设置marker
                    baiduMarkerIcon = com.baidu.mapapi.map.BitmapDescriptorFactory.fromBitmap(bitmap);
                    // 设置marker覆盖物
                    com.baidu.mapapi.map.MarkerOptions markerOption = new com.baidu.mapapi.map.MarkerOptions()
                            .position(baiduLatLng)
                            .icon(baiduMarkerIcon)
                            .anchor(anchorU, anchorV)
                            .draggable(false);
                    // Baidu returns a generic Overlay, which for MarkerOptions is a Marker at
                    // runtime; animateMarker and removeMarkerDelayed check for that type before
                    // casting.
                    com.baidu.mapapi.map.Overlay baiduMarker = baiduMap.addOverlay(markerOption);
                    if (aniShowEnabled) {
                        animateMarker(baiduLatLng.latitude, baiduLatLng.longitude, baiduMarker);
                    }
                    if (withdrawalDuration > 0) {
                        removeMarkerDelayed(baiduMarker, withdrawalDuration);
                    }
                    return baiduMarker;
                }
                break;
        }
        return null;
    }

    /**
     * Same flow as addBitmapMarker, except that the View is turned into the icon descriptor here,
     * when the marker is added.
     */
    public Object addViewMarker(double lat, double lng, int coordType, View view, float anchorU, float anchorV, boolean aniShowEnabled, long withdrawalDuration) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null) {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(aLatLng));
                    // 设置marker
                    aMarkerIcon = BitmapDescriptorFactory.fromView(view);
                    // 设置marker覆盖物
                    MarkerOptions markerOption = new MarkerOptions()
                            .position(aLatLng)
                            .icon(aMarkerIcon)
                            .anchor(anchorU, anchorV)
                            .draggable(false);
                    // 在地图上添加marker
                    Marker marker = aMap.addMarker(markerOption);
                    if (aniShowEnabled) {
                        animateMarker(aLatLng.latitude, aLatLng.longitude, marker);
                    }
                    if (withdrawalDuration > 0) {
                        removeMarkerDelayed(marker, withdrawalDuration);
                    }
                    return marker;
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null) {
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(baiduLatLng));
                    // 设置marker
                    baiduMarkerIcon = com.baidu.mapapi.map.BitmapDescriptorFactory.fromView(view);
                    // 设置marker覆盖物
                    com.baidu.mapapi.map.MarkerOptions markerOption = new com.baidu.mapapi.map.MarkerOptions()
                            .position(baiduLatLng)
                            .icon(baiduMarkerIcon)
                            .anchor(anchorU, anchorV)
                            .draggable(false);
                    com.baidu.mapapi.map.Overlay baiduMarker = baiduMap.addOverlay(markerOption);
                    if (aniShowEnabled) {
                        animateMarker(baiduLatLng.latitude, baiduLatLng.longitude, baiduMarker);
                    }
                    if (withdrawalDuration > 0) {
                        removeMarkerDelayed(baiduMarker, withdrawalDuration);
                    }
                    return baiduMarker;
                }
                break;
        }
        return null;
    }

    /**
     * Creates the geocoder for the active map only and routes its reverse-geocode replies to the
     * callback. Call it again after setMapType to get one for the other map; each call replaces
     * the searcher stored earlier.
     */
    public void setGeocodeListener(GeocodeCallback geocodeListener) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                geocodeSearch = new GeocodeSearch(context);
                geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                    @Override
                    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                        String geocodeResultString;
                        int errorCategory;
                        // A code of 1000 is treated as success here. A result without a formatted
                        // address counts as a failure, and its code goes through
                        // ErrorCodes.categoryOfCode.
                        if (i == 1000 && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                                && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                            errorCategory = 10000;
                            geocodeResultString = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                        } else {
                            errorCategory = ErrorCodes.categoryOfCode(i);
                            geocodeResultString = String.valueOf(i);
                        }
                        geocodeListener.onGeocodeResult(errorCategory, geocodeResultString);
                    }

                    // Forward geocoding is not used, so this callback is empty.
                    @Override
                    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                    }
                });
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                geoCoder = GeoCoder.newInstance();
                geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                    @Override
                    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

                    }

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                        String geocodeResultString;
                        int errorCategory;
                        // A null result has no error code to map, so the fixed category 17 and an
                        // empty message are reported.
                        if (reverseGeoCodeResult != null) {
                            if (reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR && reverseGeoCodeResult.getAddress() != null) {
                                errorCategory = 10000;
                                geocodeResultString = reverseGeoCodeResult.getAddress();
                            } else {
                                errorCategory = ErrorCodes.categoryOfError(reverseGeoCodeResult.error);
                                geocodeResultString = String.valueOf(reverseGeoCodeResult.error);
                            }
                        } else {
                            errorCategory = 17;
                            geocodeResultString = "";
                        }
                        geocodeListener.onGeocodeResult(errorCategory, geocodeResultString);
                    }
                });
                break;
        }

    }

    /**
     * Builds a new descriptor on each call and does not keep it in a field, so destroy never
     * recycles it; handles of the other SDK's type are ignored.
     */
    public void setMarkerIcon(Bitmap bitmap, Object markerObj) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                if (markerObj instanceof Marker) {
                    ((Marker) markerObj).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                if (markerObj instanceof com.baidu.mapapi.map.Marker) {
                    ((com.baidu.mapapi.map.Marker) markerObj).setIcon(com.baidu.mapapi.map.BitmapDescriptorFactory.fromBitmap(bitmap));
                }
                break;
        }
    }

    /**
     * Returning true marks the tap as handled, so the SDK's default marker behaviour does not run.
     * The callback gets the SDK marker object.
     */
    public void setMarkerClickListener(MarkerClickCallback markerClickListener) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (marker != null) {
                            markerClickListener.onMarkerClicked(marker);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.baidu.mapapi.map.Marker marker) {
                        if (marker != null) {
                            markerClickListener.onMarkerClicked(marker);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                break;
        }

    }

    /**
     * Binds to the map that is active now; after setMapType switches maps, this must be called
     * again.
     */
    public void setMapClickListener(MapClickCallback mapClickListener) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // 坐标类型10: 不做GPS转换
                        if (isOutsideAMapCoverage(latLng.latitude, latLng.longitude, 10)) {
                            mapClickListener.onMapClicked(latLng.latitude, latLng.longitude);
                        } else {
                            // Inside coverage the tapped GCJ point is converted to Baidu
                            // coordinates, and the "lat" and "lon" entries of the returned map are
                            // passed on.
                            Map<String, Double> baiduCoords = CoordinateTransform.gcjToBaidu(latLng.latitude, latLng.longitude);
                            mapClickListener.onMapClicked(baiduCoords.get("lat"), baiduCoords.get("lon"));
                        }
                    }
                });
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(com.baidu.mapapi.model.LatLng latLng) {
                        // the Baidu map's own coordinates are Baidu ones already
                        mapClickListener.onMapClicked(latLng.latitude, latLng.longitude);
                    }

                    // Returning false leaves POI taps unhandled by this adapter.
                    @Override
                    public boolean onMapPoiClick(MapPoi mapPoi) {
                        return false;
                    }
                });
                break;
        }
    }

    /**
     * Runs asynchronously: the answer arrives later through the callback set by
     * setGeocodeListener, which must have been called for the same map type.
     */
    public void reverseGeocode(double lat, double lng, int coordType) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null) {
                    // The AMap query searches within 200 metres and declares the point to be in
                    // AMap coordinates, which matches what toAMapLatLng produces.
                    RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(aLatLng.latitude, aLatLng.longitude), 200, GeocodeSearch.AMAP);
                    geocodeSearch.getFromLocationAsyn(query);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null) {
                    ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption().location(baiduLatLng);
                    geoCoder.reverseGeoCode(reverseGeoCodeOption);
                }
                break;
        }
    }

    /**
     * 添加point
     */
    public void addPoint(double lat, double lng, int coordType) {
        // Points are stored in the active map's coordinate system. A point that fails conversion
        // is dropped without notice, so the polyline leaves it out.
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null) {
                    aPoints.add(aLatLng);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null) {
                    baiduPoints.add(baiduLatLng);
                }
                break;
        }
    }

    /**
     * Clears only the active map's list; after switching maps, the other list keeps its points.
     */
    public void clearPoints() {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                aPoints.clear();
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                baiduPoints.clear();
                break;
        }

    }

    /**
     * 添加Polyline
     */
    public void addPolyline(float lineWeight, int lineColor, float zIndex) {
        // Draws all points gathered so far as one line, and only when there are at least two. The
        // list is not cleared, so a second call redraws the same points plus any new ones. Baidu
        // takes the width and zIndex as ints, so 4.8 becomes 4.
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                if (aPoints != null && aPoints.size() > 1) {
                    PolylineOptions polylineOption = new PolylineOptions().
                            width(lineWeight).
                            color(lineColor).
                            addAll(aPoints).
                            zIndex(zIndex);
                    aMap.addPolyline(polylineOption);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                if (baiduPoints != null && baiduPoints.size() > 1) {
                    com.baidu.mapapi.map.PolylineOptions polylineOption = new com.baidu.mapapi.map.PolylineOptions().
                            width((int) lineWeight).
                            color(lineColor).
                            points(baiduPoints).
                            zIndex((int) zIndex);
                    baiduMap.addOverlay(polylineOption);
                }
                break;
        }
    }

    /**
     * Removes every overlay from the active map, including markers and circles whose handles
     * callers may still hold; the point lists are not touched.
     */
    public void clearMap() {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                aMap.clear();
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                baiduMap.clear();
                break;
        }
    }

    /**
     * Asks the SDK for its maximum zoom, and returns 0 when the map type matches neither case.
     */
    public float getMaxZoomLevel() {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                return aMap.getMaxZoomLevel();
            case MapModel.MAP_SOURCE_BAIDU:
                return baiduMap.getMaxZoomLevel();
        }
        return 0.0f;

    }

    /**
     * Unlike getMaxZoomLevel, this is a fixed limit: 21 when the active map shows satellite tiles,
     * 20 otherwise, and -1 for an unknown map type.
     */
    public int getZoomLimit() {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                return getAMapMaxZoom();
            case MapModel.MAP_SOURCE_BAIDU:
                return getBaiduMaxZoom();
        }
        return -1;

    }

    /**
     * Only stores the value; the map does not change until applyZoomLevel runs.
     */
    public void setZoomLevel(float zLevel) {
        this.zoomLevel = zLevel;
    }

    /**
     * Applies the level stored by setZoomLevel; setting it alone has no visible effect.
     */
    public void applyZoomLevel() {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                break;
            // On Baidu, a normal map gets the stored level minus 2, while a satellite map uses it
            // as is. For example, a stored 17 zooms a normal Baidu map to 15 and a satellite one
            // to 17.
            case MapModel.MAP_SOURCE_BAIDU:
                // 百度地图zoom内部坐标有bias, 已调整
                if (baiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
                    baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoomLevel));
                } else {
                    // 兼容普通地图zoom效果
                    baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoomLevel - 2.0f));
                }
                break;
        }
    }

    /**
     * Only the exact value 21 selects satellite tiles; any other value selects the normal map.
     * getZoomLimit returns 21 exactly when satellite is on, so passing its result back here keeps
     * the current type.
     */
    public void setSatelliteEnabled(int zoom) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                if (zoom == 21) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                } else {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                if (zoom == 21) {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
                break;
        }
    }

    /**
     * Raises the marker above the others on the active map; other handle types are ignored.
     */
    public void bringMarkerToTop(Object marker) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                if (marker instanceof Marker) {
                    ((Marker) marker).setToTop();
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                if (marker instanceof com.baidu.mapapi.map.Marker) {
                    ((com.baidu.mapapi.map.Marker) marker).setToTop();
                }
                break;
        }
    }

    /**
     * Moves the marker at once, without animation. A null handle, a handle of the wrong SDK type
     * or an unconvertible coordinate leaves the marker where it is.
     */
    public void setMarkerPosition(double lat, double lng, int coordType, Object markerObj) {
        switch (mapType) {
            case MapModel.MAP_SOURCE_AMAP:
                LatLng aLatLng = toAMapLatLng(lat, lng, coordType);
                if (aLatLng != null && markerObj instanceof Marker) {
                    ((Marker) markerObj).setPosition(aLatLng);
                }
                break;
            case MapModel.MAP_SOURCE_BAIDU:
                com.baidu.mapapi.model.LatLng baiduLatLng = toBaiduLatLng(lat, lng, coordType);
                if (baiduLatLng != null && markerObj instanceof com.baidu.mapapi.map.Marker) {
                    ((com.baidu.mapapi.map.Marker) markerObj).setPosition(baiduLatLng);
                }
                break;
        }
    }

    /**
     * marker动画
     */
    private void animateMarker(final double targetLatitude, final double targetLongitude, final Object markerObj) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; every frame then runs there.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 1500;
        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // 计算动画的已进行时间
                long elapsed = SystemClock.uptimeMillis() - start;
                //计算一个时间系数
                float t = interpolator.getInterpolation((float) elapsed / duration);

                // The start point is recomputed from the current projection on every frame, 100 px
                // above the target on screen, so if the camera moves during the drop the path
                // follows the new view.
                switch (mapType) {
                    case MapModel.MAP_SOURCE_AMAP:
                        LatLng targetLatLng = new LatLng(targetLatitude, targetLongitude);
                        Projection proj = aMap.getProjection();
                        // A null projection skips this frame's move, but the loop still continues.
                        if (proj != null) {
                            // 目标点的屏幕坐标
                            Point startPoint = proj.toScreenLocation(targetLatLng);
                            // 向上偏移100像素作为起点
                            startPoint.offset(0, -100);
                            // 起点经纬度
                            LatLng startLatLng = proj.fromScreenLocation(startPoint);
                            //计算移动后的位置
                            double latNow = t * targetLatLng.latitude + (1 - t) * startLatLng.latitude;
                            // Linear blend of start and target: t = 0 puts the marker at the start
                            // point, t = 1 on the target, and t = 0.5 halfway between them.
                            double lngNow = t * targetLatLng.longitude + (1 - t) * startLatLng.longitude;
                            if (markerObj instanceof Marker) {
                                ((Marker) markerObj).setPosition(new LatLng(latNow, lngNow));
                            }
                        }
                        break;
                    case MapModel.MAP_SOURCE_BAIDU:
                        com.baidu.mapapi.model.LatLng baiduLatLng = new com.baidu.mapapi.model.LatLng(targetLatitude, targetLongitude);
                        com.baidu.mapapi.map.Projection baiduProj = baiduMap.getProjection();
                        if (baiduProj != null) {
                            // 目标点的屏幕坐标
                            Point startPoint = baiduProj.toScreenLocation(baiduLatLng);
                            // 向上偏移100像素作为起点
                            startPoint.offset(0, -100);
                            // 起点经纬度
                            com.baidu.mapapi.model.LatLng startLatLng = baiduProj.fromScreenLocation(startPoint);
                            //计算移动后的位置
                            double latNow = t * baiduLatLng.latitude + (1 - t) * startLatLng.latitude;
                            double lngNow = t * baiduLatLng.longitude + (1 - t) * startLatLng.longitude;
                            if (markerObj instanceof com.baidu.mapapi.map.Marker) {
                                ((com.baidu.mapapi.map.Marker) markerObj).setPosition(new com.baidu.mapapi.model.LatLng(latNow, lngNow));
                            }
                        }
                        break;
                }

                // 循环做动画
                if (t < 1.0) {
                    // Frames repeat every 16 ms, about 62 per second, until the interpolated value
                    // reaches 1.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Also binds its Handler to the calling thread's Looper, and the removal runs on that thread
     * after millisecs. Objects of neither Marker type are left alone.
     */
    private void removeMarkerDelayed(final Object markerObj, long millisecs) {
        // 延时移除
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (markerObj instanceof Marker) {
                    ((Marker) markerObj).remove();
                } else if (markerObj instanceof com.baidu.mapapi.map.Marker) {
                    ((com.baidu.mapapi.map.Marker) markerObj).remove();
                }
            }
        }, millisecs);
    }

    // coordType 10: 直接使用, 11: GPS坐标, 需转换
    private LatLng toAMapLatLng(double lat, double lng, int coordType) {
        // Stays null for any coordType other than 10 or 11, and callers treat null as "do
        // nothing".
        LatLng aMapLatLng = null;
        switch (coordType) {
            case 10:
                aMapLatLng = new LatLng(lat, lng);
                break;
            case 11:
                aMapLatLng = new LatLng(lat, lng);
                // 大陆地区GCJ坐标系
                if (!isOutsideAMapCoverage(lat, lng, coordType)) {
                    // Points where AMap has no data are returned unconverted, because the
                    // GPS-to-GCJ shift is applied only inside coverage.
                    CoordinateConverter converter = new CoordinateConverter(context);
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(aMapLatLng);
                    aMapLatLng = converter.convert();
                }
                break;
        }
        return aMapLatLng;
    }

    /**
     * Converts the input for Baidu; like toAMapLatLng, it returns null for a coordType other than
     * 10 or 11.
     */
    private com.baidu.mapapi.model.LatLng toBaiduLatLng(double lat, double lng, int coordType) {
        com.baidu.mapapi.model.LatLng baiduLatLng = null;
        switch (coordType) {
            case 10:
                baiduLatLng = new com.baidu.mapapi.model.LatLng(lat, lng);
                break;
            case 11:
                baiduLatLng = new com.baidu.mapapi.model.LatLng(lat, lng);
                // 大陆地区采用百度坐标系
                if (!isOutsideAMapCoverage(lat, lng, coordType)) {
                    // Coverage is judged with AMap's data check even for Baidu. Inside it, the GPS
                    // point is converted once, then the result goes through a second conversion
                    // with BD09LL as the source, and that second output is returned.
                    com.baidu.mapapi.utils.CoordinateConverter baiduConverter = new com.baidu.mapapi.utils.CoordinateConverter();
                    baiduConverter.from(com.baidu.mapapi.utils.CoordinateConverter.CoordType.GPS);
                    baiduConverter.coord(baiduLatLng);
                    baiduLatLng = baiduConverter.convert();
                    baiduConverter.from(com.baidu.mapapi.utils.CoordinateConverter.CoordType.BD09LL);
                    baiduConverter.coord(baiduLatLng);
                    baiduLatLng = baiduConverter.convert();
                }
                break;
        }
        return baiduLatLng;
    }

    /**
     * For coordType 11 the GPS point is first shifted to GCJ, so the availability check is asked
     * about the shifted position; any other type is checked as given. It returns true where AMap
     * has no data, and the callers then skip conversion.
     */
    private boolean isOutsideAMapCoverage(double lat, double lng, int coordType) {
        double checkLat = lat;
        double checkLng = lng;
        if (coordType == 11) {
            LatLng aLatLng = new LatLng(lat, lng);
            CoordinateConverter converter = new CoordinateConverter(context);
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(aLatLng);
            aLatLng = converter.convert();
            checkLat = aLatLng.latitude;
            checkLng = aLatLng.longitude;
        }
        // This converter comes from the location library, not the maps package used above, and is
        // used only for its data-availability check.
        com.amap.api.location.CoordinateConverter converter = new com.amap.api.location.CoordinateConverter(context);
        boolean isAMapDataAvailable = converter.isAMapDataAvailable(checkLat, checkLng);
        return !isAMapDataAvailable;
    }

    /**
     * 获取百度地图支持的最大缩放级别限制
     */
    private int getBaiduMaxZoom() {
        // A fixed value, not read from the SDK: 21 for satellite, 20 otherwise.
        int sateMaxZoom = 20;
        if (baiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
            sateMaxZoom = 21;
        }
        return sateMaxZoom;
    }

    /**
     * 获取高德地图支持的最大缩放级别限制
     */
    private int getAMapMaxZoom() {
        // Same fixed rule as getBaiduMaxZoom, checked against AMap's current map type.
        int sateMaxZoom = 20;
        if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
            sateMaxZoom = 21;
        }
        return sateMaxZoom;
    }

}
