package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 绑定请求
 * @实现功能 软件绑定请求
 */

public class BindRequestInfo implements Serializable
{
    public BindRequestInfo()
    {
    }

    //bindstate绑定请求处理状态(0:待处理,1:通过,2:拒绝)
    public static final int BIND_STATE_UNHANDLED = 0;
    public static final int BIND_STATE_PASSED = 1;
    public static final int BIND_STATE_REFUSED = 2;

    /**
     * The same pattern is used to parse time back to millis in MsgRepository.hasUnreadBindRequest,
     * so changing it changes how the unread check reads every stored time.
     */
    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
            .getDefault());

    /**
     * Keep this fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = -8345940755869924432L;

    /**
     * Builds one entry of the server's bind request list. Missing string keys leave the field
     * null, and a missing "bindstate" gives 0 (BIND_STATE_UNHANDLED).
     */
    public BindRequestInfo(JSONObject jsonObject)
    {
        setId(jsonObject.getString("requestid"));
        setWatchId(jsonObject.getString("watchid"));
        setWatchName(jsonObject.getString("watchname"));
        //时间戳转格式化时间
        setTime(TimeFormatter.format(jsonObject.getString("time"),TIME_SDF));
        setPhone(jsonObject.getString("phone"));
        setUserName(jsonObject.getString("username"));
        setBindState(jsonObject.getIntValue("bindstate"));
        setRelation(jsonObject.getString("relation"));
    }

    /**
     * Copies field by field. All fields are Strings or an int, so the copy shares no mutable state
     * with the source.
     */
    public BindRequestInfo(BindRequestInfo bindRequestInfo)
    {
        setId(bindRequestInfo.getId());
        setWatchId(bindRequestInfo.getWatchId());
        setWatchName(bindRequestInfo.getWatchName());
        setTime(bindRequestInfo.getTime());
        setPhone(bindRequestInfo.getPhone());
        setUserName(bindRequestInfo.getUserName());
        setBindState(bindRequestInfo.getBindState());
        setRelation(bindRequestInfo.getRelation());
    }

    private String id;
    private String watchId;
    private String watchName;
    private String time;
    private String phone;
    private String userName;
    private int bindState;
    private String relation;

    public int getBindState()
    {
        return bindState;
    }

    public String getId()
    {
        return id;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getRelation()
    {
        return relation;
    }

    public String getTime()
    {
        return time;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getWatchId()
    {
        return watchId;
    }

    public String getWatchName()
    {
        return watchName;
    }

    /**
     * 是否未读请求
     *
     * @return true：是，false：否
     */
    public boolean isUnreadRequest()
    {
        // Unread means unhandled and not sent from the signed-in user's own phone. Unlike
        // MsgRepository.hasUnreadBindRequest, this ignores the last-read time.
        return getBindState() == BindRequestInfo.BIND_STATE_UNHANDLED && !getPhone().equals(AppManager.getInstance().getUserModel().getUser()
                .getPhone());
    }

    public void setBindState(int bindState)
    {
        this.bindState = bindState;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setRelation(String relation)
    {
        this.relation = relation;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setWatchId(String watchId)
    {
        this.watchId = watchId;
    }

    public void setWatchName(String watchName)
    {
        this.watchName = watchName;
    }
}
