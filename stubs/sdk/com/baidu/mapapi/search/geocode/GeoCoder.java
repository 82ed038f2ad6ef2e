// Stand-in for the Baidu map SDK's GeoCoder: reverse geocoding that answers on the main thread with an address made from the point.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** False when nothing can be asked (no point, or destroyed). A point off the globe answers SEARCH_OPTION_ERROR. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng p = option.location;
        if (p == null || destroyed) {
            return false;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || destroyed) {
                    return;
                }
                // This error or NO_ERROR are the only answers here; the SDK's lookup can also
                // report network and not-found errors.
                if (Math.abs(p.latitude) > 90 || Math.abs(p.longitude) > 180) {
                    listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(SearchResult.ERRORNO.SEARCH_OPTION_ERROR, null));
                    return;
                }
                String address = String.format(Locale.US, "%s%.5f° %s%.5f°附近",
                        p.latitude >= 0 ? "北纬" : "南纬", Math.abs(p.latitude),
                        p.longitude >= 0 ? "东经" : "西经", Math.abs(p.longitude));
                listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, address));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
