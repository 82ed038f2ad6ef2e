/*
 * Caches the current watch's electronic fences and saves them to the server. A list fetch replaces
 * the cache wholesale. A save edits the same list object in place, appending a new fence or
 * swapping an existing one at its position. Both listeners act only once the request reports
 * itself finished and the mapped result is 10000, and both emit on electronicFenceChanged
 * afterwards.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.subjects.PublishSubject;

/**
 * The current watch's electronic fences as the server last listed them, kept up to date by saves.
 * electronicFenceChanged emits 0 after each change; listeners re-read getElectronicFenceList.
 */
public class ElectronicFenceManager extends ResultParser {
    public final PublishSubject<Integer> electronicFenceChanged = PublishSubject.create();

    /**
     * Replaced by a fetch but mutated by a save. A list obtained from the getter sees later saves,
     * but not a later fetch.
     */
    private List<ElectronicFenceInfo> electronicFenceList = new ArrayList<>();

    /**
     * Never null; empty until requestElectronicFenceList has succeeded once.
     */
    public List<ElectronicFenceInfo> getElectronicFenceList() {
        return electronicFenceList;
    }

    /**
     * The fence with this id in the list, or null.
     */
    public ElectronicFenceInfo getElectronicFence(String id) {
        for (ElectronicFenceInfo fenceInfo : electronicFenceList) {
            if (fenceInfo.getId().equals(id)) {
                return fenceInfo;
            }
        }
        return null;
    }

    /**
     * Only 10000 replaces the list; a missing "list" gives an empty one.
     */
    public void requestElectronicFenceList(final ApiRequest request) {
        request.url = "https://api.smartwatch.example/watch/getfence";
        // Puts into the request's own params map, so that map must already exist. The watch is the
        // current one at call time.
        request.params.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        // Added last, so it runs before the caller's callbacks (the queue calls them backwards).
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Calls that come before the request has finished are ignored, so the list is
                // handled once, when the request is done.
                if (!request.isFinished()) {
                    return;
                }
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    List<ElectronicFenceInfo> list = new ArrayList<>();
                    JSONArray jsonArray = JSON.parseObject(request.responseBody).getJSONArray("list");
                    // The null check in the loop condition makes a missing "list" produce an empty
                    // list instead of failing.
                    for (int i = 0; jsonArray != null && i < jsonArray.size(); i++) {
                        list.add(new ElectronicFenceInfo(jsonArray.getJSONObject(i)));
                    }
                    electronicFenceList = list;
                    electronicFenceChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Sends the whole fence. On 10000 a new one ("-1") takes the server's id and is appended; an
     * existing one replaces the entry with its id.
     */
    public void requestUpdateElectronicFence(final ApiRequest request, final ElectronicFenceInfo fenceInfo) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        mapAction.put("fenceid", fenceInfo.getId());
        mapAction.put("lat", fenceInfo.getLat());
        mapAction.put("lon", fenceInfo.getLon());
        mapAction.put("range", String.valueOf(fenceInfo.getRange()));
        mapAction.put("name", fenceInfo.getName());
        // The fence keeps "HH:mm" text; only the copy sent to the server is converted to seconds.
        mapAction.put("triggertime", toTriggerSeconds(fenceInfo.getTriggerTime()));
        mapAction.put("week", fenceInfo.getWeek());
        mapAction.put("repeat", String.valueOf(fenceInfo.getRepeat()));
        mapAction.put("enable", String.valueOf(fenceInfo.getEnable()));
        mapAction.put("type", String.valueOf(fenceInfo.getType()));

        request.url = "https://api.smartwatch.example/watch/savefence";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (!request.isFinished()) {
                    return;
                }
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    if (ElectronicFenceInfo.ELECTRONICFENCE_ID_NEW.equals(fenceInfo.getId())) {
                        // The caller's own object gets the new id and becomes the list entry
                        // itself, so later edits to it change the cached list.
                        fenceInfo.setId(JSON.parseObject(request.responseBody).getString("fenceid"));
                        electronicFenceList.add(fenceInfo);
                    } else {
                        ElectronicFenceInfo old = getElectronicFence(fenceInfo.getId());
                        if (old != null) {
                            // Keeps the old position, so the order on screen doesn't change after
                            // an edit.
                            electronicFenceList.set(electronicFenceList.indexOf(old), fenceInfo);
                        } else {
                            // An id that is not new but not cached either, for example one saved
                            // after another watch's fetch, is appended.
                            electronicFenceList.add(fenceInfo);
                        }
                    }
                    electronicFenceChanged.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * The server reads the trigger time as seconds and shows it in local "HH:mm", so "HH:mm" is
     * sent as today at that time; text that is not "HH:mm" is sent as "".
     */
    private static String toTriggerSeconds(String triggerTime) {
        Calendar time = Calendar.getInstance();
        try {
            // The format object is a shared static and SimpleDateFormat is not thread-safe, so
            // parsing is serialised on it.
            synchronized (ElectronicFenceInfo.TRIGGERTIME_SDF) {
                // Null is parsed as "", which fails and so also returns "".
                time.setTime(ElectronicFenceInfo.TRIGGERTIME_SDF.parse(triggerTime == null ? "" : triggerTime));
            }
        } catch (ParseException e) {
            return "";
        }
        // Only the hour and minute are taken from the parse. For example, "07:30" becomes today at
        // 07:30:00.000 local time.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Seconds and milliseconds were zeroed, so dividing by 1000 drops nothing; the value is
        // epoch seconds.
        return String.valueOf(today.getTimeInMillis() / 1000);
    }
}
