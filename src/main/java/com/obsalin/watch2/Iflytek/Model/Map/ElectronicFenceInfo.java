/*
 * Holds one geofence reminder for a watch: centre coordinates as letter-marked strings, a radius,
 * a trigger time, a weekday set, a repeat flag, an enable flag and a reminder kind. An instance is
 * filled either from a fastjson object or by copying another instance, and both paths go through
 * the setters. The coordinate getters turn the stored strings into signed doubles. getWeekIntList
 * and setWeekByIntList convert between the stored weekday string and a list of day numbers 1 to 7.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ElectronicFenceInfo implements Serializable{

    /*
- ENABLE 启用
- NOT_ENABLE 未启动
- NOT_REPEAT 不重复
- REPEAT 重复
- TYPE_NOT_ENTER_AT_TIME 未按时进入
- TYPE_NOT_LEAVE_AT_TIME 未按时离开
- TYPE_ENTER 进入坐标范围提醒
- TYPE_LEAVE 离开坐标范围提醒
 */
    public static final String ELECTRONICFENCE_ID_NEW = "-1";
    /**
     * ENABLE and NOT_ENABLE are the values for the enable field, and REPEAT and NOT_REPEAT are the
     * values for the repeat field.
     */
    public static final int ENABLE = 1;
    public static final int NOT_ENABLE = 0;
    public static final int NOT_REPEAT = 0;
    public static final int REPEAT = 1;
    /**
     * The TYPE_* values are the codes for the type field. The JSON constructor stores whatever
     * integer arrives and does not check it against this range.
     */
    public static final int TYPE_NOT_ENTER_AT_TIME = 0;
    public static final int TYPE_NOT_LEAVE_AT_TIME = 1;
    public static final int TYPE_ENTER = 2;
    public static final int TYPE_LEAVE = 3;
    /**
     * Passed to TimeFormatter.format when the JSON constructor reads triggertime.
     */
    public static final SimpleDateFormat TRIGGERTIME_SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * 所属手表
     */
    private String watchId;
    /**
     * id
     */
    private String id;
    /**
     * 纬度
     */
    private String lat;
    /**
     * 经度
     */
    private String lon;
    /**
     * 范围
     */
    private int range;
    /**
     * 名字
     */
    private String name;
    /**
     * 触发时间 格式HH:mm
     */
    private String triggerTime;
    /**
     * 星期重复
     */
    private String week;
    /**
     * 是否重复
     */
    private int repeat;
    /**
     * 启动
     */
    private int enable;
    /**
     * 提醒类型，见 TYPE_* 常量
     */
    private int type;

    /**
     * Keep this value fixed, because changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8726148417934958641L;

    public ElectronicFenceInfo()
    {
    }

    /**
     * The JSON keys are lowercase and differ from the field names, for example "fenceid" fills id.
     * fastjson getIntValue yields 0 for a missing key, so a missing enable reads as NOT_ENABLE and
     * a missing type reads as TYPE_NOT_ENTER_AT_TIME. A missing string key leaves its field null,
     * and a null jo throws NullPointerException.
     */
    public ElectronicFenceInfo( JSONObject jo)
    {
        setWatchId( jo.getString("watchid"));
        setId( jo.getString("fenceid"));

        setLat( jo.getString("lat"));
        setLon( jo.getString("lon"));
        setRange( jo.getIntValue("range"));

        setName( jo.getString("name"));
        // The raw triggertime is passed through TimeFormatter.format with the HH:mm formatter, and
        // that result is what gets stored, not the raw JSON text.
        setTriggerTime( TimeFormatter.format( jo.getString("triggertime"), TRIGGERTIME_SDF));
        setWeek( jo.getString("week"));
        setRepeat( jo.getIntValue("repeat"));
        setEnable( jo.getIntValue("enable"));

        setType( jo.getIntValue( "type"));

    }

    // 复制构造函数
    public ElectronicFenceInfo( ElectronicFenceInfo info)
    {
        // Copies each field one by one. The String fields share their references, which is
        // harmless because Java strings are immutable. triggerTime is copied as already stored and
        // is not formatted again.
        setWatchId( info.getWatchId());
        setId( info.getId());

        setLat( info.getLat());
        setLon( info.getLon());
        setRange( info.getRange());

        setName( info.getName());
        setTriggerTime( info.getTriggerTime());
        setWeek( info.getWeek());
        setRepeat( info.getRepeat());
        setEnable( info.getEnable());

        setType( info.getType());
    }

    public int getEnable() {
        return enable;
    }

    /**
     * Strips the N letter and turns S into a minus sign, so "N31.8" gives 31.8 and "S31.8" gives
     * -31.8. An unparsable value gives 0. lat must be non-null, since only NumberFormatException is caught.
     */
    public double getFormatLat() {
        double lat = 0;
        try {
            lat = Double.parseDouble(getLat().replace("N", "").replace("S", "-"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return lat;
    }

    /**
     * W becomes a minus sign and E is dropped, so "E113.9" gives 113.9 and "W73.9" gives -73.9.
     * Text that cannot be parsed gives 0 after printing the stack trace. A null lon throws,
     * because only NumberFormatException is caught.
     */
    public double getFormatLng() {
        double lng = 0;
        try {
            lng = Double.parseDouble(getLon().replace("W", "-").replace("E", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return lng;
    }




    public String getId() {
        return id;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public int getRange() {
        return range;
    }

    public int getRepeat() {
        return repeat;
    }

    public String getTriggerTime() {
        return triggerTime;
    }

    public int getType() {
        return type;
    }

    public String getWatchId() {
        return watchId;
    }

    public String getWeek() {
        return week;
    }

    /**
     * Tests each digit 1 to 7 as a substring of week, so separators and order do not matter:
     * "5,1,3" and "135" both give [1, 3, 5]. The result is always ascending, and a null week
     * throws.
     */
    public List<Integer> getWeekIntList() {
        List<Integer> weeks =new ArrayList<>();
        for(int i=1;i<=7;i++)
        {
            if( getWeek().contains( String.valueOf(i)))
                weeks.add(i);
        }
        return weeks;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setTriggerTime(String triggerTime) {
        this.triggerTime = triggerTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    /**
     * Writes the days in ascending order, comma-separated, keeping only values 1 to 7 and dropping
     * duplicates. For example, [5, 1, 5, 9] gives "1,5", and an empty list gives "". The output
     * reads back through getWeekIntList as the same set.
     */
    public void setWeekByIntList( List<Integer> week_int_list)    {
        String week_str = "";
        for(int i=1;i<=7;i++)
        {
            if( week_int_list.contains( i))
            {
                // A comma goes in only after the first day, so the string neither starts nor ends
                // with a separator.
                if( !week_str.equals( "") )
                    week_str += ",";
                week_str += String.valueOf(i);
            }
        }
        this.setWeek(week_str);
    }
}
