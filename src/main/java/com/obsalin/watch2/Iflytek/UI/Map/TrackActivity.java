/*
 * Lets the user pick a time range, asks the map model for the watch's locations in it, and draws
 * them on an embedded map. onCreate fills both fields, sets up the map from the shared MapModel
 * and runs a first query. The query button runs that same path again. Each query hands an
 * ApiRequest to the model. Its callback shows a loading dialog while the request is fetching and,
 * on success, passes the location list to showTrack. The map adapter's lifecycle follows the
 * activity's, and every query shares the one loadingDialog field.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Map.LocationInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapAdapter;
import com.obsalin.watch2.Iflytek.Model.Map.MapModel;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The current watch's positions between two times, drawn as a line on the map. The range starts
 * as today until now.
 */
public class TrackActivity extends BaseActivity {
    /**
     * Both the fields' text and the parsing in queryTrack use this minute precision, so seconds
     * never reach the screen.
     */
    private static final SimpleDateFormat RANGE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    // GPS coordinates, converted by the map
    private static final int COORD_TYPE_GPS = 11;
    private static final int LINE_COLOR = 0xFF2F80ED;

    private MapAdapter mapAdapter;
    private EditText beginText;
    private EditText endText;
    private TextView summaryText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_activity);
        setToolbarTitle(R.string.track_title);
        beginText = (EditText) findViewById(R.id.et_track_begin);
        endText = (EditText) findViewById(R.id.et_track_end);
        summaryText = (TextView) findViewById(R.id.tv_track_summary);

        Calendar today = Calendar.getInstance();
        // TimeFormatter.format takes seconds, hence the division by 1000.
        endText.setText(TimeFormatter.format(today.getTimeInMillis() / 1000, RANGE_FORMAT));
        // Only the hour and minute are reset. The leftover seconds vanish when formatted to
        // minutes, so the begin field reads 00:00 of today.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        beginText.setText(TimeFormatter.format(today.getTimeInMillis() / 1000, RANGE_FORMAT));

        MapModel mapModel = AppManager.getInstance().getMapModel();
        mapAdapter = new MapAdapter();
        // The map is placed inside fl_track_map and receives the saved state. This init call comes
        // before every other call on the adapter.
        mapAdapter.init(this, savedInstanceState, (ViewGroup) findViewById(R.id.fl_track_map));
        mapAdapter.setMapType(mapModel.getMapSource());
        // Until a track is shown, the camera sits on the model's default position and zoom.
        mapAdapter.moveCamera(mapModel.defaultLatitude, mapModel.defaultLongitude, COORD_TYPE_GPS);
        mapAdapter.setZoomLevel(mapModel.defaultZoomLevel);
        mapAdapter.applyZoomLevel();
        queryTrack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapAdapter.resume();
    }

    @Override
    protected void onPause() {
        mapAdapter.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is closed before the map is destroyed, so no dialog stays attached to
        // a window that is going away.
        LoadingDialogs.dismissLoading(loadingDialog);
        mapAdapter.destroy();
        super.onDestroy();
    }

    public void onClickQuery(View v) {
        queryTrack();
    }

    /**
     * The end minute is included. The order of the range is left to the server, which answers
     * 52001 for a begin after the end.
     */
    private void queryTrack() {
        // A parsed value of zero or below is taken as text that could not be read, and the check
        // just below catches it.
        long begin = TimeFormatter.parseToMillis(beginText.getText().toString().trim(), RANGE_FORMAT) / 1000;
        long end = TimeFormatter.parseToMillis(endText.getText().toString().trim(), RANGE_FORMAT) / 1000;
        if (begin <= 0 || end <= 0) {
            // the server's code for a time it can't read
            ToastUtils.showToast(this, R.string.track_query_fail, 52002);
            return;
        }
        // Parsed times fall on the start of their minute. Adding 59 seconds turns an end of 17:30
        // into 17:30:59, so locations from that whole minute count.
        end += 59;
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs on each state change. Getting shows the dialog, reusing the
                // existing instance. A finished request closes it unless the screen is already
                // closing, which also keeps a closing activity's views untouched.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(TrackActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        @SuppressWarnings("unchecked")
                        List<LocationInfo> locations = (List<LocationInfo>) request.extras.get("locations");
                        showTrack(locations);
                    } else {
                        ToastUtils.showToast(TrackActivity.this, R.string.track_query_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().requestLocations(request, begin, end);
    }

    private void showTrack(List<LocationInfo> locations) {
        // Both the drawn shapes and the collected points are cleared, so a new query replaces the
        // old track rather than adding to it.
        mapAdapter.clearMap();
        mapAdapter.clearPoints();
        for (LocationInfo location : locations) {
            mapAdapter.addPoint(location.getFormatLat(), location.getFormatLng(), COORD_TYPE_GPS);
            mapAdapter.addCircle(location.getFormatLat(), location.getFormatLng(), COORD_TYPE_GPS, 15, LINE_COLOR);
        }
        // The polyline joins the points added by addPoint, in list order.
        mapAdapter.addPolyline(8f, LINE_COLOR, 1f);
        if (locations.isEmpty()) {
            summaryText.setText(R.string.track_empty);
        } else {
            LocationInfo last = locations.get(locations.size() - 1);
            // The camera moves to the last location in the list. The summary gives the count and
            // the times of the first and last entries.
            mapAdapter.moveCamera(last.getFormatLat(), last.getFormatLng(), COORD_TYPE_GPS);
            summaryText.setText(getString(R.string.track_count, locations.size(),
                    locations.get(0).getCalcTime(), last.getCalcTime()));
        }
    }
}
