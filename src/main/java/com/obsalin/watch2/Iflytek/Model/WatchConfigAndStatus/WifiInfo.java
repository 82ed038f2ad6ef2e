/*
 * Holds one Wi-Fi network's name, password, MAC address and signal strength, all as strings. It is
 * built with empty strings by default, from a JSON object, or as a copy of another instance;
 * WatchConfigInfo relies on the copy form to hand out independent copies.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class WifiInfo implements Serializable {
    private static final long serialVersionUID = -1487545085406609831L;
    private String ssid;
    private String pwd;
    private String mac;
    /**
     * Kept as text and never parsed into a number here.
     */
    private String rssi;
    /**
     * Empty strings rather than nulls, so the getters of a default-built instance never return
     * null.
     */
    public WifiInfo() {
        this.ssid = "";
        this.pwd = "";
        this.mac = "";
        this.rssi = "";
    }

    /**
     * Missing keys leave the matching fields null, since getString returns null for them.
     */
    public WifiInfo(JSONObject jsonObject) {
        setSsid(jsonObject.getString("ssid"));
        setPwd(jsonObject.getString("pwd"));
        setMac(jsonObject.getString("mac"));
        setRssi(jsonObject.getString("rssi"));
    }

    /**
     * The source must not be null; each field is read through its getter.
     */
    public WifiInfo(WifiInfo wifiInfo) {
        setSsid(wifiInfo.getSsid());
        setPwd(wifiInfo.getPwd());
        setMac(wifiInfo.getMac());
        setRssi(wifiInfo.getRssi());
    }

    public String getMac() {
        return mac;
    }

    public String getPwd() {
        return pwd;
    }

    public String getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
