/*
 * Holds one position report from a watch: battery level, how the fix was obtained, the fix time,
 * letter-marked coordinate strings and an integer accuracy. An instance is built from a fastjson
 * object or copied from another instance. getFormatLat and getFormatLng turn the stored coordinate
 * strings into signed doubles.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationInfo implements Serializable{

    public static final int LOCATION_TYPE_INVALID = 0;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_LBS = 2;
    /**
     * The type codes are not contiguous: no constant is defined for 3 or 4. The JSON constructor
     * stores any integer without checking it.
     */
    public static final int LOCATION_TYPE_BEIDOU = 5;
    /**
     * Passed to TimeFormatter.format when the JSON constructor reads calctime.
     */
    public static final SimpleDateFormat LOCATION_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * 电量
     */
    private int electricity;
    /**
     * 定位类型，见常量：
     * LOCATION_TYPE_INVALID
     * LOCATION_TYPE_GPS
     * LOCATION_TYPE_LBS
     * LOCATION_TYPE_BEIDOU
     *
     */
    private int type;
    /**
     * 定位时间(格式：yyyy-MM-dd HH:mm)
     */
    private String calcTime;
    /**
     * 经度
     */
    private String lon;
    /**
     * 纬度
     */
    private String lat;
    /**
     * 精确度，精确值，整数
     */
    private int accuracy;

    /**
     * Keep this value fixed, or previously serialized instances will no longer deserialize.
     */
    private static final long serialVersionUID = 7426245956595091054L;



    public LocationInfo()
    {
    }

    /**
     * fastjson getIntValue gives 0 for a missing key, so a report without type reads as
     * LOCATION_TYPE_INVALID, and missing electricity or accuracy read as 0. Missing lon or lat
     * stay null, which later makes the format getters throw.
     */
    public LocationInfo( JSONObject jo)
    {
        setElectricity( jo.getIntValue( "electricity"));
        setType( jo.getIntValue( "type"));
        // The stored calcTime is the result of TimeFormatter.format with the yyyy-MM-dd HH:mm
        // formatter, not the raw calctime text.
        setCalcTime( TimeFormatter.format( jo.getString("calctime"), LOCATION_SDF));
        setLon( jo.getString("lon"));
        setLat( jo.getString("lat"));
        setAccuracy( jo.getIntValue("accuracy"));
    }

    // 复制构造函数
    public LocationInfo( LocationInfo info)
    {
        // Copies every field through the setters. calcTime is taken as already formatted and is
        // not passed through TimeFormatter again.
        setElectricity( info.getElectricity());
        setType( info.getType());
        setCalcTime( info.getCalcTime());
        setLon( info.getLon());
        setLat( info.getLat());
        setAccuracy( info.getAccuracy());
    }

    public int getAccuracy() {
        return accuracy;
    }

    public String getCalcTime() {
        return calcTime;
    }

    public int getElectricity() {
        return electricity;
    }

    /**
     * N and E are removed, S and W turn into a minus sign: "S22.5" gives -22.5. A parse failure
     * gives 0, and a null lat throws.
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
     * "W120.1" gives -120.1 and "E120.1" gives 120.1. An unparsable value gives 0 after printing a
     * stack trace, and a null lon throws NullPointerException.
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

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public int getType() {
        return type;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setCalcTime(String calcTime) {
        this.calcTime = calcTime;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setType(int type) {
        this.type = type;
    }
}
