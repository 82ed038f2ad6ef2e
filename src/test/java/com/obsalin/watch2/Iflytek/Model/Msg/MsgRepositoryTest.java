/*
 * Tests message loading through the repository that AppManager returns from getBindRequestModel,
 * against a stub server with a logged-in account per test. Fetched notifications are stored in the
 * WatchDatabase. The tests read unread counts, the newest notification per category and read flags
 * from there. The stub server's helpers add a position and an emergency-call notification, so the
 * tests can check the place it carries.
 */
package com.obsalin.watch2.Iflytek.Model.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchDatabase;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MsgRepositoryTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Loads once, requires code 10000, and returns the request so callers can parse its
     * responseBody.
     */
    private ApiRequest loadMsgs() {
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getBindRequestModel().loadMsgs(RuntimeEnvironment.getApplication(), request);
        assertEquals(10000, TestBackend.await(request).resultCode);
        return request;
    }

    @Test
    public void notificationsAreStoredOnceNewestFirstWithUnreadCounts() {
        // The reply's "list" array is exactly what the server handed out on this fetch.
        JSONArray sent = JSON.parseObject(loadMsgs().responseBody).getJSONArray("list");
        WatchDatabase store = AppManager.getInstance().getWatchDataStore();
        int all = store.countAllUnreadMsgNotifications();
        // Each notification sent is stored once and starts unread.
        assertEquals(sent.size(), all);

        // a second fetch adds nothing: the server hands each notification out once
        loadMsgs();
        assertEquals(all, store.countAllUnreadMsgNotifications());

        JSONObject first = null;
        // Finds the first function-category entry in the server's order. Expecting it back as the
        // latest means the stored order follows the server's newest-first list.
        for (int i = 0; i < sent.size() && first == null; i++) {
            if (new MsgInfo(sent.getJSONObject(i)).getCategory() == MsgInfo.MSG_CATEGORY_FUNCTION) {
                first = sent.getJSONObject(i);
            }
        }
        MsgInfo latest = store.getLatestMsgNotification(MsgInfo.MSG_CATEGORY_FUNCTION);
        // Stored ids are taken from each entry's "msgid".
        assertEquals(first.getString("msgid"), latest.getId());

        int functionUnread = store.countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_FUNCTION);
        // Marking one notification read must lower its category's unread count by exactly one.
        store.markMsgNotificationRead(latest.getId());
        assertEquals(functionUnread - 1, store.countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_FUNCTION));

        store.markAllMsgNotificationsRead();
        assertEquals(0, store.countAllUnreadMsgNotifications());
    }

    @Test
    public void aSouthernAndWesternPlaceKeepsItsSigns() {
        // This first load takes the seeded notifications, so the second load brings only the SOS
        // entry added below.
        loadMsgs();
        // The position is reported before the notification is added, so the notification carries
        // that place.
        server.watchReportsPosition("865000000000001", "S22.5", "W113.2", 1);
        server.addNotification("865000000000001", MsgInfo.MSG_TYPE_EMERGENCY_CALL, "SOS", null);
        loadMsgs();
        MsgLocationInfo place = AppManager.getInstance().getWatchDataStore()
                .getLatestMsgNotification(MsgInfo.MSG_CATEGORY_SOS).getMsgLocationInfo();
        assertEquals(-22.5, place.getFormatLat(), 0);
        assertEquals(-113.2, place.getFormatLng(), 0);
    }

    @Test
    public void bindRequestsLoadAndTellUnread() {
        MsgRepository repository = AppManager.getInstance().getBindRequestModel();
        // Nothing has been loaded yet, so no bind request can be unread.
        assertFalse(repository.hasUnreadBindRequest());
        ApiRequest request = new ApiRequest();
        repository.loadBindRequests(request);
        assertEquals(10000, TestBackend.await(request).resultCode);
        // The seed's bind requests arrive unread.
        assertFalse(repository.getBindRequests().isEmpty());
        assertTrue(repository.hasUnreadBindRequest());
    }
}
