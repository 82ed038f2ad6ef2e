/*
 * Holds a snapshot of one watch's status: battery level, position as hemisphere-tagged text with
 * accuracy and fix type, network type, step count, online flag and timestamps. It is filled from a
 * JSON object plus a separately passed watch id, or copied field by field from another snapshot.
 * getFormatLat and getFormatLng turn the stored position text into signed decimal degrees for
 * callers that need numbers.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 手表状态信息
 */
public class WatchStatusInfo implements Serializable {
    private static final long serialVersionUID = -27807807478091430L;


    //定位类型
    public static final int LOCATION_TYPE_GPS = 1;
    /**
     * Values of locationType as read from the JSON "type" key; a missing key gives
     * LOCATION_TYPE_INVALID.
     */
    public static final int LOCATION_TYPE_LBS = 2;
    public static final int LOCATION_TYPE_BEIDOU = 5;
    public static final int LOCATION_TYPE_INVALID = 0;


    /**电量*/
    private int electricity;
    /**纬度*/
    private String lat;
    /**经度*/
    private String lon;
    private int accuracy;
    private int locationType;
    private long gpsTime;
    /**net类型*/
    private String netType;
    /**计步数*/
    private int walkNum;
    /**是否在线*/
    private boolean isOnline;
    /**时间*/
    private long time;

    private String watchId;

    /**
     * Leaves lat and lon null, which the formatting getters do not handle.
     */
    public WatchStatusInfo() {

    }

    /**
     * The watch id comes second here, the reverse of the order in WatchConfigInfo's JSON
     * constructor.
     */
    public WatchStatusInfo(JSONObject jsonObject, String watchId) {
        this.watchId = watchId;
        // A missing key gives 0, as for the other fields.
        electricity = jsonObject.getIntValue("electricity");
        // Any nonzero value counts as online, so both 1 and 2 give true.
        isOnline = jsonObject.getIntValue("isonline") == 0 ? false : true;
        // Kept as raw text, including any hemisphere letter; a missing key leaves null.
        lat = jsonObject.getString("lat");
        lon = jsonObject.getString("lon");
        accuracy = jsonObject.getIntValue("accuracy");
        locationType = jsonObject.getIntValue("type");
        gpsTime = jsonObject.getLongValue("gpstime");
        netType = jsonObject.getString("nettype");
        walkNum = jsonObject.getIntValue("walknum");
        time = jsonObject.getLongValue("time");
    }

    /**
     * Copies every field; the strings are shared, which is harmless because String is immutable.
     */
    public WatchStatusInfo(WatchStatusInfo status) {
        watchId = status.getWatchId();
        electricity =status.getElectricity();
        lat = status.getLat();
        lon = status.getLon();
        accuracy = status.getAccuracy();
        locationType = status.getLocationType();
        gpsTime = status.getGpsTime();
        netType = status.getNetType();
        walkNum = status.getWalkNum();
        isOnline = status.isOnline();
        time = status.getTime();
    }

    public int getAccuracy() {
        return accuracy;
    }

    public int getElectricity() {
        return electricity;
    }

    /**
     * N is dropped and S turns into a minus sign, so "S22.5" gives -22.5. Unparsable text gives 0
     * after printing the stack trace. A null lat is not caught.
     */
    public double getFormatLat() {
        double formatLat = 0;
        try {
            // The letter may sit anywhere, but only a leading S gives a valid number: "22.5S"
            // becomes "22.5-", fails to parse and gives 0.
            formatLat = Double.parseDouble(getLat().replace("N", "").replace("S", "-"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return formatLat;
    }

    /**
     * As with latitude, "W113.2" gives -113.2. Unparsable text gives 0, and a null lon is not
     * caught.
     */
    public double getFormatLng() {
        double formatLng = 0;
        try {
            // A trailing letter fails the same way: "113.2W" becomes "113.2-" and gives 0.
            formatLng = Double.parseDouble(getLon().replace("W", "-").replace("E", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return formatLng;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public String getLat() {
        return lat;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getLon() {
        return lon;
    }

    public String getNetType() {
        return netType;
    }

    public long getTime() {
        return time;
    }

    public int getWalkNum() {
        return walkNum;
    }

    public String getWatchId() {
        return watchId;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setWalkNum(int walkNum) {
        this.walkNum = walkNum;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }
}
