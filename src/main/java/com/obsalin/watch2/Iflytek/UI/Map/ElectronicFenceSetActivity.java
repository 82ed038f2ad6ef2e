/*
 * Works on one private fence object for the whole screen. onCreate loads a copy or builds a
 * default fence, draws it as a circle on the map and fills the fields. After that, map taps, the
 * watch-place button and typing a range change the fence or the circle at once. onClickSave checks
 * name, range and trigger time in that order, copies them with the checked days and remind way
 * into the fence, and sends it. Every later circle change must pass back the handle returned by
 * addCircle. The map's lifecycle follows the activity's resume, pause and destroy.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.location.CoordinateConverter;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapAdapter;
import com.obsalin.watch2.Iflytek.Model.Map.MapModel;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.geo.CoordinateTransform;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Edits the fence whose id comes as INTENT_KEY_ELECTRONICFENCE_ID, or a new one for "-1" (an id
 * the fence list doesn't hold is taken as new): its circle on the map, name, range, trigger time,
 * week days and remind way, then saves it through the fence manager. Checked days make it repeat;
 * none makes it not repeat. The screen closes once the save is accepted.
 */
public class ElectronicFenceSetActivity extends BaseActivity {
    // GPS coordinates, converted by the map, as the watch reports them
    private static final int COORD_TYPE_GPS = 11;
    /**
     * Passed as it stands to addCircle as the circle's colour.
     */
    private static final int CIRCLE_COLOR = 0x552F80ED;
    private static final float FENCE_ZOOM_LEVEL = 16f;
    /**
     * Metres, used for new fences and shown in the range field.
     */
    private static final int DEFAULT_RANGE = 200;
    /**
     * Has the two-digit HH:mm form that onClickSave requires.
     */
    private static final String DEFAULT_TRIGGER_TIME = "08:00";

    /**
     * Index 0 to 6 holds the box of week day 1 to 7.
     */
    private static final int[] WEEK_BOX_IDS = {
            R.id.cb_fence_week_1,
            R.id.cb_fence_week_2,
            R.id.cb_fence_week_3,
            R.id.cb_fence_week_4,
            R.id.cb_fence_week_5,
            R.id.cb_fence_week_6,
            R.id.cb_fence_week_7,
    };

    private ElectronicFenceInfo fence;
    private MapAdapter mapAdapter;
    /**
     * The fence's circle on the map, as MapAdapter returns it.
     */
    Object circle;
    private EditText nameText;
    private EditText rangeText;
    private EditText triggerTimeText;
    /**
     * Filled in onCreate from WEEK_BOX_IDS. Box i stands for day i+1, both when loading the fence
     * and when saving it.
     */
    private CheckBox[] weekBoxes = new CheckBox[7];
    private ElectronicFenceRemindWayAdapter remindWayAdapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fence_set_activity);

        // A missing extra gives a null id. As the class comment says, any id the manager does not
        // return a fence for leads to a new fence.
        ElectronicFenceInfo saved = AppManager.getInstance().getElectronicFenceManager()
                .getElectronicFence(getIntent().getStringExtra("INTENT_KEY_ELECTRONICFENCE_ID"));
        if (saved == null) {
            fence = createFence();
            setToolbarTitle(R.string.fence_add);
        } else {
            // The list keeps its own fence until the save is accepted.
            fence = new ElectronicFenceInfo(saved);
            setToolbarTitle(R.string.fence_edit_title);
        }

        MapModel mapModel = AppManager.getInstance().getMapModel();
        mapAdapter = new MapAdapter();
        mapAdapter.init(this, savedInstanceState, (ViewGroup) findViewById(R.id.fl_fence_map));
        mapAdapter.setMapType(mapModel.getMapSource());
        // The camera and the circle both take the fence's formatted coordinates with the GPS type,
        // so the map does the conversion.
        mapAdapter.moveCamera(fence.getFormatLat(), fence.getFormatLng(), COORD_TYPE_GPS);
        mapAdapter.setZoomLevel(FENCE_ZOOM_LEVEL);
        mapAdapter.applyZoomLevel();
        // This handle is the only way to move or resize the circle later, so it is kept in a
        // field.
        circle = mapAdapter.addCircle(fence.getFormatLat(), fence.getFormatLng(), COORD_TYPE_GPS, fence.getRange(), CIRCLE_COLOR);
        // A tap moves the fence's centre there. The map gives Baidu coordinates inside AMap's
        // coverage and its own outside; the fence keeps GPS ones.
        mapAdapter.setMapClickListener(new MapAdapter.MapClickCallback() {
            @Override
            public void onMapClicked(double lat, double lng) {
                if (new CoordinateConverter(ElectronicFenceSetActivity.this).isAMapDataAvailable(lat, lng)) {
                    // The result map is read by the keys "lat" and "lon".
                    Map<String, Double> gps = CoordinateTransform.baiduToGps(ElectronicFenceSetActivity.this, lat, lng);
                    lat = gps.get("lat");
                    lng = gps.get("lon");
                }
                // Stored with the same N/E prefixes that createFence uses. For example, a tap at
                // 30.5, 114.3 stores "N30.5" and "E114.3".
                fence.setLat("N" + lat);
                fence.setLon("E" + lng);
                // Only the circle moves; the camera stays where the user tapped, unlike in
                // onClickUseWatchPlace.
                mapAdapter.setCircleCenter(fence.getFormatLat(), fence.getFormatLng(), COORD_TYPE_GPS, circle);
            }
        });

        nameText = (EditText) findViewById(R.id.et_fence_name);
        rangeText = (EditText) findViewById(R.id.et_fence_range);
        triggerTimeText = (EditText) findViewById(R.id.et_fence_trigger_time);
        nameText.setText(fence.getName());
        rangeText.setText(String.valueOf(fence.getRange()));
        triggerTimeText.setText(fence.getTriggerTime());
        for (int i = 0; i < 7; i++) {
            weekBoxes[i] = (CheckBox) findViewById(WEEK_BOX_IDS[i]);
        }
        // Days 1 to 7 map to box day-1. For example, a repeating fence with days [2, 6] checks
        // boxes 1 and 5. A non-repeating fence leaves every box unchecked.
        if (fence.getRepeat() == ElectronicFenceInfo.REPEAT && fence.getWeek() != null) {
            for (Integer day : fence.getWeekIntList()) {
                weekBoxes[day - 1].setChecked(true);
            }
        }
        // The circle follows the range as it is typed.
        rangeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit resizes the circle. Typing "150" gives radii 1, 15 and then 150. Empty
                // or non-numeric text gives 0, and the circle keeps its last radius.
                int range = readRange();
                if (range > 0) {
                    mapAdapter.setCircleRadius(range, circle);
                }
            }
        });

        RecyclerView remindWayView = (RecyclerView) findViewById(R.id.rv_fence_remind_way);
        remindWayView.setLayoutManager(new LinearLayoutManager(this));
        remindWayAdapter = new ElectronicFenceRemindWayAdapter(this,
                Arrays.asList(getResources().getStringArray(R.array.fence_remind_ways)), fence.getType());
        remindWayAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // NO_POSITION is ignored, so a tap during a layout change checks nothing.
                if (position != RecyclerView.NO_POSITION) {
                    remindWayAdapter.setCheckedPosition(position);
                    // A full refresh redraws every row, so the row checked before loses its mark.
                    remindWayAdapter.notifyDataSetChanged();
                }
            }
        });
        remindWayView.setAdapter(remindWayAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view's lifecycle calls are forwarded from the activity in matching order: resume
        // here, pause before super.onPause.
        mapAdapter.resume();
    }

    @Override
    protected void onPause() {
        mapAdapter.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending loading dialog is dismissed first, so it is not left on a window that is going
        // away.
        LoadingDialogs.dismissLoading(loadingDialog);
        mapAdapter.destroy();
        super.onDestroy();
    }

    /**
     * A new fence of the current watch, on and not repeating, warning on entry, around the watch's
     * last place (or the map's default place).
     */
    private ElectronicFenceInfo createFence() {
        ElectronicFenceInfo fenceInfo = new ElectronicFenceInfo();
        fenceInfo.setWatchId(AppManager.getInstance().getWatchManager().getCurrentWatchId());
        fenceInfo.setId(ElectronicFenceInfo.ELECTRONICFENCE_ID_NEW);
        WatchStatusInfo place = getWatchPlace();
        if (place != null) {
            // The watch's place strings are copied as they are. The default place below gets the
            // N/E prefixes added.
            fenceInfo.setLat(place.getLat());
            fenceInfo.setLon(place.getLon());
        } else {
            MapModel mapModel = AppManager.getInstance().getMapModel();
            fenceInfo.setLat("N" + mapModel.defaultLatitude);
            fenceInfo.setLon("E" + mapModel.defaultLongitude);
        }
        fenceInfo.setRange(DEFAULT_RANGE);
        fenceInfo.setName("");
        fenceInfo.setTriggerTime(DEFAULT_TRIGGER_TIME);
        fenceInfo.setWeek("");
        fenceInfo.setRepeat(ElectronicFenceInfo.NOT_REPEAT);
        fenceInfo.setEnable(ElectronicFenceInfo.ENABLE);
        fenceInfo.setType(ElectronicFenceInfo.TYPE_ENTER);
        return fenceInfo;
    }

    /**
     * The current watch's last status, or null when it has no place.
     */
    private WatchStatusInfo getWatchPlace() {
        WatchStatusInfo status = AppManager.getInstance().getWatchStatusModel().getWatchStatus();
        // Both latitude and longitude must be non-empty. A status with only one of them counts as
        // no place.
        if (status == null || TextUtils.isEmpty(status.getLat()) || TextUtils.isEmpty(status.getLon())) {
            return null;
        }
        return status;
    }

    /**
     * The typed range in metres, or 0 when it is not a number.
     */
    private int readRange() {
        try {
            // Text that does not fit in an int, such as "99999999999", also throws and gives 0. A
            // negative number parses, and the caller rejects it.
            return Integer.parseInt(rangeText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void onClickUseWatchPlace(View view) {
        WatchStatusInfo place = getWatchPlace();
        if (place == null) {
            Toast.makeText(this, R.string.fence_no_watch_place, Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike a map tap, this also moves the camera, because the watch's place may be off
        // screen.
        fence.setLat(place.getLat());
        fence.setLon(place.getLon());
        mapAdapter.setCircleCenter(fence.getFormatLat(), fence.getFormatLng(), COORD_TYPE_GPS, circle);
        mapAdapter.moveCamera(fence.getFormatLat(), fence.getFormatLng(), COORD_TYPE_GPS);
    }

    public void onClickSave(View view) {
        String name = nameText.getText().toString().trim();
        // Each failed check shows a toast and returns before anything is written, so the fence
        // stays unchanged.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.fence_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        int range = readRange();
        if (range <= 0) {
            Toast.makeText(this, R.string.fence_range_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        String triggerTime = triggerTimeText.getText().toString().trim();
        // Hours must be two digits from 00 to 23. "08:00" and "23:59" pass; "8:00" and "24:00"
        // fail.
        if (!triggerTime.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            Toast.makeText(this, R.string.fence_trigger_time_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Days are collected in box order. For example, boxes 1 and 5 checked gives [1, 5].
        List<Integer> weekDays = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (weekBoxes[i].isChecked()) {
                weekDays.add(i + 1);
            }
        }

        // The fields are written only after every check has passed.
        fence.setName(name);
        fence.setRange(range);
        fence.setTriggerTime(triggerTime);
        fence.setWeekByIntList(weekDays);
        // No checked day means not repeating. Repeat is derived from the days here, not from an
        // earlier value.
        fence.setRepeat(weekDays.isEmpty() ? ElectronicFenceInfo.NOT_REPEAT : ElectronicFenceInfo.REPEAT);
        fence.setType(remindWayAdapter.getCheckedPosition());

        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ElectronicFenceSetActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // 10000 is the only code that closes the screen.
                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        // Any other code shows the save-failed text with the code, and the screen
                        // stays open for another try.
                        ToastUtils.showToast(ElectronicFenceSetActivity.this, R.string.fence_save_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getElectronicFenceManager().requestUpdateElectronicFence(request, fence);
    }
}
