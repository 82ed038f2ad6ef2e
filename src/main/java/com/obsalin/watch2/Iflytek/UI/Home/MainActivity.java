/*
 * onCreate adds the two tab fragments, or finds them again after a recreation, and subscribes to
 * three AppManager streams. All three streams redraw the title and the home-function row, and only
 * a change of the current watch also requests that watch's feature config. The home-function
 * entries are dispatched by key in openHomeFunction, which opens an activity, the chat-group
 * dialog or SingleListen. Calling a number and opening the bind scanner go through runtime
 * permission requests that meet again in onRequestPermissionsResult; pendingPhoneNumber carries
 * the number across that gap. Polling runs between onResume and onPause, and the subscriptions are
 * released in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Album.AlbumDetailActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.ChatActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.GroupListAdapter;
import com.obsalin.watch2.Iflytek.UI.Contact.ContactsActivity;
import com.obsalin.watch2.Iflytek.UI.Contact.SingleListen;
import com.obsalin.watch2.Iflytek.UI.Schedule.ScheduleActivity;
import com.obsalin.watch2.Iflytek.UI.Stat.StatActivity;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.UI.WatchManager.AboutWatchActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.CaptureActivity;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.tools.PermissionDialog;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;
import com.obsalin.watch2.Iflytek.productmanager.ProductModelResolver;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The main screen: the current watch's name as the title (a tap opens the watch picker
 * TitlePopMenu), the entries of the home functions, and two tabs, LocationFragment and
 * SettingFragment; the settings tab carries the unread badge. The watch list is polled
 * (PollScheduler) while the screen is in front.
 */
public class MainActivity extends BaseActivity {
    /**
     * These request codes tell the two permission answers apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_CALL_PHONE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final String SAVED_KEY_TAB = "SAVED_KEY_TAB";

    private LocationFragment locationFragment;
    private SettingFragment settingFragment;
    /**
     * 0 is the location tab and 1 is the settings tab; a fresh screen starts at 0.
     */
    private int currentTab;

    private TextView titleView;
    private TextView locationTab;
    private TextView settingTab;
    private TextView settingBadge;
    private ViewGroup homeFunctions;

    /**
     * The number that waits for the call permission.
     */
    private String pendingPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The layout has its own title bar, whose title opens the watch picker.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        titleView = (TextView) findViewById(R.id.tv_main_title);
        locationTab = (TextView) findViewById(R.id.tv_tab_location);
        settingTab = (TextView) findViewById(R.id.tv_tab_setting);
        settingBadge = (TextView) findViewById(R.id.tv_setting_badge);
        homeFunctions = (ViewGroup) findViewById(R.id.ll_home_functions);

        // Both tabs live side by side; the one not shown is hidden. A recreated screen finds them
        // again by tag, each with the visibility hint it was saved with.
        FragmentManager fm = getSupportFragmentManager();
        // These tags must match the ones used in the add transaction below, or the fragments are
        // not found after a recreation.
        locationFragment = (LocationFragment) fm.findFragmentByTag("location");
        settingFragment = (SettingFragment) fm.findFragmentByTag("setting");
        // If either fragment is missing, both are created and added together, so both are always
        // present, shown or hidden.
        if (locationFragment == null || settingFragment == null) {
            locationFragment = new LocationFragment();
            settingFragment = new SettingFragment();
            fm.beginTransaction()
                    .add(R.id.fl_main_content, locationFragment, "location")
                    .add(R.id.fl_main_content, settingFragment, "setting")
                    .commitNow();
        } else {
            // Fragments found by tag mean the screen was recreated, and the tab comes from the
            // bundle written in onSaveInstanceState.
            currentTab = savedInstanceState.getInt(SAVED_KEY_TAB);
        }
        // Called on both paths, so exactly one fragment is shown and its tab marked selected.
        showTab(currentTab);

        // Shared by the watch-list and config streams; it only redraws and never fetches, because
        // a fetch's result comes back through getConfigUpdates and a fetch there would start the
        // next one.
        Action1<Integer> watchChanged = new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshWatch();
            }
        };
        // Only a change of the current watch fetches config as well, since the feature config
        // belongs to a particular watch.
        SubscriptionManager.add(toString(), AppManager.getInstance().getWatchManager().getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshWatch();
                fetchWatchConfig();
            }
        }));
        // All three subscriptions are filed under toString(), the key that onDestroy clears.
        SubscriptionManager.add(toString(), AppManager.getInstance().getWatchManager().getWatchListSubject().subscribe(watchChanged));
        SubscriptionManager.add(toString(), AppManager.getInstance().getFunctionConfig().getConfigUpdates().subscribe(watchChanged));
        // Runs once right away, rather than waiting for a stream to emit.
        refreshWatch();
        fetchWatchConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with cancel in onPause, so the watch list is polled only while this screen is in
        // front.
        PollScheduler.getInstance().schedule();
        // The messages and bind requests that the settings dot counts.
        AppManager.getInstance().getBindRequestModel().loadMsgs(this, new ApiRequest());
        AppManager.getInstance().getBindRequestModel().loadBindRequests(new ApiRequest());
    }

    @Override
    protected void onPause() {
        super.onPause();
        PollScheduler.getInstance().cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the subjects would keep calling refreshWatch on a destroyed activity.
        SubscriptionManager.removeAll(toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_KEY_TAB, currentTab);
    }

    /**
     * Public with a single View parameter, as a layout android:onClick handler needs, like the two
     * tab handlers below.
     */
    public void onClickTitle(View view) {
        TitlePopMenu.newInstance().showAnchored(getSupportFragmentManager(), "TitlePopMenu", view);
    }

    public void onClickLocationTab(View view) {
        selectTab(0);
    }

    public void onClickSettingTab(View view) {
        selectTab(1);
    }

    private void selectTab(int tab) {
        // Selecting the tab already shown does nothing, so no transaction is run and the hint is
        // not set again.
        if (tab == currentTab) {
            return;
        }
        showTab(tab);
        // The location tab polls the watch's place only while it is seen.
        locationFragment.setUserVisibleHint(tab == 0);
    }

    private void showTab(int tab) {
        currentTab = tab;
        Fragment shown = tab == 0 ? locationFragment : settingFragment;
        Fragment hidden = tab == 0 ? settingFragment : locationFragment;
        // commitNowAllowingStateLoss applies the change at once and does not throw if it comes
        // after the state has been saved.
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commitNowAllowingStateLoss();
        locationTab.setSelected(tab == 0);
        settingTab.setSelected(tab == 1);
    }

    /**
     * The badge of the settings tab: hidden at 0, the count otherwise.
     */
    public void setSettingBadgeCount(int count) {
        if (count > 0) {
            // Counts above 99 are capped in the text, e.g. 150 shows "99+" and 7 shows "7".
            settingBadge.setText(count > 99 ? "99+" : String.valueOf(count));
            settingBadge.setVisibility(View.VISIBLE);
        } else {
            settingBadge.setVisibility(View.GONE);
        }
    }

    /**
     * The title and the home function entries follow the current watch.
     */
    private void refreshWatch() {
        WatchInfo watch = AppManager.getInstance().getWatchManager().getCurrentWatch();
        // Without a watch, the title asks the user to bind one, and buildHomeFunctions leaves the
        // row empty.
        if (watch == null) {
            titleView.setText(R.string.please_bind_watch);
        } else {
            titleView.setText(watch.getName());
        }
        buildHomeFunctions(watch);
    }

    /**
     * The per-watch feature config of the current watch; configUpdates tells when it is in.
     */
    private void fetchWatchConfig() {
        WatchInfo watch = AppManager.getInstance().getWatchManager().getCurrentWatch();
        // A watch without a product type is not fetched, and its config stays as it is.
        if (watch != null && watch.getProductType() != null) {
            AppManager.getInstance().getFunctionConfig().fetchCustomizedConfig(watch);
        }
    }

    /**
     * One entry each for the chat groups, the album and the home functions that the watch's
     * config lists (getHomeFunctionKeys), in its order.
     */
    private void buildHomeFunctions(WatchInfo watch) {
        // The row is cleared first, so each rebuild replaces the entries instead of adding to
        // them.
        homeFunctions.removeAllViews();
        if (watch == null) {
            return;
        }
        List<String> keys = new ArrayList<>();
        // Chat is always the first entry for a bound watch.
        keys.add("chat");
        // The product model decides where there is one, else the watch's config.
        ProductModel product = ProductModelResolver.getCurrentProductModel();
        // A non-null ProductModel overrides the config for both the album and the remote camera.
        if (product != null ? product.isAlbum() : AppManager.getInstance().getFunctionConfig().isAlbumShown(this)) {
            keys.add("album");
        }
        if (product != null ? product.isRemoteTakePic() : AppManager.getInstance().getFunctionConfig().isRemoteCameraShown(this)) {
            keys.add("remote_camera");
        }
        // Keys from the config follow the built-in ones; a key listed twice gets two entries.
        keys.addAll(AppManager.getInstance().getFunctionConfig().getHomeFunctionKeys(this));
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final String key : keys) {
            int label = homeFunctionLabel(key);
            // Keys without a label, such as unknown ones from the config, get no entry.
            if (label == 0) {
                continue;
            }
            TextView entry = (TextView) inflater.inflate(R.layout.main_home_function_item, homeFunctions, false);
            entry.setText(label);
            entry.setTag(key);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is captured final, so each entry opens its own function.
                    openHomeFunction(key);
                }
            });
            homeFunctions.addView(entry);
        }
    }

    /**
     * Returns 0 for a null or unknown key; buildHomeFunctions treats 0 as "no entry".
     */
    private static int homeFunctionLabel(String key) {
        if (key == null) {
            return 0;
        }
        switch (key) {
            case "chat":
                return R.string.start_home_chat;
            case "album":
                return R.string.start_home_album;
            case "remote_camera":
                return R.string.start_home_remote_camera;
            case "statistic":
                return R.string.usage_statistics;
            case "schedule":
                return R.string.start_home_schedule;
            case "contacts":
                return R.string.start_home_contacts;
            case "single_listen":
                return R.string.start_home_single_listen;
            case "english":
                return R.string.start_home_english;
            case "call":
                return R.string.start_home_call;
            default:
                return 0;
        }
    }

    private void openHomeFunction(String key) {
        // Only keys that have a label become entries, so the cases here match homeFunctionLabel;
        // key is never null here.
        switch (key) {
            case "chat":
                showChatGroups();
                break;
            case "album":
                startActivity(new Intent(this, AlbumDetailActivity.class)
                        .putExtra(AlbumDetailActivity.INTENT_KEY_ALBUM_TYPE, AlbumDetailActivity.ALBUM_TYPE_WATCH));
                break;
            case "remote_camera":
                startActivity(new Intent(this, AlbumDetailActivity.class)
                        .putExtra(AlbumDetailActivity.INTENT_KEY_ALBUM_TYPE, AlbumDetailActivity.ALBUM_TYPE_REMOTE_CAMERA));
                break;
            case "statistic":
                startActivity(new Intent(this, StatActivity.class));
                break;
            case "schedule":
                startActivity(new Intent(this, ScheduleActivity.class));
                break;
            case "contacts":
                startActivity(new Intent(this, ContactsActivity.class));
                break;
            case "single_listen":
                SingleListen.confirm(this);
                break;
            case "english":
                startActivity(new Intent(this, LearnActivity.class));
                break;
            case "call":
                // The same flow as the location tab's call icon.
                findViewById(R.id.iv_call_icon).performClick();
                break;
            default:
                break;
        }
    }

    /**
     * The chat groups, as the server lists them now; a tap opens the group's chat.
     */
    private void showChatGroups() {
        final GroupManager groupManager = AppManager.getInstance().getGroupManager();
        // The adapter starts with the groups held now, and the refresh at the end of this method
        // updates them.
        final GroupListAdapter adapter = new GroupListAdapter(this, groupManager.getGroups(), R.layout.group_list_item);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        final AlertDialog dialog = new AlertDialogBuilder(this)
                .setTitle(R.string.start_home_chat)
                .setView(list)
                .show();
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                dialog.dismiss();
                // The position indexes the live list from getGroups(), the same one the adapter
                // was last given.
                startActivity(new Intent(MainActivity.this, ChatActivity.class)
                        .putExtra("INTENT_KEY_GROUP_ID", groupManager.getGroups().get(position).getId()));
            }
        });
        list.setAdapter(adapter);
        // Each group update hands the adapter the new list and redraws it while the dialog is
        // open.
        final Subscription subscription = groupManager.groupUpdates.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                adapter.setGroups(groupManager.getGroups());
                adapter.notifyDataSetChanged();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Unsubscribing on dismiss stops updates to the adapter of a closed dialog.
                subscription.unsubscribe();
            }
        });
        // The refresh is sent after the subscription exists, so its result reaches the open list.
        groupManager.refreshGroups(new ApiRequest());
    }

    /**
     * The watch has no number to call: tell the user, and offer the watch's profile, where the
     * numbers are kept.
     */
    public void onNoPhoneNumber(String watchId) {
        new AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.start_no_phone_number)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.start_fill_phone_number, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, AboutWatchActivity.class));
                    }
                })
                .show();
    }

    /**
     * Calls the number, asking for the call permission first when it is missing.
     */
    public void callPhone(String phoneNumber) {
        // When the permission is already granted the call starts at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            dial(phoneNumber);
        } else {
            requestCallPermission(phoneNumber);
        }
    }

    /**
     * The number is called once the permission is granted.
     */
    public void requestCallPermission(String phoneNumber) {
        // Only one number is kept; a second request before the answer replaces the first.
        pendingPhoneNumber = phoneNumber;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
    }

    /**
     * The scanner that binds a watch opens once the permission is granted.
     */
    public void requestCameraPermission() {
        // No state is kept; a grant simply opens CaptureActivity.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_CALL_PHONE) {
            String phoneNumber = pendingPhoneNumber;
            // Cleared before branching, so a later answer can never dial an old number.
            pendingPhoneNumber = null;
            if (!granted) {
                showPermissionRefused(R.string.start_permission_call);
            } else if (phoneNumber != null) {
                dial(phoneNumber);
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (granted) {
                startActivity(new Intent(this, CaptureActivity.class));
            } else {
                showPermissionRefused(R.string.start_permission_camera);
            }
        }
    }

    private void dial(String phoneNumber) {
        Uri uri = Uri.parse("tel:" + phoneNumber);
        try {
            // ACTION_CALL places the call directly and needs CALL_PHONE; if it throws
            // SecurityException, ACTION_VIEW opens the number in a dialer for the user to call.
            startActivity(new Intent(Intent.ACTION_CALL, uri));
        } catch (SecurityException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private void showPermissionRefused(int label) {
        // The button opens this app's details page in the system settings, where a refused
        // permission can still be switched on.
        PermissionDialog.show(this, getString(label), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            }
        }, null);
    }
}
