package com.obsalin.watch2.Iflytek.Model.Msg;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the latest notification and bind request lists and signals when either list is replaced.
 */
public class MsgRepository extends ResultParser
{
    private List<BindRequestInfo> bindRequests = new ArrayList<>();
    private List<MsgInfo> msgList;
    /**
     * setMsgList and setBindRequests emit 0 on these after each replacement. The value carries
     * nothing, so listeners re-read the getters.
     */
    public rx.subjects.PublishSubject<Integer> msgListChanged = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> bindListChanged = rx.subjects.PublishSubject.create();

    /**
     * This is empty until loadBindRequests has succeeded once.
     */
    public List<BindRequestInfo> getBindRequests()
    {
        return bindRequests;
    }

    /**
     * The callback is attached before the request is queued. Only resultCode 10000 after
     * mapResultCode replaces the list. A missing or empty "list" still replaces it with an empty
     * list.
     */
    public void loadMsgs(Context context, ApiRequest apiRequest)
    {
        apiRequest.url = "https://api.watch.example/user/getnotification";
        apiRequest.requestMethod = OurRequest.ResRequestMethod.Get;
        apiRequest.callbacks.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                mapResultCode(apiRequest);
                if (apiRequest.resultCode == 10000)
                {
                    JSONObject jsonObject = JSON.parseObject(apiRequest.responseBody);
                    List<MsgInfo> list = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    if (jsonArray != null && !jsonArray.isEmpty())
                    {
                        for (int i = 0; i < jsonArray.size(); i++)
                        {
                            list.add(new MsgInfo(jsonArray.getJSONObject(i)));
                        }
                    }
                    // Saved to the record model before setMsgList notifies listeners.
                    AppManager.getInstance().getWatchDataStore().saveMsgNotifications(list);
                    //获取消息完成后，更新当前获得的消息列表到Repository
                    setMsgList(list);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(apiRequest);
    }

    /**
     * Same rules as loadMsgs. Any other result code keeps the previous bindRequests.
     */
    public void loadBindRequests(ApiRequest apiRequest)
    {
        apiRequest.url = "https://api.watch.example/watch/bindrequest";
        apiRequest.requestMethod = OurRequest.ResRequestMethod.Get;
        apiRequest.callbacks.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                mapResultCode(apiRequest);
                if (apiRequest.resultCode == 10000)
                {
                    JSONObject jsonObject = JSON.parseObject(apiRequest.responseBody);
                    List<BindRequestInfo> list = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    if (jsonArray != null && !jsonArray.isEmpty())
                    {
                        for (int i = 0; i < jsonArray.size(); i++)
                        {
                            list.add(new BindRequestInfo(jsonArray.getJSONObject(i)));
                        }
                    }
                    setBindRequests(list);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(apiRequest);
    }

    /**
     * requestIds is sent unchanged as the single "requestids" value. bindRequests is not changed
     * here, so a reload is needed to see the deletion.
     */
    public void deleteBindRecords(ApiRequest apiRequest, String requestIds)
    {
        Map<String, String> maps = new HashMap<>();
        maps.put("requestids", requestIds);
        apiRequest.url = "https://api.watch.example/watch/delbindrecord";
        apiRequest.params = maps;
        apiRequest.requestMethod = OurRequest.ResRequestMethod.Post;
        apiRequest.callbacks.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                mapResultCode(apiRequest);
                if (apiRequest.resultCode == 10000)
                {

                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(apiRequest);
    }

    /**
     * operateType is sent as its decimal text under "operatetype". The local bindRequests is not
     * updated by this call.
     */
    public void respondToBindRequest(ApiRequest apiRequest, String requestId, int operateType)
    {
        Map<String, String> maps = new HashMap<>();
        maps.put("requestid", requestId);
        maps.put("operatetype", String.valueOf(operateType));
        apiRequest.url = "https://api.watch.example/watch/bindresponse";
        apiRequest.params = maps;
        apiRequest.requestMethod = OurRequest.ResRequestMethod.Post;
        apiRequest.callbacks.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                mapResultCode(apiRequest);
                if (apiRequest.resultCode == 10000)
                {

                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(apiRequest);
    }

    /**
     * Keeps the caller's list reference. The notification follows the assignment so that listeners
     * see the new list.
     */
    public void setMsgList(List<MsgInfo> msgList)
    {
        this.msgList = msgList;
        msgListChanged.onNext(0);
    }

    public void setBindRequests(List<BindRequestInfo> bindRequests)
    {
        this.bindRequests = bindRequests;
        bindListChanged.onNext(0);
    }

    /**
     * 是否有还未阅读的绑定请求
     * 判断依据：未处理、不是当前用户本人发起，且晚于上次阅读绑定请求的时间
     * @return true：是，false：否
     */
    public boolean hasUnreadBindRequest() {
        // The first matching request returns true. With an empty list the result is false.
        for (BindRequestInfo bindRequestInfo : bindRequests)
        {
            if (bindRequestInfo.getBindState() == BindRequestInfo.BIND_STATE_UNHANDLED && !bindRequestInfo.getPhone()
                    .equals(AppManager.getInstance().getUserModel().getUser().getPhone()))
            {
                // If no read time has been stored, the default is 0, so any request whose time
                // parses counts as unread.
                long last = PreferenceStore.getLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0L);
                // Compares at one-second precision, because the stored time was formatted with
                // TIME_SDF.
                if (TimeFormatter.parseToMillis(bindRequestInfo.getTime(), BindRequestInfo.TIME_SDF) > last)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
