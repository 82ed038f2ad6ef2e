/*
 * Builds two admin requests for the currently selected watch, attaches a completion callback to
 * each, and submits them through the app's request manager. Each callback first turns the
 * transport state into request.resultCode with the inherited mapResultCode, so 10000 means the
 * server reported success. getAdminInfo then parses the body and returns user_name and phone
 * through request.extras, which are filled only on 10000. Each callback is added before submit, so
 * it is registered before the request can complete.
 */
package com.obsalin.watch2.Iflytek.Model.Admin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.HashMap;

public class AdminApi extends ResultParser {

    public void getAdminInfo(final ApiRequest request)
    {
        // The caller's request is filled in place: url, params and method are overwritten, while
        // the callback is appended to any already attached.
        request.url = "https://api.example/watch/admininfo";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                // 10000 comes either from a JSON object whose "result" is 10000 or from any JSON
                // array body.
                if (request.resultCode == 10000)
                {
                    JSONObject obj = JSON.parseObject(request.responseBody);
                    String userName = obj.getString("user_name");
                    String phone = obj.getString("phone");

                    // A fresh map replaces any extras already on the request; a field missing from
                    // the body is stored as null.
                    request.extras = new HashMap<>();
                    request.extras.put("user_name", userName);
                    request.extras.put("phone", phone);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    public void setCallToMonitor(final ApiRequest request, final String phone)
    {
        request.url = "https://api.example/watch/setCallToMonitor";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        // The phone string is sent exactly as passed in.
        request.params.put("phone", phone);
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000)
                {

                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }
}
