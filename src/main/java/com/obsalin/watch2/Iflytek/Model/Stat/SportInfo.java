/*
 * Holds a watch's step count, distance and calories, read from the "sport" object of a report.
 * WatchStatModel keeps a copy and hands it out only while its watch is the current one.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class SportInfo implements Serializable {
    private static final long serialVersionUID = 7772894205949015655L;
    public String getWatchId() {
        return watchId;
    }
    public int getCalories() {
        return calories;
    }
    public int getDistance() {
        return distance;
    }
    public int getWalkNum() {
        return walkNum;
    }
    public SportInfo(){}
    /**
     * The fields are declared at the bottom, but their initializers still run before this body. So
     * a null id keeps "", and a null object leaves all three counts at 0.
     */
    public SportInfo(JSONObject jobj, String watchId){
        if(watchId != null)
            this.watchId = watchId;
        if(jobj != null){
            walkNum = jobj.getIntValue("walknum");
            distance = jobj.getIntValue("distance");
            calories = jobj.getIntValue("calories");
        }
    }

    public SportInfo(SportInfo ref){
        super();
        if(ref != null){
            this.watchId = ref.getWatchId();
            this.walkNum = ref.getWalkNum();
            this.distance = ref.getDistance();
            this.calories = ref.getCalories();
        }
    }
    private String watchId = "";
    private int walkNum = 0;
    private int distance = 0;
    private int calories = 0;
}
