/*
 * Fetches a watch's report and its chat history from the server and caches the latest sport and
 * speech statistics. Each fetch method fills the caller's ApiRequest with a URL, parameters and a
 * completion callback, then submits it through the app's request manager. On completion the
 * callback maps the result code and, for code 10000, parses the body into the model types. The
 * report path also stores copies of both statistics and signals the subjects. The last seen chat
 * id lives in preferences, keyed by user and watch.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WatchStatModel extends ResultParser {

    //stat
    private rx.subjects.PublishSubject<Integer> sportSubject = rx.subjects.PublishSubject.create();
    /**
     * Both subjects emit 0 after each update. The value carries no data; it only tells subscribers
     * to re-read the cached info.
     */
    private rx.subjects.PublishSubject<Integer> speechSubject = rx.subjects.PublishSubject.create();
    private SportInfo sportInfo;
    private SpeechInfo speechInfo;

    /**
     * The key joins the current user id and the watch id, so each user and watch pair has its own
     * stored id. Returns -1 when nothing was saved, which makes the skip test in fetchChatList
     * false for any positive chatId.
     */
    public long getLastChatId(String watchId){
        return PreferenceStore.getLong("APP_SP_KEY_LAST_DEVICE_CHAT_ID_" + AppManager.getInstance().getUserModel().getUser().getId() + "_" + watchId, -1L);
    }
    public SportInfo getSportInfo() {
        // Returns the cache only if it was built for the watch that is current now. After a switch
        // of watch it yields null until a new report arrives.
        if(this.sportInfo != null && AppManager.getInstance().getWatchManager().getCurrentWatchId().equals(this.sportInfo.getWatchId()))
            return this.sportInfo;
        else
            return null;
    }

    public void fetchReport(ApiRequest request){
        request.url = "https://watch-api.example/watch/getreport";
        request.params = new HashMap<>();
        // Read once, when the request is built, so the parsed info is tagged with this watch even
        // if the current watch changes before the reply comes back.
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        request.params.put("watchid", watchId);
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);
                // Results are parsed only when the mapped code is 10000. Otherwise request.extras
                // is left as it was.
                if (request.resultCode == 10000) {
                    JSONObject result = JSON.parseObject(request.responseBody);
                    JSONObject jSpeech = result.getJSONObject("speech");
                    SpeechInfo speechInfo = new SpeechInfo(jSpeech, watchId);
                    JSONObject jSport = result.getJSONObject("sport");
                    SportInfo sportInfo = new SportInfo(jSport, watchId);
                    request.extras = new HashMap<>();
                    request.extras.put("speechinfo", speechInfo);
                    request.extras.put("sportinfo", sportInfo);
                    updateSpeechInfo(speechInfo);
                    updateSportInfo(sportInfo);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }
    public void fetchChatList(ApiRequest request, long chatId, int count, long chatTime) {
        request.url = "https://watch-api.example/watch/get_chat_list";
        request.params = new HashMap<>();
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        request.params.put("watchid", watchId);
        // Numbers go out as strings. chat_time is added only when it is positive, so passing 0
        // leaves it out.
        request.params.put("chat_id", "" + chatId);
        request.params.put("count", "" + count);
        if(chatTime > 0)
            request.params.put("chat_time", "" + chatTime);
        // With a stored last id of 500, chatId 300 takes this branch, while 600, 0 or any negative
        // id goes ahead. In this branch the request is never submitted and no completion callback
        // is attached to it.
        if(chatId > 0 && chatId < getLastChatId(watchId)) {
            // chat ids below the last stored one need no request
            Log.d("noNeedToGet", "chatId:" + chatId + "last:" + getLastChatId(watchId));
        }
        else {
            request.requestMethod = OurRequest.ResRequestMethod.Get;
            request.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    mapResultCode(request);
                    if (request.resultCode == 10000) {
                        JSONObject result = JSON.parseObject(request.responseBody);
                        List<DeviceChatInfo> chatList = new ArrayList<DeviceChatInfo>();
                        JSONArray jsonArray = result.getJSONArray("chat_list");
                        // A missing or empty "chat_list" still yields an empty list in extras.
                        if (jsonArray != null && !jsonArray.isEmpty()) {
                            for (int i = 0; i < jsonArray.size(); ++i)
                                chatList.add(new DeviceChatInfo(jsonArray.getJSONObject(i)));
                        }
                        request.extras.put("chat_list", chatList);
                    }
                }
            });
            AppManager.getInstance().getRequestManager().submit(request);
        }
    }
    public void fetchLatestChats(ApiRequest request) {
        // -2 fails the chatId > 0 test, so this call is never skipped, and it sends no chat_time.
        fetchChatList(request, -2, -20, 0);
    }
    public void fetchNewerChats(ApiRequest request, long chatId, long chatTime) {
        fetchChatList(request, chatId, 20, chatTime);
    }
    /**
     * The sign of count is the only thing that differs between this method (-20) and
     * fetchNewerChats (20).
     */
    public void fetchOlderChats(ApiRequest request, long chatId, long chatTime) {
        fetchChatList(request, chatId, -20, chatTime);
    }

    public void updateSpeechInfo(SpeechInfo speechInfo){
        // Keeps its own copy before signalling. A null argument stores an info with all counts at
        // 0 and an empty watch id.
        this.speechInfo = new SpeechInfo(speechInfo);
        speechSubject.onNext(0);
    }

    public void updateSportInfo(SportInfo sportInfo){
        this.sportInfo = new SportInfo(sportInfo);
        sportSubject.onNext(0);
    }

    public void saveLastChatId(String watchId, long chatId){
        // Writes under the same key that getLastChatId reads. Once an id is saved, later
        // fetchChatList calls for this user and watch skip any smaller positive chatId.
        PreferenceStore.put("APP_SP_KEY_LAST_DEVICE_CHAT_ID_" + AppManager.getInstance().getUserModel().getUser().getId() + "_" + watchId, chatId);
    }

    public rx.subjects.PublishSubject<Integer> getSportSubject() {
        return sportSubject;
    }
}
