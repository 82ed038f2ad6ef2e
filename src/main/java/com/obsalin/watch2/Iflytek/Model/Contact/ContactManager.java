/*
 * Keeps the current watch's contacts in two layers: a per-watch cache filled by fetches and saves,
 * and a lazily built working list of copies that callers edit and saveContacts sends.
 * fetchContacts and saveContacts submit requests whose callbacks map the result code. On 10000
 * they replace the cache entry and emit 0 on changeSubject. getContacts builds the working list
 * from the cache only while it is null, and a successful save nulls it so the next call rebuilds
 * from what was saved. The limit checks count flags in the working list; the type-two ceiling
 * comes from a per-product map refreshed by refreshMaxContactNum.
 */
package com.obsalin.watch2.Iflytek.Model.Contact;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactManager extends ResultParser {
    // 缓存手表联系人
    private HashMap<String, List<Contact>> contactsByWatchId = new HashMap<>();
    /**
     * The whole entry for watchId is replaced, not merged, and subscribers are notified after the
     * put so a reload sees the new list.
     */
    private void cacheContacts(String watchId, List<Contact> list)
    {
        contactsByWatchId.put(watchId, list);
        changeSubject.onNext(0);
    }

    /**
     * The working list; null means it has not been built yet.
     */
    private List<Contact> contacts;

    /**
     * A negative index yields a new blank contact that is not added to the list. A valid index
     * yields the live element, and anything else yields null. With 3 contacts, -1 gives a blank, 2
     * the third contact, and 3 null.
     */
    public Contact getContactAt(int i)
    {
        if (i < 0) {
            return new Contact();
        }
        else if (contacts != null && contacts.size() > 0 && contacts.size() > i)
        {
            return  contacts.get(i);
        }
        return null;
    }

    /**
     * The returned list is new, but it holds the cached Contact objects themselves, so editing
     * them changes the cache. It is empty when the current watch has no entry.
     */
    public List<Contact> getCachedContacts() {
        List<Contact> list = new ArrayList<>();
        String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        List<Contact> cachedList = contactsByWatchId.get(watchId);
        if (cachedList != null)
        {
            list.addAll(cachedList);
        }
        return list;
    }

    private Map<String, Integer> maxContactNumByType = new HashMap<>();
    /**
     * Nothing is stored when no watch is selected. The stored value is keyed by the watch's
     * product type.
     */
    public void refreshMaxContactNum(Context context) {
        WatchInfo info = AppManager.getInstance().getWatchManager().getCurrentWatch();
        if (info != null) {
            int num = AppManager.getInstance().getFunctionConfig().getMaxContacts(context);
            if (maxContactNumByType.containsKey(info.getProductType())) {
                maxContactNumByType.remove(info.getProductType());
            }
            maxContactNumByType.put(info.getProductType(), num);
            Log.d("maxContactNum", "type" + info.getProductType() + " num:" + num);
        }
    }

    public void fetchContacts(final ApiRequest request) {
        // The watch id is captured when the request is built, so the result is cached under the
        // watch that was asked about even if the selection changes before the response arrives.
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        request.url = "https://api.example/watch/getcontacts";
        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000)
                {
                    JSONObject json = JSON.parseObject(request.responseBody);
                    List<Contact> list = new ArrayList<>();
                    JSONArray array = json.getJSONArray("list");
                    // A missing or empty "list" caches an empty list, which clears the earlier
                    // entry for this watch.
                    if (array != null && !array.isEmpty()) {
                        for (int i = 0; i < array.size(); i++) {
                            list.add(new Contact(array.getJSONObject(i)));
                        }
                    }
                    cacheContacts(watchId, list);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Once built, the list is not rebuilt on a watch switch; that happens only after
     * setContacts(null) or a successful save. Copies are taken so edits stay out of the cache
     * until they are saved.
     */
    public List<Contact> getContacts() {
        if (contacts == null) {
            contacts = new ArrayList<>();
            final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
            List<Contact> cached = contactsByWatchId.get(watchId);
            if (cached != null) {
                for (Contact item : cached) {
                    contacts.add(new Contact(item));
                }
            }
        }
        return contacts;
    }

    public void saveContacts(final ApiRequest request) {
        final String watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
        request.url = "https://api.example/watch/saveallcontacts";
        request.params = new HashMap<>();

        JSONArray array = new JSONArray();
        // The working list is serialized when the request is built, so later edits are not sent;
        // copies of what is sent become the cache entry on success.
        final List<Contact> sent = new ArrayList<>();
        if (contacts != null && contacts.size() > 0) {
            for (Contact item : contacts) {
                sent.add(new Contact(item));
                JSONObject obj = new JSONObject();
                obj.put("id", item.getId());
                obj.put("phone", item.getPhone());
                obj.put("name", item.getName());
                obj.put("short_num", item.getShortNum());
                // The flags go out in the same comma code the JSON constructor reads back, for
                // example "1,2".
                obj.put("type", item.getTypeCode());
                array.add(obj);
            }
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("list", array);
        wrapper.put("watchid", watchId);
        // The whole wrapper travels as one string parameter.
        request.params.put("json_string", wrapper.toString());

        request.requestMethod = OurRequest.ResRequestMethod.PostWithJson;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);

                if (request.resultCode == 10000)
                {
                    // The contacts as sent become the cache entry; clearing the working list makes
                    // the next getContacts rebuild fresh copies.
                    cacheContacts(watchId, sent);
                    contacts = null;
                }
                else if (request.resultCode == 32201
                        || request.resultCode == 32203
                        || request.resultCode == 32204
                        || request.resultCode == 32205) {
                    // contact limit errors carry the allowed number
                    JSONObject json = JSON.parseObject(request.responseBody);
                    // getIntValue gives 0 when "limit" is absent.
                    int limit = json.getIntValue("limit");
                    request.extras.put("limit", limit);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * A PublishSubject delivers only to current subscribers, and the emitted 0 carries no data
     * beyond "changed".
     */
    private rx.subjects.PublishSubject<Integer> changeSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> getChangeSubject() {
        return  changeSubject;
    }

    /**
     * A watch must be selected, because info is dereferenced without a null check. A product type
     * missing from the map keeps the ceiling at 20. The result says whether one more type-two
     * contact would exceed the ceiling: with a ceiling of 20, 19 flagged gives 20 > 20, which is
     * false, and 20 flagged gives true.
     */
    public boolean isTypeTwoLimitReached() {
        int num = 0;
        int maxNum = 20;
        WatchInfo info = AppManager.getInstance().getWatchManager().getCurrentWatch();
        String type = info.getProductType();
        if (maxContactNumByType.containsKey(type)) {
            maxNum = maxContactNumByType.get(type);
            Log.d("maxContactNum", "num:" + maxNum);
        }
        Log.d("maxContactNum", "type" + type + " num:" + maxNum);
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (contact.isTypeTwo()) {
                    num++;
                }
            }
        }
        return num + 1 > maxNum;
    }

    /**
     * Uses a fixed ceiling of 5 and the same arithmetic: 4 flagged still leaves room, 5 means
     * reached.
     */
    public boolean isTypeOneLimitReached() {
        final int maxNum = 5;
        int num = 0;
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (contact.isTypeOne()) {
                    num++;
                }
            }
        }
        return num + 1 > maxNum;
    }

    /**
     * Returns false only when all three ceilings are reached; room in any one type is enough. For
     * example, types one and three at 5 each with type two at 3 of 20 still returns true.
     */
    public boolean canAddContact() {
        final boolean typeTwoFull = isTypeTwoLimitReached();
        final boolean typeOneFull = isTypeOneLimitReached();
        final boolean typeThreeFull = isTypeThreeLimitReached();
        return !(typeTwoFull && typeOneFull && typeThreeFull);
    }

    /**
     * Uses the same fixed ceiling of 5 as type one, counted over typeThree flags.
     */
    public boolean isTypeThreeLimitReached() {
        final int maxNum = 5;
        int num = 0;
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (contact.isTypeThree()) {
                    num++;
                }
            }
        }
        return num + 1 > maxNum;
    }
}
