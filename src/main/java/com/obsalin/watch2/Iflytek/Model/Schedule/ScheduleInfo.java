/*
 * A schedule value object that can be built blank, copied for editing, or read from one server
 * JSON entry. Week days are held as a list of 1 to 7. parseWeek turns the server's comma text into
 * that list, and getWeekString turns it back into text for saving. The copy constructor gives the
 * copy its own week list, so an edit screen can change the copy without touching the stored
 * schedule.
 */
package com.obsalin.watch2.Iflytek.Model.Schedule;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One schedule of the current watch. A new one has id "-1" and is on; the server gives it its id
 * when it is saved.
 */
public class ScheduleInfo implements Serializable {
    /**
     * A fixed id keeps the serialized form stable when instances are passed between screens.
     */
    private static final long serialVersionUID = 4870213351967625093L;

    public static final String SCHEDULE_ID_NEW = "-1";

    public static final int TYPE_ONCE = 0;
    public static final int TYPE_WEEKLY = 1;

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    /**
     * A date and a time of day as recognized speech gives them, e.g. "2024-05-02 08:00:00". One
     * formatter is shared, so use it from the main thread only.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private String id;                  // id --- 日程id，新加时为-1
    private Integer type;               // type --- 0为单次，1为每周重复
    private String content;             // content --- 提醒内容
    private Long time;                  // time --- 提醒时间，单位秒
    private List<Integer> weekDays;     // week --- 重复星期，1到7，格式为 1,3,5
    private Integer state;              // status --- 1为开启，0为关闭

    /**
     * time is not set here and stays null until a caller sets it; createSchedule in ScheduleModel
     * does so.
     */
    public ScheduleInfo() {
        setId(SCHEDULE_ID_NEW);
        setType(TYPE_ONCE);
        setContent("");
        setWeekDays(new ArrayList<Integer>());
        setState(STATE_ON);
    }

    public ScheduleInfo(ScheduleInfo scheduleInfo) {
        setId(scheduleInfo.getId());
        setType(scheduleInfo.getType());
        setContent(scheduleInfo.getContent());
        setTime(scheduleInfo.getTime());
        // The other fields hold immutable values and can be shared, but the week list is mutable,
        // so it is copied to keep the two objects independent.
        setWeekDays(new ArrayList<>(scheduleInfo.getWeekDays()));
        setState(scheduleInfo.getState());
    }

    public ScheduleInfo(JSONObject object) {
        setId(object.getString("id"));
        // getIntValue gives 0 for a missing key, so a missing "type" reads as TYPE_ONCE, and a
        // missing "status" below reads as STATE_OFF.
        setType(object.getIntValue("type"));
        setContent(object.getString("content") == null ? "" : object.getString("content"));
        // Unlike the int fields, getLong returns null for a missing key, so time can be null here.
        setTime(object.getLong("time"));
        setWeekDays(parseWeek(object.getString("week")));
        setState(object.getIntValue("status"));
    }

    /**
     * Each number 1 to 7 in the comma-separated text, in its order; other parts are skipped.
     */
    private static List<Integer> parseWeek(String week) {
        List<Integer> weekDays = new ArrayList<>();
        if (week == null) {
            return weekDays;
        }
        for (String day : week.split(",")) {
            day = day.trim();
            // Only a single digit 1 to 7 is kept, after trimming. For example, " 1, 3,x,8,10"
            // gives [1, 3]. Repeats are kept, so "1,1" gives [1, 1].
            if (day.length() == 1 && day.charAt(0) >= '1' && day.charAt(0) <= '7') {
                weekDays.add(Integer.valueOf(day));
            }
        }
        return weekDays;
    }

    /**
     * The week days as the server takes them: ascending and comma-joined, "" for none.
     */
    public String getWeekString() {
        String week = "";
        // Walking 1 to 7 and testing contains gives ascending order, drops repeats and drops
        // anything outside 1 to 7. For example, [5, 1, 1, 9] gives "1,5".
        for (int i = 1; i <= 7; ++i) {
            if (weekDays.contains(i)) {
                if (!week.equals(""))
                    week += ",";
                week += String.valueOf(i);
            }
        }
        return week;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public List<Integer> getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(List<Integer> weekDays) {
        this.weekDays = weekDays;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
