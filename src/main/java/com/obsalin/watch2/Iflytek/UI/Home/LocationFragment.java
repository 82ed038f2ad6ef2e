/*
 * Shows the current watch's last known position on a map with an address line, and polls the
 * server for the watch's current state on a timer. The handler runs locationRefresher, which calls
 * requestCurrentState. Each request is kept in requestMap under its watch id, and its callback
 * picks the next delay, may switch GPS mode on or off, and queues the refresher again.
 * Subscriptions to watch status, current watch, watch list and map source call refreshLocationInfo
 * or reset the screen. Visibility and lifecycle callbacks start and stop the timer.
 * RefreshIconAnimator steps the refresh button through a frame sequence while a request is in
 * flight. The fields inGpsLocationMode, currentRefreshDelay, refreshTimerStopped and watchStatus
 * are shared by all of these paths.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.storage.ErrorCodes;
import com.obsalin.watch2.Iflytek.Model.Map.MapAdapter;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;
import com.obsalin.watch2.Iflytek.UI.Map.ElectronicFenceActivity;
import com.obsalin.watch2.Iflytek.UI.Map.TrackActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.PhoneItem;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;
import com.obsalin.watch2.Iflytek.productmanager.ProductModelResolver;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class LocationFragment extends BaseFragment implements View.OnClickListener {


    //位置信息刷新间隔
    private static long refreshPeriod = 60 * 1000;
    /**
     * Replaces currentRefreshDelay while GPS mode is on, so a non-4G watch is polled every 10 s
     * until stopGpsLocation puts refreshPeriod back.
     */
    private static long gpsRetryPeriod = 10 * 1000;
    /**
     * On 4G models, the number of finished requests made with slowRefreshDelay before the delay
     * drops back to 10 minutes. After a tap, the first finish posts the refresher after 40 s with
     * count 1. That refresher passes fourGRefreshDelay (still 40000), so the second finish reaches
     * count 2, resets the count and waits 600000 ms.
     */
    private static long locationCountLimit = 2;      //2次定位包
    /**
     * Delay passed by the manual refresh button. On 4G models it also acts as the marker that
     * starts the locationCount sequence.
     */
    private static long slowRefreshDelay = 40 * 1000;
    // 地址信息
    private TextView addressView;
    /**
     * Shown in place of addressView during GPS mode. AddressUpdater flips its text between a hint
     * and addressText.
     */
    private TextView changeAddressView;
    // 地址栏按钮
    private ImageView mapTypeIcon;
    private ImageView gpsIcon;
    private ImageView fenceIcon;
    private ImageView trackIcon;
    private ImageView callIcon;
    /**
     * Shows a frame AnimationDrawable while the animator runs and is hidden again when the frame
     * sequence ends.
     */
    private ImageView fastRefreshIcon;
    /**
     * The clickable manual refresh button, and also the view whose frames RefreshIconAnimator
     * steps through.
     */
    private ImageView slowRefreshIcon;

    //定位类型图标
    private ImageView locationInfoTypeIcon;
    //地址刷新图标
    private RefreshIconAnimator refreshIconAnimator;

    /**
     * Parent view into which MapAdapter.init places the map.
     */
    private FrameLayout mapContainer;

    // 地图
    private MapAdapter mapView;
    // 定位解析结果文字描述
    private String locationDesc;
    // 上次定位的坐标
    private double lastLat = 0.0;
    private double lastLng = 0.0;

    // 地址信息容器
    private String addressText;
    //定位结果
    private WatchStatusInfo watchStatus;

    /**
     * The one runnable used for the poll timer. Every scheduling path calls removeCallbacks on it
     * first, so at most one poll is queued.
     */
    private LocationRefresher locationRefresher = new LocationRefresher();
    /**
     * Holds at most one ApiRequest per watch id. It lets a second call see that a request is still
     * in flight, and pruneRequests trims it to the current watch list.
     */
    private HashMap<String, ApiRequest> requestMap = new HashMap<>();

    // 下次刷新时重置界面
    private boolean forceReload;
    /**
     * Turned on by the runnable in startGpsLocation and off by stopGpsLocation. While on, it
     * shortens the poll delay, loops the icon animation, suppresses failure messages and skips
     * repeat geocoding.
     */
    private boolean inGpsLocationMode=false;
    /**
     * Keeps startGpsLocation from queuing again. The manual refresh tap and stopRefresh clear it,
     * but stopGpsLocation does not, so one GPS session runs per tap or per restart.
     */
    private boolean gpsRequested=false;
    /**
     * A request that finishes more than 60 s after this time ends GPS mode.
     */
    private long gpsStartTime=0;
    private AnimationDrawable loadingAnimation;

    /**
     * Starts true. When true, a finishing request does not queue the next poll, which ends the
     * loop.
     */
    private boolean refreshTimerStopped=true;
    /**
     * Appended to the address; empty until a fix of a known type has been shown.
     */
    private String locationTypeLabel = "";
    /**
     * Counts finished 4G requests made with slowRefreshDelay. It goes back to 0 at
     * locationCountLimit and on any other delay.
     */
    int locationCount=0;
    /**
     * The delay used between polls on 4G models. Each requestCurrentState call on a 4G model
     * overwrites it with its delay argument, and the refresher passes it back in, so the value
     * carries from one poll to the next.
     */
    private long fourGRefreshDelay=10*60*1000;

    /**
     * Bound to the looper of the thread that builds the fragment. It carries the poll runnable,
     * the address updater and the posted GPS runnables. Messages with what 101 or 102 both restart
     * polling, and other codes are ignored. stopRefresh clears everything queued here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 101:
                    startRefreshing();
                    break;
                case 102:
                    startRefreshing();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each run requests the current state with the current 4G delay and without failure toasts.
     * The request callback queues it again, which forms the poll loop.
     */
    private class LocationRefresher implements Runnable {
        @Override
        public void run() {
            requestCurrentState(fourGRefreshDelay,false);
        }
    }

    /**
     * Animates slowRefreshIcon through refreshFrames, one frame per tick on its own handler. A
     * reset starts at resetInterval, so a full run lasts about the network timeout. A finished
     * request calls updateFrameInterval, which squeezes the remaining frames into about one
     * second. It reads slowRefreshIcon during construction, so it must be built after that view is
     * bound.
     */
    public class RefreshIconAnimator {
        private int frameIndex = 0;
        private int frameInterval;
        private boolean isAnimating = false;

        /**
         * Fixed to the view present at construction, so a new fragment view needs a new animator.
         */
        private SoftReference<ImageView> iconRef = new SoftReference<>(slowRefreshIcon);
        /**
         * The cast applies to the preference value before the division. With the default 20000 ms
         * and 100 frames, this gives 20000 / 100 - 1 = 199 ms per frame. refreshFrames is an outer
         * field and is already set when the animator is built in onCreateView.
         */
        private int resetInterval = (int)
                PreferenceStore.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 20 * 1000) / refreshFrames.length - 1;
        private Handler frameHandler = new Handler();
        private FrameTicker frameTicker = new FrameTicker();

        /**
         * Set only on API 11 and up. They make each frame decode into frameBitmap's memory instead
         * of allocating a new bitmap.
         */
        private BitmapFactory.Options decodeOptions;
        private Bitmap frameBitmap = null;

        /**
         * One tick: it stops once the index reaches the last slot, or once the view reference is
         * cleared, so at most frames 0 to 98 are drawn. Otherwise it queues the next tick and
         * draws one frame.
         */
        private class FrameTicker implements Runnable {
            @Override
            public void run() {
                ImageView icon = iconRef.get();
                // On stop, the button goes back to its idle image and the fast animation is
                // stopped and hidden. In GPS mode the sequence restarts from frame 0, so the
                // animation loops until GPS mode ends.
                if (frameIndex == refreshFrames.length - 1 || icon == null) {
                    isAnimating = false;
                    slowRefreshIcon.setImageResource(R.drawable.map_refresh_icon_off);
                    if (loadingAnimation != null) {
                        loadingAnimation.stop();
                        fastRefreshIcon.setVisibility(View.GONE);
                    }
                    if (inGpsLocationMode) {
                        resetAnimation();
                    }
                    return;
                }
                isAnimating = true;
                // The next tick is queued before drawing. The index only advances while the icon
                // is on screen, so a hidden icon keeps ticking without using up frames.
                frameHandler.postDelayed(this, frameInterval);
                if (icon.isShown()) {
                    int res = refreshFrames[frameIndex];
                    frameIndex++;
                    // Decoding into the reused buffer may return null. In that case the frame is
                    // set from the resource, and the buffer is recycled and dropped, so later
                    // ticks take the setImageResource path.
                    if (frameBitmap != null) {
                        Bitmap b = null;
                        try {
                            b = BitmapFactory.decodeResource(icon.getResources(), res, decodeOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (b != null)
                            icon.setImageBitmap(b);
                        else {
                            icon.setImageResource(res);
                            frameBitmap.recycle();
                            frameBitmap = null;
                        }
                    }
                    else
                        icon.setImageResource(res);
                }
            }
        }

        /**
         * Starts from the idle image and uses that bitmap's size and config to allocate the buffer
         * that frames decode into. The cast requires the idle drawable to be a BitmapDrawable. The
         * layer type is set to software rendering.
         */
        public RefreshIconAnimator() {
            slowRefreshIcon.setImageResource(R.drawable.map_refresh_icon_off);
            slowRefreshIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Bitmap b = ((BitmapDrawable)slowRefreshIcon.getDrawable()).getBitmap();
                frameBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inBitmap = frameBitmap;
                decodeOptions.inMutable = true;
                decodeOptions.inSampleSize = 1;
            }
        }

        /**
         * Does nothing while ticks are running. Otherwise it starts the ticker and the fast
         * AnimationDrawable together.
         */
        public synchronized void startAnimation() {
            if (!isAnimating) {
                frameHandler.post(frameTicker);
                fastRefreshIcon.setImageResource(R.drawable.location_refresh_fast_anim);
                fastRefreshIcon.setVisibility(View.VISIBLE);
                loadingAnimation = (AnimationDrawable) fastRefreshIcon.getDrawable();
                loadingAnimation.start();
            }
        }

        /**
         * Applies only when the id is the current watch. The remaining frames share about 1000 ms,
         * so with frameIndex 40 the interval is 1000 / 60 = 16 ms. The ticker stops before
         * frameIndex reaches 100, so the divisor never drops below 1.
         */
        public synchronized void updateFrameInterval(String watchID) {
            if (watchID.equals(AppManager.getInstance().getWatchManager().getCurrentWatchId())) {
                this.frameInterval = 1000 / (refreshFrames.length - frameIndex);
            }
        }

        /**
         * Goes back to frame 0 at the slow interval. If ticks are already running, startAnimation
         * does nothing and the running ticker simply continues from frame 0.
         */
        public synchronized void resetAnimation() {
            frameIndex = 0;
            this.frameInterval = resetInterval;
            startAnimation();
        }
    }

    // 刷新图标动画
    private int[] refreshFrames = {
            R.drawable.location_refresh_0001,R.drawable.location_refresh_0002,R.drawable.location_refresh_0003,R.drawable.location_refresh_0004,R.drawable.location_refresh_0005,
            R.drawable.location_refresh_0006,R.drawable.location_refresh_0007,R.drawable.location_refresh_0008,R.drawable.location_refresh_0009,R.drawable.location_refresh_0010,
            R.drawable.location_refresh_0011, R.drawable.location_refresh_0012,R.drawable.location_refresh_0013, R.drawable.location_refresh_0014,R.drawable.location_refresh_0015,
            R.drawable.location_refresh_0016, R.drawable.location_refresh_0017,R.drawable.location_refresh_0018, R.drawable.location_refresh_0019,R.drawable.location_refresh_0020,
            R.drawable.location_refresh_0021, R.drawable.location_refresh_0022,R.drawable.location_refresh_0023, R.drawable.location_refresh_0024,R.drawable.location_refresh_0025,
            R.drawable.location_refresh_0026, R.drawable.location_refresh_0027,R.drawable.location_refresh_0028, R.drawable.location_refresh_0029,R.drawable.location_refresh_0030,
            R.drawable.location_refresh_0031, R.drawable.location_refresh_0032,R.drawable.location_refresh_0033, R.drawable.location_refresh_0034,R.drawable.location_refresh_0035,
            R.drawable.location_refresh_0036, R.drawable.location_refresh_0037,R.drawable.location_refresh_0038, R.drawable.location_refresh_0039,R.drawable.location_refresh_0040,
            R.drawable.location_refresh_0041, R.drawable.location_refresh_0042,R.drawable.location_refresh_0043, R.drawable.location_refresh_0044,R.drawable.location_refresh_0045,
            R.drawable.location_refresh_0046, R.drawable.location_refresh_0047,R.drawable.location_refresh_0048, R.drawable.location_refresh_0049,R.drawable.location_refresh_0050,
            R.drawable.location_refresh_0051, R.drawable.location_refresh_0052,R.drawable.location_refresh_0053, R.drawable.location_refresh_0054,R.drawable.location_refresh_0055,
            R.drawable.location_refresh_0056, R.drawable.location_refresh_0057,R.drawable.location_refresh_0058, R.drawable.location_refresh_0059,R.drawable.location_refresh_0060,
            R.drawable.location_refresh_0061, R.drawable.location_refresh_0062,R.drawable.location_refresh_0063, R.drawable.location_refresh_0064,R.drawable.location_refresh_0065,
            R.drawable.location_refresh_0066, R.drawable.location_refresh_0067, R.drawable.location_refresh_0068, R.drawable.location_refresh_0069,R.drawable.location_refresh_0070,
            R.drawable.location_refresh_0071, R.drawable.location_refresh_0072, R.drawable.location_refresh_0073,R.drawable.location_refresh_0074, R.drawable.location_refresh_0075,
            R.drawable.location_refresh_0076, R.drawable.location_refresh_0077, R.drawable.location_refresh_0078, R.drawable.location_refresh_0079, R.drawable.location_refresh_0080,
            R.drawable.location_refresh_0081, R.drawable.location_refresh_0082, R.drawable.location_refresh_0083, R.drawable.location_refresh_0084, R.drawable.location_refresh_0085,
            R.drawable.location_refresh_0086, R.drawable.location_refresh_0087, R.drawable.location_refresh_0088, R.drawable.location_refresh_0089,R.drawable.location_refresh_0090,
            R.drawable.location_refresh_0091, R.drawable.location_refresh_0092, R.drawable.location_refresh_0093,R.drawable.location_refresh_0094, R.drawable.location_refresh_0095,
            R.drawable.location_refresh_0096, R.drawable.location_refresh_0097, R.drawable.location_refresh_0098, R.drawable.location_refresh_0099, R.drawable.location_refresh_0100,
    };

    // 刷新间隔
    private long currentRefreshDelay = refreshPeriod;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_map_type_icon:
                switchMapType();
                break;

            // Builds a URI from the location_uri format string with latitude, longitude and the
            // last geocoded description, then hands it to any app that can view it. Without a
            // status, only a hint dialog is shown.
            case R.id.iv_gps_icon: {
                if (watchStatus != null) {
                    Double lat = watchStatus.getFormatLat();
                    Double lng = watchStatus.getFormatLng();
                    Uri uri = Uri.parse(String.format(getActivity().getString(R.string.location_uri)
                            , String.valueOf(lat), String.valueOf(lng), locationDesc));
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        new AlertDialogBuilder(getActivity())
                                .setTitle(R.string.please_install_map_app)
                                .setMessage(R.string.please_install_map_app_hint)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    new AlertDialogBuilder(getActivity())
                            .setTitle(R.string.hint)
                            .setMessage(R.string.no_location_info_hint)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
            break;

            case R.id.iv_electronic_fence_icon:
                // In power save mode, a hint dialog comes first and the fence screen opens when it
                // is confirmed. Otherwise the screen opens directly.
                if (isPowerSaveOn()) {
                    String message = String.format(getActivity().getString(R.string.powersave_mode_on_hint)
                            , getActivity().getString(R.string.electronic_fence));
                    new AlertDialogBuilder(getActivity())
                            .setTitle(R.string.hint)
                            .setMessage(message)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), ElectronicFenceActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    startActivity(new Intent(getActivity(), ElectronicFenceActivity.class));
                }
                break;

            case R.id.iv_track_icon:
                // Same power-save flow as the fence icon, here for the track screen.
                if (isPowerSaveOn()) {
                    String message = String.format(getActivity().getString(R.string.powersave_mode_on_hint)
                            , getActivity().getString(R.string.track));
                    new AlertDialogBuilder(getActivity())
                            .setTitle(R.string.hint)
                            .setMessage(message)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), TrackActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    startActivity(new Intent(getActivity(), TrackActivity.class));
                }
                break;
            //手动刷新
            case R.id.iv_refresh_icon_slow:
                // Clearing gpsRequested lets an LBS result start GPS mode again. forceStart true
                // makes any failure show a toast.
                gpsRequested=false;
                requestCurrentState(slowRefreshDelay,true);
                break;
            case R.id.iv_call_icon:
                // Collects the watch's non-empty main, short and second numbers, so the list holds
                // 0 to 3 items.
                WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatch();
                List<PhoneItem> mItems = new ArrayList<>();
                if (watchInfo != null) {
                    if (!TextUtils.isEmpty(watchInfo.getWatchPhoneNum())) {
                        PhoneItem item1 = new PhoneItem();
                        item1.setTitle(getString(R.string.phone_number));
                        item1.setContent(watchInfo.getWatchPhoneNum());
                        mItems.add(item1);
                    }

                    if (!TextUtils.isEmpty(watchInfo.getShortPhoneNum())) {
                        PhoneItem item1 = new PhoneItem();
                        item1.setTitle(getString(R.string.family_short_number));
                        item1.setContent(watchInfo.getShortPhoneNum());
                        mItems.add(item1);
                    }

                    if (!TextUtils.isEmpty(watchInfo.getSecondPhoneNum())) {
                        PhoneItem item1 = new PhoneItem();
                        item1.setTitle(getString(R.string.one_card_multi_phone_number));
                        item1.setContent(watchInfo.getSecondPhoneNum());
                        mItems.add(item1);
                    }

                    // No number is handed to MainActivity, one number is called directly, and two
                    // or three numbers open a chooser. With three sources at most, the last check
                    // covers every remaining case.
                    if (mItems.size() == 0) {
                        ((MainActivity) getActivity()).onNoPhoneNumber(watchInfo.getId());
                    } else if (mItems.size() == 1) {
                        // Kept final so the dialog listener below can pass the number to the
                        // permission request.
                        final String phoneNumber = mItems.get(0).getContent().toString();
                        final Uri uri = Uri.parse("tel:" + mItems.get(0).getContent());
                        final Intent intent = new Intent(Intent.ACTION_CALL, uri);
                        // From API 23, CALL_PHONE is checked at run time. If it is missing,
                        // MainActivity asks for it, after a rationale dialog when the system says
                        // one should be shown. A SecurityException falls back to ACTION_VIEW on
                        // the tel: URI, which opens the dialer without placing the call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ActivityCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    startActivity(intent);
                                } catch (SecurityException e) {
                                    final Uri uri_ = Uri.parse("tel:" + phoneNumber);
                                    Intent intent_ = new Intent(Intent.ACTION_VIEW, uri_);
                                    startActivity(intent_);
                                }
                            } else {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        Manifest.permission.CALL_PHONE)) {
                                    new AlertDialogBuilder(getActivity())
                                            .setTitle(R.string.hint)
                                            .setMessage(R.string.tour_permission_hint)
                                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (getActivity() instanceof MainActivity) {
                                                        ((MainActivity) getActivity()).requestCallPermission(phoneNumber);
                                                    }
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).requestCallPermission(phoneNumber);
                                    }
                                }
                            }
                        } else {
                            // Below API 23 the permission is granted at install, so the call is
                            // started directly with the same fallback.
                            try {
                                startActivity(intent);
                            } catch (SecurityException e) {
                                final Uri uri_ = Uri.parse("tel:" + phoneNumber);
                                Intent intent_ = new Intent(Intent.ACTION_VIEW, uri_);
                                startActivity(intent_);
                            }
                        }
                    } else if (mItems.size() <= 3) {
                        PhoneSelectDialog selectPhoneDialog =
                                new PhoneSelectDialog(getActivity(), mItems);
                        selectPhoneDialog.show();
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.main_location_fragment, container, false);

        addressView = (TextView) fragment.findViewById(R.id.tv_address);
        changeAddressView = (TextView) fragment.findViewById(R.id.tv_change_address);
        mapTypeIcon = (ImageView) fragment.findViewById(R.id.iv_map_type_icon);
        gpsIcon = (ImageView) fragment.findViewById(R.id.iv_gps_icon);
        fenceIcon = (ImageView) fragment.findViewById(R.id.iv_electronic_fence_icon);
        trackIcon = (ImageView) fragment.findViewById(R.id.iv_track_icon);
        callIcon = (ImageView) fragment.findViewById(R.id.iv_call_icon);
        slowRefreshIcon = (ImageView) fragment.findViewById(R.id.iv_refresh_icon_slow);
        //区分定位类型的图标
        locationInfoTypeIcon= (ImageView) fragment.findViewById(R.id.iv_location_info_type);
        fastRefreshIcon = (ImageView) fragment.findViewById(R.id.iv_refresh_icon_fast);

        mapTypeIcon.setOnClickListener(this);
        gpsIcon.setOnClickListener(this);
        fenceIcon.setOnClickListener(this);
        trackIcon.setOnClickListener(this);
        callIcon.setOnClickListener(this);
        slowRefreshIcon.setOnClickListener(this);

        // Must come after slowRefreshIcon is bound, because the animator's field initialiser and
        // constructor both read it.
        refreshIconAnimator = new RefreshIconAnimator();

        mapContainer = (FrameLayout) fragment.findViewById(R.id.fl_map_container);
        ImageView mapSwitchIcon = (ImageView) fragment.findViewById(R.id.iv_map_switch_icon);
        //切换地图来源
        mapSwitchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (AppManager.getInstance().getMapModel().getMapSource()) {
                    case 0:
                        AppManager.getInstance().getMapModel().setMapSource(1);
                        break;
                    case 1:
                        AppManager.getInstance().getMapModel().setMapSource(0);
                        break;
                    default:
                        break;
                }
            }
        });

        mapView = new MapAdapter();
        // The adapter must be initialised into the container before initMap configures it.
        mapView.init(getActivity(), savedInstanceState, mapContainer);
        initMap();
        if (AppManager.getInstance().getFunctionConfig().isFenceShown(getActivity())) {
            fenceIcon.setVisibility(View.VISIBLE);
        } else {
            fenceIcon.setVisibility(View.GONE);
        }
        // The fence icon is hidden only when a product model is known and lacks fences. A null
        // model shows it.
        ProductModel model = ProductModelResolver.getCurrentProductModel();
        if (model != null && !model.isFence()) {
            fenceIcon.setVisibility(View.GONE);
        } else {
            fenceIcon.setVisibility(View.VISIBLE);
        }

        // Any status update redraws the marker and address from the model's current status.
        Subscription s = AppManager.getInstance().getWatchStatusModel().getWatchStatusSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshLocationInfo();
            }
        });
        SubscriptionManager.add(this.toString(), s);

        // Switching watches stops polling and GPS mode, resets the screen, and resumes with a
        // 600000 ms (10 minute) 4G delay, but only when visible. refreshTimerStopped follows
        // visibility, so a hidden fragment does not queue new polls.
        Subscription s1 = AppManager.getInstance().getWatchManager().getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                stopRefresh();
                forceReload = true;
                refreshLocationInfo();
                refreshTimerStopped=!getUserVisibleHint();
                if(getUserVisibleHint())
                requestCurrentState(600000L, false);
            }
        });
        SubscriptionManager.add(this.toString(), s1);

        // Drops tracked requests for watches no longer in the list.
        Subscription s2 = AppManager.getInstance().getWatchManager().getWatchListSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                pruneRequests();
            }
        });
        SubscriptionManager.add(this.toString(), s2);

        // A new map source needs the map configured again, followed by the same reset and restart
        // as a watch change.
        Subscription s3 = AppManager.getInstance().getMapModel().mapSourceChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                initMap();
                stopRefresh();
                forceReload = true;
                refreshLocationInfo();
                refreshTimerStopped=!getUserVisibleHint();
                if(getUserVisibleHint())
                requestCurrentState(600000L, false);
            }
        });
        SubscriptionManager.add(this.toString(), s3);

        pruneRequests();
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消所有订阅
        SubscriptionManager.removeAll(this.toString());
        mapView.destroy();
        stopRefresh();
        // The icon's ticker goes with the view; a new view builds a new animator.
        refreshIconAnimator.frameHandler.removeCallbacks(refreshIconAnimator.frameTicker);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getUserVisibleHint()) {
            forceReload = true;
            refreshLocationInfo();
            startRefreshing();
        }
        mapView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(getUserVisibleHint()) {
            stopRefresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d("refreshLocation", "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.d("refreshLocation", "onDetach");
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            forceReload=true;
            refreshLocationInfo();
            startRefreshing();
        } else {
            stopRefresh();
        }
    }


    /**
     * Replaces any marker with one carrying the accuracy text, so watchStatus must already be set.
     * The marker animates only when visible and outside GPS mode, so 10 s GPS polls do not replay
     * the animation.
     */
    private void showLocationMarker(double latitude, double longitude) {
        mapView.clearMap();
        View locationMarkerView = getActivity().getLayoutInflater().inflate(R.layout.location_marker_view, null);
        TextView tvAccuracy = (TextView) locationMarkerView.findViewById(R.id.tv_location_accuracy);
        tvAccuracy.setText(String.format(getString(R.string.location_accuracy), watchStatus.getAccuracy()));
        tvAccuracy.setHorizontallyScrolling(false);
        boolean animate=getUserVisibleHint()&&!inGpsLocationMode;
        mapView.addViewMarker(latitude, longitude, 11
                , locationMarkerView, 0.5f, 0.6f,animate,0);
    }


    /**
     * Applies the stored map source and zoom, sets the geocode callback, syncs the map type icon
     * and centres the camera. The camera goes to the last status, or to the model's default
     * coordinates if there is none.
     */
    private void initMap() {
        mapView.setMapType(AppManager.getInstance().getMapModel().getMapSource());
        mapView.setZoomLevel(mapView.getMaxZoomLevel() - 2.f);
        mapView.setGeocodeListener(new MapAdapter.GeocodeCallback() {
            @Override
            public void onGeocodeResult(int code, String msg) {
                String resultMessage = "";
                if (code == 12) {
                    resultMessage += String.format("[%1$s][%2$s]", String.valueOf(code), String.valueOf(msg)) +
                                                getString(R.string.amap_error_network_error);
                }
                else if (code == 16
                        || code == 17) {
                    resultMessage += String.format("[%1$s][%2$s]", String.valueOf(code), String.valueOf(msg)) +
                            ErrorCodes.getErrorMessage(getActivity(), code);
                }
                else {
                    // Kept for the map app URI and for the GPS mode check that skips repeated
                    // geocoding.
                    locationDesc = msg;
                    String time = TimeFormatter.format(String.valueOf(watchStatus.getGpsTime()),
                                                        TimeFormatter.DEFAULT_FORMAT);
                    addressText = "";
                    // getGpsTime is compared in seconds against the clock. For example, with now =
                    // 1000400 and a fix at 1000000, the age is 400 > 300, so the text is wrapped
                    // in the "no latest location" format.
                    if (System.currentTimeMillis() / 1000 - watchStatus.getGpsTime() > 300) {
                        addressText += String.format(getActivity().getString(R.string.no_latest_location_info)
                                ,time + " " + locationDesc+locationTypeLabel);
                    }
                    else {
                        addressText += time + " " + locationDesc+locationTypeLabel;
                    }
                    resultMessage = addressText;
                }
                addressView.setText(resultMessage);
            }
        });
        // The zoom limit values 20 and 21 pick the icon, using the same pairing that switchMapType
        // sets.
        int mapType = mapView.getZoomLimit();
        if (mapType == 20) {
            mapTypeIcon.setImageResource(R.drawable.map_type_satellite_icon);
        }
        else if (mapType == 21) {
            mapTypeIcon.setImageResource(R.drawable.map_type_nromal_icon);
        }
        // 尝试获取最后一次刷新定位信息
        watchStatus = AppManager.getInstance().getWatchStatusModel().getWatchStatus();
        if (watchStatus != null) {
            mapView.moveCamera(watchStatus.getFormatLat(), watchStatus.getFormatLng(),
                    11);
        }
        else {
            mapView.moveCamera(AppManager.getInstance().getMapModel().defaultLatitude, AppManager.getInstance().getMapModel().defaultLongitude,
                    11);
        }
        mapView.applyZoomLevel();
    }

    //切换地图模式
    private void switchMapType() {
        // Toggles between 20 and 21 and keeps the icon in the same pairing initMap uses. Any other
        // value leaves both unchanged.
        int mapType = mapView.getZoomLimit();
        if (mapType == 20) {
            mapView.setSatelliteEnabled(21);
            mapTypeIcon.setImageResource(R.drawable.map_type_nromal_icon);
        } else if (mapType == 21) {
            mapView.setSatelliteEnabled(20);
            mapTypeIcon.setImageResource(R.drawable.map_type_satellite_icon);
        }
    }

    private void refreshLocationInfo() {
        // Reloads the period preference on every call, so a changed setting takes effect at the
        // next poll scheduling.
        refreshPeriod = PreferenceStore.getLong("APP_SP_KEY_REFRESH_CURRENT_STATE_TIMER_PERIOD", refreshPeriod);
        // The reset path refreshes fence and track visibility from the product model, clears the
        // map and shows "getting location". It returns without reading the status and leaves
        // lastLat and lastLng unchanged.
        if (forceReload) {
            forceReload = false;
            ProductModel productModel = ProductModelResolver.getCurrentProductModel();
            if(productModel!=null&&!productModel.isFence()){
                fenceIcon.setVisibility(View.GONE);
            }else {
                fenceIcon.setVisibility(View.VISIBLE);
            }
            if(productModel!=null&&!productModel.isTrack()){
                trackIcon.setVisibility(View.GONE);
            }else {
                trackIcon.setVisibility(View.VISIBLE);
            }
            mapView.clearMap();
            locationInfoTypeIcon.setVisibility(View.GONE);
            addressView.setText(getString(R.string.get_location));
            mapView.applyZoomLevel();
            return;
        }
        watchStatus = AppManager.getInstance().getWatchStatusModel().getWatchStatus();
        //没有定位结果时显示无定位
        if (watchStatus == null) {
            mapView.clearMap();
            locationInfoTypeIcon.setVisibility(View.GONE);
            addressView.setText(getString(R.string.no_location_info_hint));
            mapView.applyZoomLevel();
        }
        else {
            // An invalid fix clears the map and returns before lastLat and lastLng are updated.
            // GPS, LBS and BeiDou set the label appended to the address. Other types keep the
            // previous label.
            switch(watchStatus.getLocationType()){
                case WatchStatusInfo.LOCATION_TYPE_INVALID:
                    mapView.clearMap();
                    locationInfoTypeIcon.setVisibility(View.GONE);
                    addressView.setText(getString(R.string.no_location_info_hint));
                    return;
                case WatchStatusInfo.LOCATION_TYPE_GPS:
                    locationTypeLabel=getActivity().getString(R.string.location_type_gps);
                    break;
                case WatchStatusInfo.LOCATION_TYPE_LBS:
                    locationTypeLabel=getActivity().getString(R.string.location_type_lbs);
                    break;
                case WatchStatusInfo.LOCATION_TYPE_BEIDOU:
                    locationTypeLabel=getActivity().getString(R.string.location_type_beidou);
                    break;
                default:
                    break;
            }
                Double lat = watchStatus.getFormatLat();
                Double lng = watchStatus.getFormatLng();
                showLocationMarker(lat, lng);
                // In GPS mode, geocoding is skipped when the position is unchanged and a
                // description exists. This stops the address from returning to "parsing" every 10
                // s. The comparison against 0,0 forces a geocode when nothing has been shown yet.
                if(inGpsLocationMode){
                    if((lastLat==0&&lastLng==0)||lastLat!=lat||lastLng!=lng||TextUtils.isEmpty(locationDesc)) {
                        mapView.reverseGeocode(lat, lng,11);
                        addressView.setText(getActivity().getString(R.string.parsing_address));
                    }
                }else {
                    mapView.reverseGeocode(lat, lng,11);
                    addressView.setText(getActivity().getString(R.string.parsing_address));
                }
            lastLat=lat;
            lastLng=lng;
        }
    }

    /**
     * Clears the GPS request flag, leaves GPS mode for the shown watch (or "" with no status), and
     * shows the plain address again. It also cancels the poll and removes every handler callback
     * and message, including a queued GPS start and the delayed no-GPS marker.
     */
    private void stopRefresh() {
        gpsRequested=false;
        if(watchStatus!=null)
            stopGpsLocation(watchStatus.getWatchId());
        else {
            stopGpsLocation("");
        }
        restoreAddressView();
        stopRefreshTimer();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds the map with only ids present in the watch list, keeping their requests. A null
     * list clears it.
     */
    private void pruneRequests() {
        List<WatchInfo> watchList = AppManager.getInstance().getWatchManager().getWatchList();
        HashMap<String, ApiRequest> newRequestMap = new HashMap<>();
        if (watchList != null) {
            for (WatchInfo w : watchList) {
                String watchID = w.getId();
                if (requestMap.containsKey(watchID))
                    newRequestMap.put(watchID, requestMap.get(watchID));
            }
                    }
        this.requestMap = newRequestMap;
                }

    /**
     * 向服务器请求手表当前状态
     *
     * @param delay      4G机型下次刷新的间隔毫秒时间
     * @param forceStart 获取失败时是否提示
     */
    public void requestCurrentState(final Long delay, final boolean forceStart) {
        // The 4G check uses the current product model, and on 4G the delay is stored as the next
        // 4G interval.
        final boolean is4G;
        ProductModel productModel = ProductModelResolver.getCurrentProductModel();
        if(productModel!=null&&productModel.getNetworkType().equals("4G")) {
            is4G=true;
            fourGRefreshDelay=delay;
        }else {
            is4G=false;
        }
        // Cancels any queued poll first, so each path below leaves at most one queued.
        handler.removeCallbacks(locationRefresher);
        // With no activity, a screen that is off or no current watch, no request is sent. Non-4G
        // models try again after currentRefreshDelay, while 4G models queue nothing and the loop
        // waits for the next start.
        if(getActivity()==null){
            if (!is4G) {
                handler.postDelayed(locationRefresher, currentRefreshDelay);
            }
        } else {
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);   //获取Power实例
            if (!pm.isScreenOn()) {
                if (!is4G) {
                    handler.postDelayed(locationRefresher, currentRefreshDelay);
                }
                return;
            }
            final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
            if (TextUtils.isEmpty(watchId)) {
                Log.d("refreshLocation", "requestGetCurrentState: ");
                if (!is4G) {
                    handler.postDelayed(locationRefresher, currentRefreshDelay);
                }
                return;
            }
            // A request still in Getting state for this watch is not duplicated. The animation
            // restarts and the next poll is queued. A request in any other state is dropped so a
            // new one can be sent.
            if (requestMap.containsKey(watchId)) {
                ApiRequest request = requestMap.get(watchId);
                if (request != null && request.state == OurRequest.ResRequestState.Getting) {
                    refreshIconAnimator.resetAnimation();
                    Log.d("refreshLocation", "requestGetCurrentState: ");
                    if (!is4G) {
                        handler.postDelayed(locationRefresher, currentRefreshDelay);
                    }
                    return;
                }
                else {
                    requestMap.remove(watchId);
                }
            }
            Log.d("refreshLocation", "refreshLocation");
            final ApiRequest r = new ApiRequest();
            // Registered before sending so a concurrent call sees it in flight. The callback
            // handles both calls made while the state is Getting and the call made once the
            // request has finished.
            requestMap.put(watchId, r);
            r.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    // While the request is in flight, the animation restarts unless GPS mode is
                    // already looping it. An empty or "no location" address is replaced with
                    // "getting location".
                    if (r.state == OurRequest.ResRequestState.Getting) {
                        if (!inGpsLocationMode) {
                            refreshIconAnimator.resetAnimation();
                        }
                        if(TextUtils.isEmpty(addressView.getText().toString())
                                ||(addressView.getText().toString().equals(getString(R.string.no_location_info_hint)))) {
                            addressView.setText(R.string.get_location);
                        }
                    }
                    else if (r.isFinished()) {
                        // Once finished, the remaining frames are sped up outside GPS mode. In GPS
                        // mode, the session ends once it is more than 60 s old.
                        if (!inGpsLocationMode) {
                            refreshIconAnimator.updateFrameInterval(watchId);
                        } else if (System.currentTimeMillis() - gpsStartTime > 60 * 1000) {
                            stopGpsLocation(watchId);
                        }
                        // Codes other than 10000 and 10008 are handled as failures. Outside GPS
                        // mode, the address changes to the failure text only if it still says
                        // "getting location". A toast appears for code 10002 or a manual request,
                        // and the delay returns to refreshPeriod. In GPS mode these failures are
                        // passed over so the 10 s retry continues.
                        if (r.resultCode != 10000 && r.resultCode != 10008) {
                            if (!inGpsLocationMode) {
                                if (getActivity() != null &&
                                        addressView.getText().toString().equals(getString(R.string.get_location))) {
                                    addressView.setText(R.string.get_location_failed);
                                }
                                if (r.resultCode == 10002 || forceStart) {
                                    ToastUtils.showToast(getActivity(), R.string.get_current_state_fail, r.resultCode);
                                }
                                currentRefreshDelay = refreshPeriod;
                            }
                        }
                        else if (r.extras.containsKey("watch_currentstate")) {
                            WatchStatusInfo status = (WatchStatusInfo) r.extras.get("watch_currentstate");
                            // With code 10000, an LBS fix starts GPS mode on non-4G models not
                            // already in it, and a GPS fix ends GPS mode. Other types change
                            // nothing. Code 10008 resets the delay to refreshPeriod.
                            if (r.resultCode == 10000) {
                                Log.d("refreshLocation", "onRequestStateChange: SERVER_REQUEST_SUCCESS");
                                Log.d("refreshLocation", "onRequestStateChange: isInGetGPSLocationMode==" + inGpsLocationMode);
                                // 定位成功
                                if (status.getLocationType() == WatchStatusInfo.LOCATION_TYPE_LBS) {
                                    if (!inGpsLocationMode&&!is4G) {
                                        startGpsLocation();
                                    }
                                } else if (status.getLocationType() == WatchStatusInfo.LOCATION_TYPE_GPS && inGpsLocationMode) {
                                    stopGpsLocation(watchId);
                                }
                            }
                            else {
                                currentRefreshDelay = refreshPeriod;
                            }
                        }
                        // Removed so the next poll sends a fresh request instead of finding this
                        // one.
                        if (requestMap.containsKey(watchId)) {
                            requestMap.remove(watchId);
                        }
                        Log.d("refreshLocation", "refreshLocation finish" + r.resultCode);
                        Log.d("refreshLocation", "onRequestStateChange: refreshLocTimerStoped==" + refreshTimerStopped);
                        // The next poll is queued only while the timer runs. 4G models wait
                        // fourGRefreshDelay, and any delay other than slowRefreshDelay also resets
                        // the count and ends GPS mode. Non-4G models wait currentRefreshDelay,
                        // which is 10 s in GPS mode and refreshPeriod otherwise.
                        if (!refreshTimerStopped) {
                            Log.d("refreshLocation", "onRequestStateChange: 4G--" + fourGRefreshDelay);
                            if (is4G) {
                                if (delay == slowRefreshDelay) {
                                    locationCount++;
                                    Log.d("refreshLocation", "onRequestStateChange: location_count==" + locationCount);
                                    if (locationCount == locationCountLimit) {
                                        Log.d("refreshLocation", "onRequestStateChange: location_count==222222");
                                        locationCount = 0;
                                        fourGRefreshDelay = 600000;
                                        if(inGpsLocationMode) {
                                            stopGpsLocation(watchId);
                                        }
                                        handler.postDelayed(locationRefresher, fourGRefreshDelay);
                                    } else {
                                        handler.postDelayed(locationRefresher, fourGRefreshDelay);
                                    }
                                } else {
                                    locationCount = 0;
                                    if(inGpsLocationMode) {
                                        stopGpsLocation(watchId);
                                    }
                                    handler.postDelayed(locationRefresher, fourGRefreshDelay);
                                }
                            } else {
                                handler.postDelayed(locationRefresher, currentRefreshDelay);
                            }
                        }
                    }
                }
            });
            // Sends the request through the watch status model, which reports progress through the
            // callback registered above.
            AppManager.getInstance().getWatchStatusModel().getCurrentState(r);
            }
    }
    /**
     * Queued with 0 delay, so the state change runs after the current request callback has
     * returned. It sets the 10 s delay, enters GPS mode, records the start time, restarts the
     * looping animation and switches the address to the GPS hint view.
     */
    private void startGpsLocation() {
        if(!gpsRequested) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentRefreshDelay = gpsRetryPeriod;
                    inGpsLocationMode=true;
                    gpsRequested=true;
                    gpsStartTime=System.currentTimeMillis();
                    refreshIconAnimator.resetAnimation();
                    showGpsLoading();
                }
            }, 0);
            Log.d("refreshLocation", "startGetGPSLocation");
        }
    }

    /**
     * Works only in GPS mode. It leaves the mode, speeds up the remaining frames and restores the
     * address view. If the shown fix is LBS, it queues the no-GPS marker. The delay returns to
     * refreshPeriod even when GPS mode was not on.
     */
    private void stopGpsLocation(String watchId) {
        if(inGpsLocationMode) {
            inGpsLocationMode=false;
            refreshIconAnimator.updateFrameInterval(watchId);
            restoreAddressView();
            if(watchStatus!=null&&watchStatus.getLocationType() == WatchStatusInfo.LOCATION_TYPE_LBS) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // watchStatus is read when the runnable runs, 1.5 s later. The hint marker
                        // is added only if that fix is still LBS and at most 300 s old.
                        if (System.currentTimeMillis() / 1000 - watchStatus.getGpsTime() <= 300
                                && watchStatus.getLocationType() == WatchStatusInfo.LOCATION_TYPE_LBS) {
                            View locationMarkerView = getActivity().getLayoutInflater().inflate(R.layout.location_marker_view_with_no_gps_hint, null);
                            Double latitude = watchStatus.getFormatLat();
                            Double longitude = watchStatus.getFormatLng();
                            mapView.addViewMarker(latitude, longitude, 11
                                    , locationMarkerView, 0.25f, 0.73f, false, 3000);
                        }
                    }
                },1500);
            }
        }
        // 使用定位常用刷新间隔重试
        currentRefreshDelay = refreshPeriod;
        Log.d("refreshLocation", "stopGetGPSLocation");
    }

    /**
     * Cancels any queued poll and then posts the refresher at once, which requests with the
     * current 4G delay. Clearing the stopped flag lets the request callback keep the loop going.
     */
    private void startRefreshing() {
        stopRefreshTimer();
        handler.post(locationRefresher);
        refreshTimerStopped=false;
    }
    /**
     * Cancels only the queued poll. A request already in flight still completes, but it will not
     * queue another poll because the flag is set.
     */
    private void stopRefreshTimer() {
        handler.removeCallbacks(locationRefresher);
        refreshTimerStopped=true;
    }
    /**
     * restoreAddressView runs first to remove any queued updater, so only one updater loop is
     * running when it is posted again.
     */
    private void showGpsLoading(){
        restoreAddressView();
        addressView.setVisibility(View.GONE);
        changeAddressView.setVisibility(View.VISIBLE);
        handler.post(addressUpdater);
    }
    /**
     * The null checks let stopRefresh run before the views have been bound.
     */
    private void restoreAddressView(){
        handler.removeCallbacks(addressUpdater);
        if(changeAddressView!=null)
        changeAddressView.setVisibility(View.GONE);
        if(addressView!=null)
        addressView.setVisibility(View.VISIBLE);
    }

    /**
     * Period, in ms, of the GPS mode address flip.
     */
    private long addressRefreshInterval = 5000;
    /**
     * Filled lazily inside the updater, where the fragment is known to be attached.
     */
    private String addressPlaceholder="";
    /**
     * Every 5 s, switches changeAddressView between the GPS hint and addressText, and stays on the
     * hint while addressText is empty. While the fragment is not added, it only queues itself
     * again. It stops only when its callback is removed.
     */
    private class AddressUpdater implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) {
                handler.postDelayed(addressUpdater, addressRefreshInterval);
                return;
            }
            if (TextUtils.isEmpty(addressPlaceholder)) {
                addressPlaceholder = getString(R.string.get_gps_location_hint);
            }
            if (TextUtils.equals(changeAddressView.getText().toString(), addressPlaceholder)
                    && !TextUtils.isEmpty(addressText)) {
                changeAddressView.setText(addressText);
            } else {
                changeAddressView.setText(addressPlaceholder);
            }
            handler.postDelayed(addressUpdater, addressRefreshInterval);
        }
    }

    private AddressUpdater addressUpdater = new AddressUpdater();

    /**
     * True only when a watch config exists and its power save mode equals 1.
     */
    private boolean isPowerSaveOn() {
        return null != AppManager.getInstance().getWatchStatusModel().getWatchConfig() && AppManager.getInstance().getWatchStatusModel().getWatchConfig().getPowerSaveMode() == 1;
    }


    //定位类型 0未知 1GPS 2LBS 	5北斗

}
