/*
 * Holds the watch's scheduled power-on and power-off settings, each an enable flag and a time,
 * parsed from a comma-separated string or copied from another instance.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import android.text.TextUtils;

import java.io.Serializable;

public class TimingSwitchInfo implements Serializable {
    private static final long serialVersionUID = -4026424926381349972L;

    /**
     * When parsing, only the exact string "1" enables a switch; any other value disables it.
     */
    public final static String SWITCH_ON = "1";
    public final static String SWITCH_OFF = "0";
    
    private boolean onEnable;   //开机时间开关
    private long onTime;    //开机时间
    private boolean offEnable;   //关机时间开关
    private long offTime;   //关机时间

    public TimingSwitchInfo() {

    }

    public TimingSwitchInfo(TimingSwitchInfo timingSwitchInfo) {
        setOnEnable(timingSwitchInfo.isOnEnable());
        setOnTime(timingSwitchInfo.getOnTime());
        setOffEnable(timingSwitchInfo.isOffEnable());
        setOffTime(timingSwitchInfo.getOffTime());
    }

    public TimingSwitchInfo(String timingSwitchStr) {
        // TextUtils.split takes a regex, here a single comma. With fewer than three parts every
        // field keeps its default, false or 0.
        String[] parts = TextUtils.split(timingSwitchStr, "[,]");

        //只有1个开关和二个时间，这个开关同时控制开机和关机
        if (parts.length == 3) {
            // With three parts, one switch covers both times: "1,100,200" enables both, with on
            // time 100 and off time 200.
            this.setOnEnable(parts[0].equals(SWITCH_ON));
            this.setOffEnable(parts[0].equals(SWITCH_ON));
            this.setOnTime(Long.valueOf(parts[1]));
            this.setOffTime(Long.valueOf(parts[2]));
        }
        //有onoff二个开关和二个时间
        else if (parts.length >= 4) {
            // With four or more parts, each time has its own switch: "1,100,0,200" enables only
            // power-on. Parts past the fourth are ignored.
            this.setOnEnable(parts[0].equals(SWITCH_ON));
            this.setOnTime(Long.valueOf(parts[1]));
            this.setOffEnable(parts[2].equals(SWITCH_ON));
            this.setOffTime(Long.valueOf(parts[3]));
        }
    }

    public long getOffTime() {
        return offTime;
    }

    public long getOnTime() {
        return onTime;
    }

    public boolean isOffEnable() {
        return offEnable;
    }

    public boolean isOnEnable() {
        return onEnable;
    }

    public void setOffEnable(boolean offEnable) {
        this.offEnable = offEnable;
    }

    public void setOffTime(long offTime) {
        this.offTime = offTime;
    }

    public void setOnEnable(boolean onEnable) {
        this.onEnable = onEnable;
    }

    public void setOnTime(long onTime) {
        this.onTime = onTime;
    }

}
