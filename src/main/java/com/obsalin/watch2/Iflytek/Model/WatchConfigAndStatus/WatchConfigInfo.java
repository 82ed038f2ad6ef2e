/*
 * Holds one watch's control settings: alert mode, photo sync mode, volume, Wi-Fi setup, a timing
 * switch, a data limit and eleven on/off quick switches. An instance is built empty, copied from
 * another instance, or parsed from a JSON object plus a separately passed watch id. The quick
 * switches arrive as one comma-separated "switches" string: setSwitches splits it by the
 * QUICK_SWITCH_* positions, and getSwitches joins the fields back in the same order. The Wi-Fi
 * info is copied on every read through getCurrentWifiInfo, while the timing switch object is
 * passed around by reference.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 手表控制配置
 */
public class WatchConfigInfo implements Serializable {
    private static final long serialVersionUID = 4212168235005515794L;
    /**
     * Values for alertMode, in the order mute, vibrate, ring, ring plus vibrate; nothing here
     * checks that a stored value is one of them.
     */
    public static final int ALERT_MODE_MUTE = 1; //静音
    public static final int ALERT_MODE_SHAKE = 2; //震动
    public static final int ALERT_MODE_RING = 3; //铃声
    public static final int ALERT_MODE_RING_AND_SHAKE = 4; //震动和铃声

    /**
     * Values for picSyncMode; a field left untouched by any setter starts as
     * PIC_SYNC_MODE_ONLY_WIFI.
     */
    public static final int PIC_SYNC_MODE_NO_SYNC = 1; //不同步照片
    public static final int PIC_SYNC_MODE_ONLY_WIFI = 2; //仅WiFi下同步照片

    /**
     * Values held by each quick-switch field below.
     */
    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;

    /**
     * Each QUICK_SWITCH_* value is a zero-based position in the comma-separated switches string,
     * used both to read it in setSwitches and to order it in getSwitches.
     */
    public static final int QUICK_SWITCH_STRANGECALL = 0x0000;
    public static final int QUICK_SWITCH_NO_DISTURB = 0x0001;
    public static final int QUICK_SWITCH_RESERVE_POWER = 0x0002;
    public static final int QUICK_SWITCH_CALL_POSITION = 0x0003;
    public static final int QUICK_SWITCH_DISALLOW_SHUTDOWN = 0X0004;
    public static final int QUICK_SWITCH_AUTO_ANSWER = 0X0005;
    public static final int QUICK_SWITCH_POWER_SAVE_MODE = 0X0006;
    public static final int QUICK_SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE = 0X0007;
    public static final int QUICK_SWITCH_ACCURATE_WALK_NUM_MODE = 0X0008;
    public static final int QUICK_SWITCH_VOLTE_MODE = 0X0009;
    public static final int QUICK_SWITCH_DATA_LIMIT_MODE = 0X000A;

    /**提醒模式*/
    private int alertMode;
    /**照片同步模式*/
    private int picSyncMode = PIC_SYNC_MODE_ONLY_WIFI;

    /**陌生来电*/
    private int strangeCall;
    /**主动定位通话*/
    private int callPosition;
    /**禁止关机*/
    private int disAllowShutdown;
    /**自动接听来电*/
    private int autoAnswer;
    /**省电模式*/
    private int powerSaveMode;
    /**自动删除过期日程*/
    private int autoDeleteTimeoutSchedule;
    /**精准计步*/
    private int accurateWalkNumMode;
    /**VoLTE模式*/
    private int voLTEMode;
    /**数据限量模式*/
    private int dataLimitMode;
    /**流量限额*/
    private int dataLimitNumber;
    /**勿扰模式*/
    private int noDisturb;
    /**预留电量*/
    private int reservePower;

    /**音量*/
    private int volume;

    /**
     * Read from the "enable" key of the "setwifi" JSON object, not from the switches string.
     */
    private int wifiEnable;
    private WifiInfo currentWifiInfo;
    private TimingSwitchInfo timingSwitchInfo;
    /**
     * Not part of the JSON; callers of the JSON constructor supply it.
     */
    private String watchId;
    public WatchConfigInfo() {

    }

    /**
     * Copies every field. The Wi-Fi info comes through getCurrentWifiInfo, so the new object gets
     * its own WifiInfo and the source must have one set. The timing switch object is shared with
     * the source.
     */
    public WatchConfigInfo(WatchConfigInfo watchConfigInfo) {
        setWatchId(watchConfigInfo.getWatchId());
        setDisAllowShutdown(watchConfigInfo.getDisAllowShutdown());
        setAlertMode(watchConfigInfo.getAlertMode());
        setPicSyncMode(watchConfigInfo.getPicSyncMode());
        setVolume(watchConfigInfo.getVolume());
        setStrangeCall(watchConfigInfo.getStrangeCall());
        setNoDisturb(watchConfigInfo.getNoDisturb());
        setReservePower(watchConfigInfo.getReservePower());
        setCallPosition(watchConfigInfo.getCallPosition());
        setAutoAnswer(watchConfigInfo.getAutoAnswer());
        setPowerSaveMode(watchConfigInfo.getPowerSaveMode());
        setCurrentWifiInfo(watchConfigInfo.getCurrentWifiInfo());
        setWifiEnable(watchConfigInfo.getWifiEnable());
        setAutoDeleteTimeoutSchedule(watchConfigInfo.getAutoDeleteTimeoutSchedule());
        setTimingSwitchInfo(watchConfigInfo.getTimingSwitchInfo());
        setAccurateWalkNumMode(watchConfigInfo.getAccurateWalkNumMode());
        setVoLTEMode(watchConfigInfo.getVoLTEMode());
        setDataLimitMode(watchConfigInfo.getDataLimitMode());
        setDataLimitNumber(watchConfigInfo.getDataLimitNumber());
    }


    /**
     * Requires "switches" and "setwifi" to be present, because both are used without a null check.
     * Missing integer keys give 0. The eleven quick switches come only from "switches", and
     * dataLimitNumber comes only from "mobile_data_traffic_limit".
     */
    public WatchConfigInfo(String watchId, JSONObject jsonObject) {
        setWatchId(watchId);
        setAlertMode(jsonObject.getIntValue("alertmode"));
        setPicSyncMode(jsonObject.getIntValue("pic_sync_mode"));

        setVolume(jsonObject.getIntValue("volume"));
        // A string with fewer than eight entries leaves all eleven switch fields at their current
        // values, 0 for a fresh object.
        setSwitches(jsonObject.getString("switches"));
        setTimingSwitchInfo(new TimingSwitchInfo(jsonObject.getString("timingswitch")));

        JSONObject wifiObj = jsonObject.getJSONObject("setwifi");
        setWifiEnable(wifiObj.getIntValue("enable"));
        // The same "setwifi" object feeds both the enable flag and the ssid, password, MAC and
        // signal values.
        setCurrentWifiInfo(new WifiInfo(wifiObj));

        setDataLimitNumber(jsonObject.getIntValue("mobile_data_traffic_limit"));
    }

    public int getAccurateWalkNumMode() {
        return accurateWalkNumMode;
    }

    public int getAlertMode() {
        return alertMode;
    }

    public int getAutoAnswer() {
        return autoAnswer;
    }

    public int getAutoDeleteTimeoutSchedule() {
        return autoDeleteTimeoutSchedule;
    }

    public int getCallPosition() {
        return callPosition;
    }

    /**
     * Returns a fresh copy, so changes made by the caller never reach this object. It needs
     * currentWifiInfo set first, because the copy constructor reads its fields.
     */
    public WifiInfo getCurrentWifiInfo() {
        return new WifiInfo(currentWifiInfo);
    }

    public int getDataLimitMode() {
        return dataLimitMode;
    }

    public int getDataLimitNumber() {
        return dataLimitNumber;
    }

    public int getDisAllowShutdown() {
        return disAllowShutdown;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public int getPicSyncMode() {
        return picSyncMode;
    }

    public int getPowerSaveMode() {
        return powerSaveMode;
    }

    public int getReservePower() {
        return reservePower;
    }

    public int getStrangeCall() {
        return strangeCall;
    }

    /**
     * 将各开关按QUICK_SWITCH_*的顺序拼成以逗号分隔的字符串
     */
    public String getSwitches() {
        // Always writes eleven entries, even if the last parse supplied only eight. For example,
        // with noDisturb 1 and everything else 0 the result is "0,1,0,0,0,0,0,0,0,0,0".
        return String.valueOf(getStrangeCall()) + "," + getNoDisturb() + ","+ getReservePower() + "," + getCallPosition() +"," +
                getDisAllowShutdown() + "," + getAutoAnswer() + ","+ getPowerSaveMode()+","+ getAutoDeleteTimeoutSchedule() + "," + getAccurateWalkNumMode() +"," + getVoLTEMode() + "," + getDataLimitMode();
    }

    public TimingSwitchInfo getTimingSwitchInfo() {
        return timingSwitchInfo;
    }

    public int getVoLTEMode() {
        return voLTEMode;
    }

    public int getVolume() {
        return volume;
    }

    public String getWatchId() {
        return watchId;
    }

    public int getWifiEnable() {
        return wifiEnable;
    }

    public void setAccurateWalkNumMode(int accurateWalkNumMode) {
        this.accurateWalkNumMode = accurateWalkNumMode;
    }

    public void setAlertMode(int alertMode) {
        this.alertMode = alertMode;
    }

    public void setAutoAnswer(int autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    public void setAutoDeleteTimeoutSchedule(int autoDeleteTimeoutSchedule) {
        this.autoDeleteTimeoutSchedule = autoDeleteTimeoutSchedule;
    }

    public void setCallPosition(int callPosition) {
        this.callPosition = callPosition;
    }

    /**
     * Stores the given reference as is, unlike the getter, which copies.
     */
    public void setCurrentWifiInfo(WifiInfo currentWifiInfo) {
        this.currentWifiInfo = currentWifiInfo;
    }

    public void setDataLimitMode(int dataLimitMode) {
        this.dataLimitMode = dataLimitMode;
    }

    public void setDataLimitNumber(int dataLimitNumber) {
        this.dataLimitNumber = dataLimitNumber;
    }

    public void setDisAllowShutdown(int disAllowShutdown) {
        this.disAllowShutdown = disAllowShutdown;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setPicSyncMode(int picSyncMode) {
        this.picSyncMode = picSyncMode;
    }

    public void setPowerSaveMode(int powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public void setReservePower(int reservePower) {
        this.reservePower = reservePower;
    }

    public void setStrangeCall(int strangeCall) {
        this.strangeCall = strangeCall;
    }


    /**
     * 设置switches，至少8项时才生效，后续项按长度依次可选
     */
    public void setSwitches(String switches) {
        // String.split drops trailing empty entries, so "1,0,0,1,0,0,0,1," counts as eight items.
        // A non-numeric entry makes Integer.valueOf throw NumberFormatException after the earlier
        // fields have already been set.
        String[] switchArray = switches.split(",");
        // The first eight positions are mandatory as a group. For example, "1,0,0,1,0,0,0,1,1"
        // (nine items) sets the first nine fields and leaves VoLTE and data limit mode unchanged.
        // Entries past the eleventh are ignored.
        if (switchArray.length >= 8) {
            setStrangeCall(Integer.valueOf(switchArray[QUICK_SWITCH_STRANGECALL]));
            setNoDisturb(Integer.valueOf(switchArray[QUICK_SWITCH_NO_DISTURB]));

            setReservePower(Integer.valueOf(switchArray[QUICK_SWITCH_RESERVE_POWER]));
            setCallPosition(Integer.valueOf(switchArray[QUICK_SWITCH_CALL_POSITION]));

            setDisAllowShutdown(Integer.valueOf(switchArray[QUICK_SWITCH_DISALLOW_SHUTDOWN]));
            setAutoAnswer(Integer.valueOf(switchArray[QUICK_SWITCH_AUTO_ANSWER]));
            setPowerSaveMode(Integer.valueOf(switchArray[QUICK_SWITCH_POWER_SAVE_MODE]));

            setAutoDeleteTimeoutSchedule(Integer.valueOf(switchArray[QUICK_SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE]));

            // Each later switch is read only when the string is long enough to hold its position.
            if (switchArray.length >= 9) {
                setAccurateWalkNumMode(Integer.valueOf(switchArray[QUICK_SWITCH_ACCURATE_WALK_NUM_MODE]));
            }
            if (switchArray.length >= 10) {
                setVoLTEMode(Integer.valueOf(switchArray[QUICK_SWITCH_VOLTE_MODE]));
            }

            if (switchArray.length >= 11) {
                setDataLimitMode(Integer.valueOf(switchArray[QUICK_SWITCH_DATA_LIMIT_MODE]));
            }
        }
    }

    public void setTimingSwitchInfo(TimingSwitchInfo timingSwitchInfo) {
        this.timingSwitchInfo = timingSwitchInfo;
    }

    public void setVoLTEMode(int voLTEMode) {
        this.voLTEMode = voLTEMode;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public void setWifiEnable(int wifiEnable) {
        this.wifiEnable = wifiEnable;
    }
}
