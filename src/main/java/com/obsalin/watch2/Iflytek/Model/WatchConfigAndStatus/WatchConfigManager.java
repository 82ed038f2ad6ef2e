/*
 * Keeps the app's copy of the current watch's settings, status and class-time list in step with a
 * remote watch service. Most public methods fill an ApiRequest (URL, params, HTTP method,
 * sometimes a timeout), attach a completion callback and submit it through the app's request
 * manager. Each callback first maps the raw result via the inherited mapResultCode, and on success
 * writes the change into the watch data store or the in-memory class-time list. Three
 * PublishSubjects then emit the placeholder value 0 so observers know to reread through the
 * getters. Config and status saves emit only when they concern the watch selected at that moment.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every callback these methods register first calls mapResultCode, inherited from ResultParser,
 * and only then reads request.resultCode; 10000 is the code checked for success throughout.
 * refreshGps is the exception: its extra callback skips mapResultCode. Config and status live in
 * the shared WatchDataStore, keyed by watch id. The class-time list lives only in this instance.
 */
public class WatchConfigManager extends ResultParser {
    /**
     * Emits 0 after a status for the current watch is saved; subscribers fetch the data with
     * getWatchStatus, since the emitted value carries nothing.
     */
    private rx.subjects.PublishSubject<Integer> watchStatusSubject = rx.subjects.PublishSubject.create();
    /**
     * Emits 0 after a config for the current watch is saved, whether it came from getConfigs or
     * from a local edit after a successful set call.
     */
    private rx.subjects.PublishSubject<Integer> watchConfigSubject = rx.subjects.PublishSubject.create();
    /**
     * Emits 0 on every setClassTimeList call, even when the list is unchanged or null.
     */
    private rx.subjects.PublishSubject<Integer> classTimeSubject = rx.subjects.PublishSubject.create();
    /**
     * Held only in memory and not written to the data store; stays null until getClassTasks,
     * saveClassTime or setClassTimeList assigns it.
     */
    private List<ClassTimeInfo> classTimeList;

    /**
     * Always saves a non-null config to the store, but notifies observers only when its watch id
     * matches the current watch. A config for another watch is stored silently. The config's watch
     * id must be non-null, because equals is called on it.
     */
    private void updateWatchConfig(WatchConfigInfo watchConfigInfo) {
        if (watchConfigInfo != null) {
            AppManager.getInstance().getWatchDataStore().saveWatchConfig(watchConfigInfo);

            String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
            // The current id is read at completion time, so a response that arrives after the user
            // switches watches is stored but not announced.
            if (watchConfigInfo.getWatchId().equals(watchId)) {
                watchConfigSubject.onNext(0);
            }
        }
    }

    private void updateWatchStatus(WatchStatusInfo watchStatusInfo) {
        if (watchStatusInfo != null) {
            AppManager.getInstance().getWatchDataStore().saveWatchStatus(watchStatusInfo);

            String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
            if (watchStatusInfo.getWatchId().equals(watchId)) {
                watchStatusSubject.onNext(0);
            }
        }
    }

    /**
     * Returns a fresh template for the unsaved-entry id, otherwise a ClassTimeInfo built from the
     * first list entry with a matching id. Returns null if nothing matches or the list is still
     * null. A non-sentinel id must be non-null once the list has entries, since id.equals is
     * called.
     */
    public ClassTimeInfo getClassTimeById(String id) {
        ClassTimeInfo selectedTimeInfo = null;
        // The sentinel id marks an entry not yet saved; saveClassTime checks the same constant to
        // decide between adding and replacing.
        if (ClassTimeInfo.CLASSTIME_ID_NEW_CLASSTIME.equals(id)) {
            //尚未保存的新课程时间
            selectedTimeInfo = new ClassTimeInfo();
            selectedTimeInfo.setId(id);
            selectedTimeInfo.setStatus(ClassTimeInfo.STATUS_ON);
            selectedTimeInfo.setWeek("");
            selectedTimeInfo.setTitle("");
            // The template spans 60 units: begin 86400, end 86460. Week and title start as empty
            // strings, and the status starts as STATUS_ON.
            selectedTimeInfo.setBeginTime(86400L);
            selectedTimeInfo.setEndTime(86400L + 60);
        } else if (getClassTimeList() != null) {
            for (ClassTimeInfo classTimeTmp : getClassTimeList()) {
                if (id.equals(classTimeTmp.getId())) {
                    // Built with the copy constructor rather than handing out the list element, so
                    // the caller edits its own object until it passes it to saveClassTime.
                    selectedTimeInfo = new ClassTimeInfo(classTimeTmp);
                    break;
                }
            }
        }

        return selectedTimeInfo;
    }

    /**
     * Reads only the stored status for the current watch and makes no request; call
     * getCurrentState to refresh it.
     */
    public WatchStatusInfo getWatchStatus() {
        String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        return AppManager.getInstance().getWatchDataStore().getWatchStatus(watchId);
    }

    /**
     * Fetches the live state of the current watch. On success it stores it as a WatchStatusInfo
     * and also returns it in request.extras under "watch_currentstate".
     */
    public void getCurrentState(final ApiRequest request) {

        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());

        request.url = "https://api.smartwatch.example/watch/getcurrentstate";
        // Falls back to 105000 when the preference is unset. Only this method, setWifi, getWifis
        // and remoteShutdown set a timeout; the others leave request.timeout as the caller gave
        // it.
        request.timeout = PreferenceStore.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                // Both 10000 and 10008 count as success here, so a 10008 response is also parsed
                // and saved.
                if (request.resultCode == 10000 || request.resultCode == 10008) {
                    //处理请求成功，解析数据内容
                    JSONObject jsonObject = JSONObject.parseObject(request.responseBody);
                    WatchStatusInfo watchStatusInfo = null;

                    JSONObject jsonObjectWatch = jsonObject.getJSONObject("watch");
                    if (jsonObjectWatch != null) {
                        // The watch id comes from request.params, fixed when the request was
                        // built, not from the watch selected now.
                        watchStatusInfo = new WatchStatusInfo(jsonObjectWatch, request.params.get("watchid"));
                    }

                    // A response without a "watch" object leaves watchStatusInfo null and is
                    // downgraded to result code 11, so callers see a failure.
                    if (watchStatusInfo == null) {
                        //服务器返回了非法数据，视为解析错误
                        request.resultCode = 11;
                    } else {
                        // Replaces any extras the caller had set on the request.
                        request.extras = new HashMap<>();
                        request.extras.put("watch_currentstate", watchStatusInfo);
                        updateWatchStatus(watchStatusInfo);
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Sends the new volume for the current watch. After success it writes the volume into the
     * current watch's config and saves it, which emits on watchConfigSubject.
     */
    public void setVolume(final ApiRequest request, final int volume) {

        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("value", String.valueOf(volume));

        request.url = "https://api.smartwatch.example/watch/setvolume";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //更新到本地配置文件中去
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    // getWatchConfig never returns null: with nothing stored, it returns the
                    // default config, which this save then persists.
                    watchConfigInfo.setVolume(volume);
                    updateWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Same as the four-argument form with no "data" parameter.
     */
    public void setSwitch(final ApiRequest request, final int enabled, final int switchType) {
        setSwitch(request, enabled, switchType, null);
    }

    /**
     * Turns one watch feature on or off; switchType picks the feature and is sent as "type". On
     * success the matching field of the local config is updated and saved.
     */
    public void setSwitch(final ApiRequest request, final int enabled, final int switchType, final String data) {

        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("value", String.valueOf(enabled));
        mapAction.put("type", String.valueOf(switchType));

        // "data" is sent only when given; only the data-limit switch reads it back locally.
        if (data != null) {
            mapAction.put("data", data);
        }

        request.url = "https://api.smartwatch.example/watch/setswitch";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //更新到本地配置文件中去
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    // Maps the server-side switch type to the matching config setter; the value
                    // stored is the same int sent as "value".
                    switch (switchType) {
                        case WatchConfigInfo.QUICK_SWITCH_STRANGECALL:
                            watchConfigInfo.setStrangeCall(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_NO_DISTURB:
                            watchConfigInfo.setNoDisturb(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_RESERVE_POWER:
                            watchConfigInfo.setReservePower(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_CALL_POSITION:
                            watchConfigInfo.setCallPosition(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_DISALLOW_SHUTDOWN:
                            watchConfigInfo.setDisAllowShutdown(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_AUTO_ANSWER:
                            watchConfigInfo.setAutoAnswer(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_POWER_SAVE_MODE:
                            watchConfigInfo.setPowerSaveMode(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE:
                            watchConfigInfo.setAutoDeleteTimeoutSchedule(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_ACCURATE_WALK_NUM_MODE:
                            watchConfigInfo.setAccurateWalkNumMode(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_VOLTE_MODE:
                            watchConfigInfo.setVoLTEMode(enabled);
                            break;
                        case WatchConfigInfo.QUICK_SWITCH_DATA_LIMIT_MODE:
                            watchConfigInfo.setDataLimitMode(enabled);
                            if (data != null) {
                                // For the data-limit type, data must be a decimal integer string,
                                // e.g. "500" stores 500; anything else makes Integer.parseInt
                                // throw NumberFormatException inside the callback.
                                watchConfigInfo.setDataLimitNumber(Integer.parseInt(data));
                            }
                            break;
                        // An unknown type changes no field, but the config is still saved below
                        // and watchConfigSubject may still emit.
                        default:
                            //错误的类型
                            break;
                    }

                    // Runs for every switch type, so a successful call always re-saves the current
                    // watch's config.
                    updateWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Sends the Wi-Fi enable flag and credentials for the current watch. wifiInfo must be
     * non-null, since its getters are read while the params are built.
     */
    public void setWifi(final ApiRequest request, final int enabled, final WifiInfo wifiInfo) {

        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("enable", String.valueOf(enabled));
        mapAction.put("ssid", wifiInfo.getSsid());
        mapAction.put("pwd", wifiInfo.getPwd());
        mapAction.put("mac", wifiInfo.getMac());

        request.url = "https://api.smartwatch.example/watch/setwifi";
        request.timeout = PreferenceStore.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //更新到本地配置文件中去
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setWifiEnable(enabled);

                    // Stores the same WifiInfo object passed in as the current Wi-Fi, along with
                    // the enable flag.
                    watchConfigInfo.setCurrentWifiInfo(wifiInfo);
                    updateWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Creates or updates one class-time task on the server. The reply's "taskid" then updates the
     * in-memory list, and setClassTimeList always announces the result.
     */
    public void saveClassTime(final ApiRequest request, final ClassTimeInfo classTimeInfo) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("taskid", classTimeInfo.getId());
        // "repeat" and "type" are fixed at "1"; getClassTasks asks for the same type "1" when it
        // reloads the list.
        mapAction.put("repeat", "1");
        mapAction.put("week", classTimeInfo.getWeek());
        mapAction.put("content", classTimeInfo.getTitle());
        // Sent as "begin,end", e.g. the new-entry template gives "86400,86460".
        mapAction.put("taskdatetime", classTimeInfo.getBeginTime() + "," + classTimeInfo.getEndTime());
        mapAction.put("status", String.valueOf(classTimeInfo.getStatus()));
        mapAction.put("type", "1");

        request.url = "https://api.smartwatch.example/watch/savetask";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    JSONObject jsonObject = JSON.parseObject(request.responseBody);
                    String resultTaskId = jsonObject.getString("taskid");

                    // For the sentinel id, the server-assigned id replaces it and the entry is
                    // appended. The list is created first if it is still null.
                    if (classTimeInfo.getId().equals(ClassTimeInfo.CLASSTIME_ID_NEW_CLASSTIME)) {
                        //新添加的课程时间
                        classTimeInfo.setId(resultTaskId);
                        if (classTimeList == null) {
                            classTimeList = new ArrayList<>();
                        }
                        classTimeList.add(classTimeInfo);
                    } else if (classTimeList != null) {
                        //修改已有的课程时间
                        int changedIndex = -1;
                        // Matches on the id returned by the server, not the one sent. The loop
                        // keeps scanning, so the last matching entry is the one replaced.
                        for (ClassTimeInfo classTimeInfoItem : classTimeList) {
                            if (classTimeInfoItem.getId().equals(resultTaskId)) {
                                changedIndex = classTimeList.indexOf(classTimeInfoItem);
                            }
                        }
                        // If no entry matches, the list is left as it was, though it is still
                        // re-announced below.
                        if (changedIndex != -1) {
                            classTimeInfo.setId(resultTaskId);
                            classTimeList.set(changedIndex, classTimeInfo);
                        }
                    }

                    // Also runs with a null list when an existing entry is saved before any list
                    // was loaded, so observers may see null.
                    setClassTimeList(classTimeList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Sends the scheduled power-on and power-off flags and times. On success it stores the whole
     * TimingSwitchInfo object in the current watch's config.
     */
    public void setTimingSwitch(final ApiRequest request, final TimingSwitchInfo timingSwitchInfo) {

        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("onenable", timingSwitchInfo.isOnEnable() ? "1" : "0");
        // Each time is multiplied by 1000 before TimeFormatter.convertTime and the result is
        // divided by 1000L, so the value sent is in the same units as getOnTime and getOffTime;
        // the long division drops any remainder.
        mapAction.put("ontime", String.valueOf(TimeFormatter.convertTime(timingSwitchInfo.getOnTime() * 1000) / 1000L));
        mapAction.put("offenable", timingSwitchInfo.isOffEnable() ? "1" : "0");
        mapAction.put("offtime", String.valueOf(TimeFormatter.convertTime(timingSwitchInfo.getOffTime() * 1000) / 1000L));

        request.url = "https://api.smartwatch.example/watch/timingswitch";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //更新到本地配置文件中去
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setTimingSwitchInfo(timingSwitchInfo);

                    updateWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Deletes one class-time task on the server, then removes the first list entry with that id
     * and announces the new list.
     */
    public void deleteClassTime(final ApiRequest request, final String taskId) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("taskid", taskId);

        request.url = "https://api.smartwatch.example/watch/deltask";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //更新本地课程时间列表
                    if (classTimeList != null && !classTimeList.isEmpty()) {
                        for (ClassTimeInfo classTimeInfo : classTimeList) {
                            if (classTimeInfo.getId().equals(taskId)) {
                                // The break right after remove stops the for-each loop from
                                // touching the iterator of the changed list. If no id matches,
                                // nothing is announced.
                                classTimeList.remove(classTimeInfo);
                                setClassTimeList(classTimeList);
                                break;
                            }
                        }
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Unlike the other setters, this one targets an explicit watchId and posts its body as JSON.
     */
    public void setPicSyncMode(final ApiRequest request, final String watchId, final int mode) {

        request.url = "https://api.smartwatch.example/watch/setconfig";
        Map<String, String> mapAction = new HashMap<>();

        JSONObject json = new JSONObject();
        json.put("watchid", watchId);
        json.put("key", "pic_sync_mode");
        json.put("data", mode);

        // The whole body goes as one JSON string, with mode as a JSON number. The local update
        // below writes to the config of the same watchId.
        mapAction.put("json_string", json.toString());
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.PostWithJson;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //更新本地配置文件
                    WatchConfigInfo watchConfigInfo = getWatchConfig(watchId);
                    watchConfigInfo.setPicSyncMode(mode);

                    updateWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Replaces the held list with the given reference, null included, and always emits on
     * classTimeSubject.
     */
    public void setClassTimeList(List<ClassTimeInfo> classTimeList) {
        this.classTimeList = classTimeList;
        classTimeSubject.onNext(0);
    }

    /**
     * Config of the watch selected now; never null, see the private overload.
     */
    public WatchConfigInfo getWatchConfig() {
        return getWatchConfig(AppManager.getInstance().getWatchManager().getCurrentWatchId());
    }

    /**
     * Returns the stored config, or a new default one when none is stored.
     */
    private WatchConfigInfo getWatchConfig(String watchId) {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchDataStore().getWatchConfig(watchId);

        if (watchConfigInfo == null) {
            //没有已存储的配置，则生成一个空配置
            watchConfigInfo = new WatchConfigInfo();
            watchConfigInfo.setWatchId(watchId);
            watchConfigInfo.setVolume(1);
            watchConfigInfo.setTimingSwitchInfo(new TimingSwitchInfo());
            watchConfigInfo.setCurrentWifiInfo(new WifiInfo());
        }

        return watchConfigInfo;
    }

    /**
     * Downloads the full settings of the current watch and replaces its stored config with them.
     */
    public void getConfigs(final ApiRequest request) {
        // Captured before submit, so a reply is stored under the watch it was asked for even if
        // the selection changes meanwhile.
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", watchId);

        request.url = "https://api.smartwatch.example/watch/getSets";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    JSONObject json = JSON.parseObject(request.responseBody);

                    // Built from the whole response body; no fields of the earlier local config
                    // carry over.
                    WatchConfigInfo watchConfigInfo = new WatchConfigInfo(watchId, json);
                    updateWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Sends the alert mode for the current watch; on success it writes it into the local config
     * and saves it.
     */
    public void setAlertMode(final ApiRequest request, final int alertMode) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("value", String.valueOf(alertMode));

        request.url = "https://api.smartwatch.example/watch/setalertmode";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //更新本地配置文件中的提示方式
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setAlertMode(alertMode);
                    updateWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Returns the held list itself, so a caller that changes it alters this manager's state
     * without any emission.
     */
    public List<ClassTimeInfo> getClassTimeList() {
        return classTimeList;
    }

    /**
     * Fetches the Wi-Fi networks known to the current watch and hands them to the caller in
     * request.extras; nothing is stored.
     */
    public void getWifis(final ApiRequest request) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());

        request.url = "https://api.smartwatch.example/watch/getwifis";
        request.timeout = PreferenceStore.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    JSONObject json = JSON.parseObject(request.responseBody);
                    List<WifiInfo> wifiInfoList = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONArray("list");
                    // A missing or empty "list" still yields an empty list, not null, under
                    // "wifiInfoList".
                    if (jsonArray != null && !jsonArray.isEmpty()) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            wifiInfoList.add(new WifiInfo(jsonArray.getJSONObject(i)));
                        }
                    }
                    request.extras = new HashMap<>();
                    request.extras.put("wifiInfoList", wifiInfoList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Observers of current-watch status changes subscribe here.
     */
    public rx.subjects.PublishSubject<Integer> getWatchStatusSubject() {
        return watchStatusSubject;
    }

    /**
     * Asks the server to shut down the current watch. On success every WatchInfo with that id in
     * the watch list is marked offline.
     */
    public void remoteShutdown(final ApiRequest request) {
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", watchId);

        request.url = "https://api.smartwatch.example/watch/remoteshutdown";
        request.timeout = PreferenceStore.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //将相应手表设置为离线
                    List<WatchInfo> watchInfos = AppManager.getInstance().getWatchManager().getWatchList();
                    if (watchInfos != null) {
                        for (WatchInfo watchInfo : watchInfos) {
                            // Compares with the id captured before submit, so the watch that was
                            // shut down is the one marked, whichever watch is current now.
                            if (watchInfo.getId().equals(watchId)) {
                                watchInfo.setIsOnline(false);
                            }
                        }

                        // The changed list is passed back to the watch manager only if it existed;
                        // a null list means nothing is marked.
                        AppManager.getInstance().getWatchManager().updateWatchList(watchInfos);
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Observers of current-watch config changes subscribe here.
     */
    public rx.subjects.PublishSubject<Integer> getWatchConfigSubject() {
        return watchConfigSubject;
    }

    /**
     * Reloads all class-time tasks of type "1" for the current watch and replaces the in-memory
     * list with them.
     */
    public void getClassTasks(final ApiRequest request) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("type", "1");

        request.url = "https://api.smartwatch.example/watch/gettask";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    List<ClassTimeInfo> classTimeInfoList = new ArrayList<>();
                    JSONObject json = JSON.parseObject(request.responseBody);

                    JSONArray jsonArray = json.getJSONArray("tasks");
                    if (jsonArray != null && !jsonArray.isEmpty()) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            classTimeInfoList.add(new ClassTimeInfo(jsonArray.getJSONObject(i)));
                        }
                    }

                    // Replaces the list even when the server returns no tasks, leaving an empty
                    // list rather than null.
                    setClassTimeList(classTimeInfoList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Observers of class-time list changes subscribe here.
     */
    public rx.subjects.PublishSubject<Integer> getClassTimeSubject() {
        return classTimeSubject;
    }

    /**
     * Requests a GPS pull with no params set on this request; on success nothing is stored or
     * returned in extras.
     */
    public void pullGpsData(final ApiRequest request) {
        request.url = "https://api.smartwatch.example/watch/pullgpsdata";
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    //暂时无需操作
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Builds its own ApiRequest, so callers get no handle on the request or its result.
     */
    public void refreshGps() {
        final ApiRequest request = new ApiRequest();
        pullGpsData(request);
        // Added after pullGpsData has already submitted the request, behind the callback
        // pullGpsData registered.
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(request.state == OurRequest.ResRequestState.Getting){

                } else if(request.isSuccess()){

                } else {

                }
            }
        });
    }
}
