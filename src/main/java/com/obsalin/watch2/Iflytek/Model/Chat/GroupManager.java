/*
 * Talks to the chat server for group lists, messages and membership, and reads messages back from
 * WatchDatabase. The request methods don't block: each sets the url, params and method on the
 * caller's ApiRequest, adds a listener, and submits it. That listener first passes the request to
 * mapResultCode and acts only on 10000. Results reach callers in three ways: the in-memory group
 * list, the extras map of the request, and the two subjects. The page readers at the bottom query
 * only the local store and never the network.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.storage.StoragePaths;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchDatabase;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the account's chat groups and keeps their messages in WatchDatabase's chat table. Each
 * request method fills the given ApiRequest, adds one completion listener and sends it through the
 * request manager.
 */
public class GroupManager extends ResultParser {

    /**
     * Number of messages a page of the local store holds.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * refreshGroups emits 0 after the group list is replaced; listeners re-read getGroups.
     */
    public rx.subjects.PublishSubject<Integer> groupUpdates = rx.subjects.PublishSubject.create();

    /**
     * requestMessages and sendMsg emit the number of messages they stored; listeners re-read the
     * store.
     */
    public rx.subjects.PublishSubject<Integer> messageUpdates = rx.subjects.PublishSubject.create();

    /**
     * Replaced wholesale on each successful refresh, never edited in place. A list a caller took
     * from getGroups earlier stays the old snapshot.
     */
    private List<GroupInfo> groups = new ArrayList<>();

    /**
     * Empty until refreshGroups has succeeded once.
     */
    public List<GroupInfo> getGroups() {
        return groups;
    }

    /**
     * The group with this id, or null when the list does not hold it.
     */
    public GroupInfo getGroupInfo(String groupId) {
        // Compares with the stored id, so a null groupId matches nothing and yields null.
        for (GroupInfo group : groups) {
            if (group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * 功能说明: 获取群列表 (含成员). Only 10000 replaces the list.
     */
    public void refreshGroups(ApiRequest request) {
        request.url = "https://chat.example/group/getgroups";
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // resultCode is tested only after mapResultCode has been given the request.
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    List<GroupInfo> list = new ArrayList<>();
                    // A response without "groups" still counts as success. It leaves an empty list
                    // and still emits.
                    JSONArray jsonArray = JSON.parseObject(request.responseBody).getJSONArray("groups");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            list.add(new GroupInfo(jsonArray.getJSONObject(i)));
                        }
                    }
                    // The new list is filled completely before the swap, so a reader never sees it
                    // half built.
                    groups = list;
                    groupUpdates.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * 功能说明: 获取群消息. Asks for up to count messages after endMsgId, oldest first. On 10000 the
     * messages are stored (the store drops the account's own, which sendMsg stored already), the
     * group's unread count grows by those from others, and extras["ungetcount"] tells how many
     * newer ones the server still holds.
     */
    public void requestMessages(Context context, ApiRequest request, final String groupId, long endMsgId, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("groupid", groupId);
        // endMsgId is the last message the caller has; getLatestMsgId supplies 0 when the group
        // has nothing stored.
        params.put("msgid", String.valueOf(endMsgId));
        params.put("count", String.valueOf(count));
        request.url = "https://chat.example/group/getmsgs";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    JSONObject jsonObject = JSON.parseObject(request.responseBody);
                    // The account id is read when the response arrives, not when the request was
                    // made.
                    String me = AppManager.getInstance().getUserModel().getUser().getId();
                    List<ChatMsgInfo> list = new ArrayList<>();
                    int received = 0;
                    JSONArray jsonArray = jsonObject.getJSONArray("msgs");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            ChatMsgInfo msg = parseMessage(jsonArray.getJSONObject(i));
                            list.add(msg);
                            // Counts only other senders' messages. For example, 5 returned
                            // messages with 2 sent by this account give received = 3, so unread
                            // grows by 3 and 3 is emitted.
                            if (!msg.getSenderId().equals(me)) {
                                received++;
                            }
                        }
                    }
                    // A missing "ungetcount" is stored as 0, meaning nothing newer is left to
                    // fetch.
                    request.extras.put("ungetcount", jsonObject.getIntValue("ungetcount"));

                    WatchDatabase store = AppManager.getInstance().getWatchDataStore();
                    // Saving happens even when every message is the account's own, but then
                    // nothing is emitted and unread is untouched.
                    store.saveChatMsgs(list);
                    if (received > 0) {
                        store.increaseGroupUnreadCount(groupId, received);
                        messageUpdates.onNext(received);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * 功能说明: 发送群消息. type 1 audio, 2 text, 3 image; content is the cloud fid or the text;
     * len is seconds, characters or KB. On 10000 the message the server stored is kept as read, with
     * the local temp file (fileName, "" for text) as its path.
     */
    public void sendMsg(Context context, ApiRequest request, String groupId, String content, int type, int len, final String fileName) {
        Map<String, String> params = new HashMap<>();
        params.put("groupid", groupId);
        params.put("content", content);
        params.put("type", String.valueOf(type));
        params.put("len", String.valueOf(len));
        request.url = "https://chat.example/group/sendmsg";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    ChatMsgInfo msg = parseMessage(JSON.parseObject(request.responseBody).getJSONObject("msg"));
                    // 1: read
                    msg.setState(1);
                    // For text, fileName is "" or null, so filePath keeps the constructor's "".
                    if (!TextUtils.isEmpty(fileName)) {
                        // The stored path is the temp directory plus the name; for example "a.amr"
                        // is appended directly to tempDirPath.
                        msg.setFilePath(StoragePaths.tempDirPath + fileName);
                    }
                    AppManager.getInstance().getWatchDataStore().saveChatMsg(msg);
                    // Emits 1 after every successful send, since exactly one message was stored.
                    messageUpdates.onNext(1);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * 功能说明: 可加入群的人和手表. On 10000 extras["members"] holds them as GroupMemberInfo.
     */
    public void requestCandidates(ApiRequest request, String groupId) {
        Map<String, String> params = new HashMap<>();
        params.put("groupid", groupId);
        request.url = "https://chat.example/group/getcandidates";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    List<GroupMemberInfo> list = new ArrayList<>();
                    JSONArray jsonArray = JSON.parseObject(request.responseBody).getJSONArray("members");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            list.add(new GroupMemberInfo(jsonArray.getJSONObject(i)));
                        }
                    }
                    // A response without "members" still puts an empty list here, so on 10000 the
                    // key is always present.
                    request.extras.put("members", list);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * 功能说明: 添加群成员. The group list is not changed here; refreshGroups reads the result.
     */
    public void addMembers(ApiRequest request, String groupId, List<GroupMemberInfo> members) {
        changeMembers(request, "https://chat.example/group/addmembers", groupId, members);
    }

    /**
     * 功能说明: 删除群成员. The group list is not changed here; refreshGroups reads the result.
     */
    public void deleteMembers(ApiRequest request, String groupId, List<GroupMemberInfo> members) {
        changeMembers(request, "https://chat.example/group/delmembers", groupId, members);
    }

    /**
     * Sends the app users' ids as "userids" and the watches' ids as "watchids", each joined by ",".
     */
    private void changeMembers(ApiRequest request, String url, String groupId, List<GroupMemberInfo> members) {
        StringBuilder userIds = new StringBuilder();
        StringBuilder watchIds = new StringBuilder();
        for (GroupMemberInfo member : members) {
            // Only type 1 counts as a watch; every other type goes to the user ids. For example,
            // users "a" and "b" and watch "w1" give userids "a,b" and watchids "w1".
            StringBuilder ids = member.getType() == 1 ? watchIds : userIds;
            // The comma is added before every id but the first, so there is no leading or trailing
            // separator; an empty list sends "".
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(member.getId());
        }
        Map<String, String> params = new HashMap<>();
        params.put("groupid", groupId);
        params.put("userids", userIds.toString());
        params.put("watchids", watchIds.toString());
        request.url = url;
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Nothing else is done; the caller checks request.resultCode itself and then calls
                // refreshGroups to see the change.
                mapResultCode(request);
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * The newest stored page of the group, oldest first.
     */
    public List<ChatMsgInfo> getGroupMessages(String groupId) {
        return AppManager.getInstance().getWatchDataStore().queryLatestChatMsgs(groupId, PAGE_SIZE);
    }

    /**
     * Up to a page of stored messages before msgId, oldest first; none when msgId is not stored.
     */
    public List<ChatMsgInfo> getMessagesBefore(String groupId, long msgId) {
        return AppManager.getInstance().getWatchDataStore().queryChatMsgsBefore(groupId, msgId, PAGE_SIZE);
    }

    /**
     * The messages stored after msgId; every stored message of the group when msgId is not stored.
     */
    public List<ChatMsgInfo> getMessagesAfter(String groupId, long msgId) {
        return AppManager.getInstance().getWatchDataStore().queryChatMsgsAfter(groupId, msgId);
    }

    /**
     * The id of the newest stored message of the group, or 0 when none is stored.
     */
    public long getLatestMsgId(String groupId) {
        // Asking for a page of one returns just the newest stored message.
        List<ChatMsgInfo> latest = AppManager.getInstance().getWatchDataStore().queryLatestChatMsgs(groupId, 1);
        // With no stored message the result is 0. requestMessages then asks the server for a
        // group's messages from the very start.
        return latest.isEmpty() ? 0 : latest.get(0).getMsgId();
    }

    /**
     * A message as the server sends it; a received one starts unread (0) with no local file.
     */
    private static ChatMsgInfo parseMessage(JSONObject jsonObj) {
        ChatMsgInfo msg = new ChatMsgInfo();
        msg.setGroupId(text(jsonObj.getString("groupid")));
        msg.setMsgId(jsonObj.getLongValue("msgid"));
        msg.setSenderId(text(jsonObj.getString("senderid")));
        msg.setSenderName(text(jsonObj.getString("sendername")));
        msg.setSenderHeadImageUrl(text(jsonObj.getString("senderheadimageurl")));
        msg.setType(jsonObj.getIntValue("type"));
        msg.setContent(text(jsonObj.getString("content")));
        // An absent "time" falls back to "0", the same default the constructor uses.
        msg.setTime(jsonObj.containsKey("time") ? jsonObj.getString("time") : "0");
        // The server's "len" becomes the duration; for text and images this is characters or KB,
        // not seconds.
        msg.setDuration(jsonObj.getIntValue("len"));
        return msg;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
