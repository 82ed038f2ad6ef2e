/*
 * Keeps the habit names the server last listed, and which watch they belong to, so habit screens
 * can check whether a name exists. requestHabitList fills both fields together on success.
 * hasHabit answers true only when the list belongs to the watch that is current now.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The child's habits as the server last listed them for one watch. The habit screens ask by name
 * whether the current watch already has a habit.
 */
public class HabitModel extends ResultParser {
    /**
     * Null until the first successful load; hasHabit therefore answers false for every name before
     * then.
     */
    private String habitWatchId;
    private List<String> habitNames = new ArrayList<>();

    /**
     * Only 10000 replaces the list; a missing "list" gives an empty one.
     */
    public void requestHabitList(final ApiRequest request) {
        // The watch id is captured when the request is made. If the user switches watches while it
        // is in flight, the list is tagged with the watch it was asked for, not the new one.
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", watchId);

        request.url = "https://api.smartwatch.example/watch/gethabit";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    List<String> names = new ArrayList<>();
                    JSONArray jsonArray = JSON.parseObject(request.responseBody).getJSONArray("list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            names.add(jsonArray.getJSONObject(i).getString("name"));
                        }
                    }
                    // Both fields are assigned together on the same callback, so a name list is
                    // never paired with another watch's id.
                    habitNames = names;
                    habitWatchId = watchId;
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * False until the current watch's list has been loaded: a list of another watch doesn't
     * count.
     */
    public boolean hasHabit(String name) {
        // For example, with a list loaded for watch A and watch B now current, this returns false
        // until requestHabitList succeeds for B.
        String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        return watchId != null && watchId.equals(habitWatchId) && habitNames.contains(name);
    }
}
