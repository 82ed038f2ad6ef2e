/*
 * Application-wide registry: init builds the one instance from any Context, and each getter
 * creates its object on first call and returns that same object afterwards. Getters lock this
 * instance; Java locks are reentrant, so a constructor may call another getter on the same thread.
 * The settings manager and the watch cache are made eagerly and returned without locking.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.content.Context;

import com.obsalin.watch2.Iflytek.Model.Admin.AdminApi;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupManager;
import com.obsalin.watch2.Iflytek.Model.Contact.ContactManager;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitModel;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceManager;
import com.obsalin.watch2.Iflytek.Model.Map.MapModel;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgRepository;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleModel;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchDatabase;
import com.obsalin.watch2.Iflytek.Model.Stat.WatchStatModel;
import com.obsalin.watch2.Iflytek.Model.Study.StudyModel;
import com.obsalin.watch2.Iflytek.Model.User.UserModel;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchListModel;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequestQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Made once at start with the application Context; holds each model once and hands it out.
 * Models are made on first use, so one model may reach another through here while it is made.
 */
public class AppManager {

    /**
     * Null until init runs; getInstance hands out whatever init stored last.
     */
    private static AppManager instance;

    /**
     * Always the application Context, so holding it here does not keep an Activity alive.
     */
    private final Context context;
    private OurRequestQueue requestManager;
    private UserModel userModel;
    private WatchListModel watchManager;
    private WatchDatabase watchDataStore;
    private MsgRepository bindRequestModel;
    private WatchConfigManager watchStatusModel;
    /**
     * Fully qualified because a different WatchConfigManager class is imported for
     * watchStatusModel.
     */
    private com.obsalin.watch2.Iflytek.Model.config.WatchConfigManager functionConfig;
    private AlbumModel albumModel;
    private WatchStatModel statModel;
    private StudyModel studyModel;
    private MapModel mapModel;
    private ElectronicFenceManager electronicFenceManager;
    private ScheduleModel scheduleModel;
    private HabitModel habitModel;
    private GroupManager groupManager;
    private NetworkManager networkManager;
    private ContactManager contactManager;
    private AdminApi adminApi;
    /**
     * Made with the manager and never replaced, so reading it needs no lock.
     */
    private final SettingsManager settingsManager = new SettingsManager();
    /**
     * Every watch the account has been seen with, added once each by WatchListModel.
     */
    private final List<WatchInfo> watchCache = new ArrayList<>();

    private AppManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each call builds a new instance and drops every model and cache the previous one held;
     * callers that kept the old instance go on using it.
     */
    public static synchronized AppManager init(Context context) {
        instance = new AppManager(context);
        return instance;
    }

    /**
     * Returns null if called before init.
     */
    public static AppManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Same lazy pattern as the getters below: the lock makes two threads racing on first use get
     * one shared object.
     */
    public synchronized OurRequestQueue getRequestManager() {
        if (requestManager == null) {
            requestManager = new OurRequestQueue();
        }
        return requestManager;
    }

    public synchronized UserModel getUserModel() {
        if (userModel == null) {
            userModel = new UserModel();
        }
        return userModel;
    }

    public synchronized WatchListModel getWatchManager() {
        if (watchManager == null) {
            watchManager = new WatchListModel();
        }
        return watchManager;
    }

    public synchronized WatchDatabase getWatchDataStore() {
        if (watchDataStore == null) {
            // Every caller shares one WatchDatabase on the file named "watch.db".
            watchDataStore = new WatchDatabase(context, "watch.db");
        }
        return watchDataStore;
    }

    public synchronized MsgRepository getBindRequestModel() {
        if (bindRequestModel == null) {
            bindRequestModel = new MsgRepository();
        }
        return bindRequestModel;
    }

    public synchronized WatchConfigManager getWatchStatusModel() {
        if (watchStatusModel == null) {
            watchStatusModel = new WatchConfigManager();
        }
        return watchStatusModel;
    }

    public synchronized com.obsalin.watch2.Iflytek.Model.config.WatchConfigManager getFunctionConfig() {
        if (functionConfig == null) {
            functionConfig = new com.obsalin.watch2.Iflytek.Model.config.WatchConfigManager();
        }
        return functionConfig;
    }

    public synchronized AlbumModel getAlbumModel() {
        if (albumModel == null) {
            albumModel = new AlbumModel();
        }
        return albumModel;
    }

    public synchronized WatchStatModel getStatModel() {
        if (statModel == null) {
            statModel = new WatchStatModel();
        }
        return statModel;
    }

    public synchronized StudyModel getStudyModel() {
        if (studyModel == null) {
            studyModel = new StudyModel();
        }
        return studyModel;
    }

    public synchronized MapModel getMapModel() {
        if (mapModel == null) {
            mapModel = new MapModel();
        }
        return mapModel;
    }

    public synchronized ElectronicFenceManager getElectronicFenceManager() {
        if (electronicFenceManager == null) {
            electronicFenceManager = new ElectronicFenceManager();
        }
        return electronicFenceManager;
    }

    public synchronized ScheduleModel getScheduleModel() {
        if (scheduleModel == null) {
            scheduleModel = new ScheduleModel();
        }
        return scheduleModel;
    }

    public synchronized HabitModel getHabitModel() {
        if (habitModel == null) {
            habitModel = new HabitModel();
        }
        return habitModel;
    }

    public synchronized ContactManager getContactManager() {
        if (contactManager == null) {
            contactManager = new ContactManager();
        }
        return contactManager;
    }

    public synchronized AdminApi getAdminApi() {
        if (adminApi == null) {
            adminApi = new AdminApi();
        }
        return adminApi;
    }

    public synchronized GroupManager getGroupManager() {
        if (groupManager == null) {
            groupManager = new GroupManager();
        }
        return groupManager;
    }

    public synchronized NetworkManager getNetworkManager() {
        if (networkManager == null) {
            // Built with the application Context, so the receiver it registers is tied to the app,
            // not to a screen.
            networkManager = new NetworkManager(context);
        }
        return networkManager;
    }

    /**
     * The live list is returned, not a copy; every caller sees the others' changes, and this
     * object's lock does not guard it.
     */
    public List<WatchInfo> getWatchCache() {
        return watchCache;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }
}
