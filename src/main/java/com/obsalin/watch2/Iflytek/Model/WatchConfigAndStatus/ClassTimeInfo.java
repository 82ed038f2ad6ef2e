/*
 * Holds one class-time schedule entry: an id, an on/off status, begin and end times, a
 * comma-separated weekday string and a title. An entry is built from server JSON, copied from
 * another entry, or filled by setters. It also converts the weekday string to and from a list of
 * day numbers 1 to 7.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClassTimeInfo implements Serializable {
    private static final long serialVersionUID = -1196367132359059810L;

    /**
     * The id an entry carries before the server has assigned one.
     */
    public static final String CLASSTIME_ID_NEW_CLASSTIME = "-1";

    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;

    public final static SimpleDateFormat CLASSTIME_SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private String id;   				// id --- 日程id，新加时为-1
    private int status;         		// status --- 状态，1为开启，0为关闭
    // taskdatetime --- 开始时间,结束时间
    private Long beginTime;
    /**
     * Both times stay null when taskdatetime has fewer than two comma-separated parts.
     */
    private Long endTime;
    private String week;        		// week --- 重复星期，格式为 1,2
    private String title;               // content --- 日程内容标题

    public ClassTimeInfo() {
    }

    public ClassTimeInfo(ClassTimeInfo classTimeInfo) {
        setId(classTimeInfo.getId());
        setStatus(classTimeInfo.getStatus());
        setWeek(classTimeInfo.getWeek());
        setBeginTime(classTimeInfo.getBeginTime());
        setEndTime(classTimeInfo.getEndTime());
        setTitle(classTimeInfo.getTitle());
    }

    public ClassTimeInfo(JSONObject object) {
        setId(object.getString("id"));
        setStatus(object.getIntValue("status"));
        // taskdatetime holds the begin and end times joined by a comma, so "100,200" gives begin
        // 100 and end 200. A missing key makes getString return null and split throw, and a
        // non-numeric part makes Long.valueOf throw.
        String[] timeSections = object.getString("taskdatetime").split(",");
        if (timeSections.length >= 2) {
            setBeginTime(Long.valueOf(timeSections[0]));
            setEndTime(Long.valueOf(timeSections[1]));
        }
        setWeek(object.getString("week"));
        setTitle(object.getString("content"));
    }

    public Long getBeginTime() {
        return beginTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getWeek() {
        return week;
    }

    /**
     * Checks each digit 1 to 7 as a substring of week, so "2,5" gives [2, 5] in ascending order. A
     * null week throws.
     */
    public List<Integer> getWeekIntList() {
        List<Integer> weeks = new ArrayList<>();
        for (int i = 1; i <= 7; ++i) {
            if (getWeek().contains(String.valueOf(i))) {
                weeks.add(i);
            }
        }
        return weeks;
    }

    public void setBeginTime(Long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    /**
     * Builds the string in ascending day order with commas, skipping duplicates and values outside
     * 1 to 7. For example, [5, 2, 2, 9] gives "2,5", and an empty list gives an empty string.
     */
    public void setWeekByIntList(List<Integer> weeks) {
        String strWeek = "";
        for (int i = 1; i <= 7; ++i) {
            if (weeks.contains(i)) {
                if (!strWeek.equals(""))
                    strWeek += ",";
                strWeek += String.valueOf(i);
            }
        }
        setWeek(strWeek);
    }
}
