package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 手表位置历史信息
 * @实现功能 软件位置信息
 */

public class MsgLocationInfo implements Serializable
{
    public MsgLocationInfo()
    {
    }

    // type位置类型(0:无效位, 1:GPS, 2:基站, 5:北斗)
    public static final int LOCATION_TYPE_INVALID = 0;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_LBS = 2;
    public static final int LOCATION_TYPE_BEIDOU = 5;

    private static final long serialVersionUID = 2350133260192759316L;

    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());

    /**
     * A null or empty object leaves the defaults: null lat, lon and time, accuracy 0, and type 0
     * (LOCATION_TYPE_INVALID).
     */
    public MsgLocationInfo(JSONObject jsonObject)
    {
        if(jsonObject == null || jsonObject.isEmpty())
        {
            return;
        }
        setLat(jsonObject.getString("lat"));
        setLon(jsonObject.getString("lon"));
        setAccuracy(jsonObject.getIntValue("accuracy"));
        // The time here comes from "calctime", not "time".
        setTime(TimeFormatter.format(jsonObject.getString("calctime"),TIME_SDF));
        setType(jsonObject.getIntValue("type"));
    }

    public MsgLocationInfo(MsgLocationInfo msgLocationInfo)
    {
        setLat(msgLocationInfo.getLat());
        setLon(msgLocationInfo.getLon());
        setAccuracy(msgLocationInfo.getAccuracy());
        setTime(msgLocationInfo.getTime());
        setType(msgLocationInfo.getType());
    }

    private int accuracy;
    private String lat;
    private String lon;
    private String time;
    private int type;

    public int getAccuracy()
    {
        return accuracy;
    }

    /**
     * Drops the N letter and turns S into a minus sign; for example, "N31.5" gives 31.5 and
     * "S31.5" gives -31.5. Text that is not a number gives 0.
     */
    public double getFormatLat()
    {
        double lat = 0;
        try
        {
            lat = Double.parseDouble(getLat().replace("N", "").replace("S", "-"));
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }

        return lat;
    }

    /**
     * Drops the E letter and turns W into a minus sign; for example, "E116.25" gives 116.25 and
     * "W116.25" gives -116.25. Text that is not a number gives 0.
     */
    public double getFormatLng()
    {
        double lng = 0;
        try
        {
            lng = Double.parseDouble(getLon().replace("W", "-").replace("E", ""));
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        return lng;
    }

    public String getLat()
    {
        return lat;
    }

    public String getLon()
    {
        return lon;
    }

    public String getTime()
    {
        return time;
    }

    public int getType()
    {
        return type;
    }

    public void setAccuracy(int accuracy)
    {
        this.accuracy = accuracy;
    }

    public void setLat(String lat)
    {
        this.lat = lat;
    }

    public void setLon(String lon)
    {
        this.lon = lon;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
