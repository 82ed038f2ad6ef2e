package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 消息
 * 实现功能 软件通知
 */

public class MsgInfo implements Serializable
{
    public MsgInfo()
    {
    }

    // 数据类型(0:求救电话 1:短信 20:低电量 21:定位模式切换 22:固件升级)
    public static final int MSG_TYPE_WATCH_TAKEOFF = 23;  // 手表脱落提醒
    public static final int MSG_TYPE_FIRMWARE_UPDATE = 22; // 固件升级
    public static final int MSG_TYPE_SET_CHANGE = 21; // 定位模式切换
    public static final int MSG_TYPE_LOW_POWER = 20;  // 低电量提醒
    public static final int MSG_TYPE_CALL_RECORD_DURING_NO_DISTURB = 57; // 勿扰时间段期间的来电
    public static final int MSG_TYPE_TIMING_FENCE_ALERT = 53;  // 时间围栏越界
    public static final int MSG_TYPE_FENCE_ALERT = 55;  // 电子围栏越界提醒
    public static final int MSG_TYPE_STRANGE_CALL = 51; // 可疑电话
    public static final int MSG_TYPE_CALL = 52;  // 去电提醒
    public static final int MSG_TYPE_SHORT_MESSAGE = 1; // 短信
    public static final int MSG_TYPE_EMERGENCY_CALL = 0; // 求救电话

    // state消息状态(0:未读,1:已读)
    public static final int MSG_STATE_UNREAD = 0;
    public static final int MSG_STATE_READ = 1;

    // 消息种类：0-SOS消息，包括求救电话； 10-聊天消息，包括短信； 20-硬件状态消息，包括：1）低电量提醒 2）定位模式切换 3）固件升级 4）手表脱落提醒；
    //          50-功能性消息，包括其余所有类型；
    public static final int MSG_CATEGORY_SOS = 0;
    public static final int MSG_CATEGORY_SHORT_MESSAGE = 10;
    public static final int MSG_CATEGORY_HARDWARE = 20;
    public static final int MSG_CATEGORY_FUNCTION = 50;

    /**
     * Keep this fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = -4382637638013279952L;

    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());

    private int category;
    private String data;
    private ElectronicFenceInfo electronicFenceInfo;
    private String id;
    private MsgLocationInfo msgLocationInfo;
    private int state;
    private String time;
    private String title;
    private int type;
    private String watchId;

    /**
     * Builds one entry of the notification list. A missing "type" gives 0, which maps to the SOS
     * category. Location and fence info are not read here and stay null.
     */
    public MsgInfo(JSONObject jsonObject)
    {
        setId(jsonObject.getString("msgid"));
        setWatchId(jsonObject.getString("watchid"));
        int type = jsonObject.getIntValue("type");
        setType(type);
        setTitle(jsonObject.getString("msg"));
        setTime(TimeFormatter.format(jsonObject.getString("time"),TIME_SDF));
        setData(jsonObject.getString("data"));
        setState(MSG_STATE_UNREAD);
        // Category is derived from type here rather than taken from the server, so it must be
        // recomputed if type is changed later.
        setCategory(getMsgCategory(type));
    }

    /**
     * Location and fence are copied through their own copy constructors, so editing the copy does
     * not change the source. A null in the source stays null.
     */
    public MsgInfo(MsgInfo msgInfo)
    {
        setId(msgInfo.getId());
        setWatchId(msgInfo.getWatchId());
        setType(msgInfo.getType());
        setTitle(msgInfo.getTitle());
        setTime(msgInfo.getTime());
        setData(msgInfo.getData());
        if (msgInfo.getMsgLocationInfo() != null)
        {
            setMsgLocationInfo(new MsgLocationInfo(msgInfo.getMsgLocationInfo()));
        }
        if (msgInfo.getElectronicFenceInfo() != null)
        {
            setElectronicFenceInfo(new ElectronicFenceInfo(msgInfo.getElectronicFenceInfo()));
        }
        setState(msgInfo.getState());
        setCategory(msgInfo.getCategory());
    }

    public int getCategory()
    {
        return category;
    }

    public String getData()
    {
        return data;
    }

    public ElectronicFenceInfo getElectronicFenceInfo()
    {
        return electronicFenceInfo;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Uses only its argument, not this instance. For example, 0 gives 0, 1 gives 10, 23 gives 20,
     * and 57 or any unknown code gives 50.
     */
    public int getMsgCategory(int type)
    {
        return type == MSG_TYPE_EMERGENCY_CALL ? MSG_CATEGORY_SOS : type == MSG_TYPE_SHORT_MESSAGE
                ? MSG_CATEGORY_SHORT_MESSAGE : type == MSG_TYPE_LOW_POWER || type ==
                MSG_TYPE_SET_CHANGE || type == MSG_TYPE_FIRMWARE_UPDATE || type == MSG_TYPE_WATCH_TAKEOFF
                 ?
                MSG_CATEGORY_HARDWARE : MSG_CATEGORY_FUNCTION;
    }

    public MsgLocationInfo getMsgLocationInfo()
    {
        return msgLocationInfo;
    }

    public int getState()
    {
        return state;
    }

    public String getTime()
    {
        return time;
    }

    public String getTitle()
    {
        return title;
    }

    public int getType()
    {
        return type;
    }

    public String getWatchId()
    {
        return watchId;
    }

    public void setCategory(int category)
    {
        this.category = category;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public void setElectronicFenceInfo(ElectronicFenceInfo electronicFenceInfo)
    {
        this.electronicFenceInfo = electronicFenceInfo;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setMsgLocationInfo(MsgLocationInfo msgLocationInfo)
    {
        this.msgLocationInfo = msgLocationInfo;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setWatchId(String watchId)
    {
        this.watchId = watchId;
    }
}
