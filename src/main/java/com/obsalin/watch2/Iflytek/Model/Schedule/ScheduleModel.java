/*
 * Keeps the current watch's schedule list and the requests that load and save it.
 * requestScheduleList swaps in a freshly parsed list. saveSchedule patches the same list in place:
 * it appends a new schedule or replaces an edited one by id. Both emit on the change subject only
 * after a 10000 result. Callers supply the ApiRequest, add their own callbacks for UI work, and
 * rely on these parsers to update the model.
 */
package com.obsalin.watch2.Iflytek.Model.Schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The current watch's schedules as the server last listed them, kept up to date by saves. The
 * change observable emits 0 after each change; listeners re-read getScheduleList.
 */
public class ScheduleModel extends ResultParser {
    /**
     * A refresh replaces this list with a new object, while a save edits it in place. A reference
     * obtained from getScheduleList before a refresh keeps the old list.
     */
    private List<ScheduleInfo> scheduleList = new ArrayList<>();
    private PublishSubject<Integer> scheduleChangeSubject = PublishSubject.create();

    public Observable<Integer> getScheduleChangeObservable() {
        return scheduleChangeSubject;
    }

    /**
     * Never null; empty until requestScheduleList has succeeded once.
     */
    public List<ScheduleInfo> getScheduleList() {
        return scheduleList;
    }

    /**
     * A schedule that is not saved yet: once, on, with no content, at the next whole hour.
     */
    public ScheduleInfo createSchedule(String id) {
        // The next four steps clear the minutes and smaller fields, then add an hour. At 14:37:12
        // the result is 15:00:00, and at 23:20 it rolls to 00:00 the next day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 1);

        ScheduleInfo scheduleInfo = new ScheduleInfo();
        // Passing SCHEDULE_ID_NEW here makes saveSchedule treat the schedule as new.
        scheduleInfo.setId(id);
        // Milliseconds are converted to seconds, the unit of ScheduleInfo's time.
        scheduleInfo.setTime(calendar.getTimeInMillis() / 1000);
        return scheduleInfo;
    }

    /**
     * Only 10000 replaces the list; a missing "list" gives an empty one.
     */
    public void requestScheduleList(final ApiRequest request) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());

        request.url = "https://api.smartwatch.example/watch/getschedule";
        // This replaces the request's params map outright, so any params the caller put there
        // beforehand are dropped.
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs on every state change, and the 10000 test below is the only
                // gate before the list is replaced.
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    JSONObject json = JSON.parseObject(request.responseBody);
                    List<ScheduleInfo> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONArray("list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            list.add(new ScheduleInfo(jsonArray.getJSONObject(i)));
                        }
                    }
                    // A new list object is assigned rather than the old one being filled, so
                    // readers of the previous reference see no partial update.
                    scheduleList = list;
                    scheduleChangeSubject.onNext(0);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * Sends the whole schedule. On 10000 a new one ("-1") takes the server's id and is appended;
     * an existing one replaces the entry with its id.
     */
    public void saveSchedule(final ApiRequest request, final ScheduleInfo scheduleInfo) {
        Map<String, String> mapAction = new HashMap<>();
        mapAction.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        // A new schedule is sent with id "-1", which is how the server learns to create it.
        mapAction.put("id", scheduleInfo.getId());
        mapAction.put("type", String.valueOf(scheduleInfo.getType()));
        mapAction.put("content", scheduleInfo.getContent());
        mapAction.put("time", String.valueOf(scheduleInfo.getTime()));
        mapAction.put("week", scheduleInfo.getWeekString());
        mapAction.put("status", String.valueOf(scheduleInfo.getState()));

        request.url = "https://api.smartwatch.example/watch/saveschedule";
        request.params = mapAction;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000) {
                    // The id is tested before it is overwritten; the server's id comes from the
                    // reply's "id" key.
                    if (ScheduleInfo.SCHEDULE_ID_NEW.equals(scheduleInfo.getId())) {
                        //新添加的日程
                        scheduleInfo.setId(JSON.parseObject(request.responseBody).getString("id"));
                        scheduleList.add(scheduleInfo);
                    } else {
                        //修改已有的日程
                        int index = -1;
                        // This is a linear search by id where the first match wins. If the id is
                        // absent, for example before the list was ever loaded, the schedule is
                        // appended instead.
                        for (int i = 0; i < scheduleList.size(); i++) {
                            if (scheduleList.get(i).getId().equals(scheduleInfo.getId())) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            scheduleList.set(index, scheduleInfo);
                        } else {
                            scheduleList.add(scheduleInfo);
                        }
                    }
                    // One emit follows either branch, and listeners re-read the whole list.
                    scheduleChangeSubject.onNext(0);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }
}
