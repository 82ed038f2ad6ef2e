/*
 * Tests WatchConfigManager, which AppManager returns from getWatchStatusModel, against a stub
 * server logged in per test. The class-time test walks load, add, edit, delete and reload through
 * send. It checks the model's in-memory list after each reply and the server's copy at the end.
 * The second test reads a current-state reply whose position lies in the southern and western
 * hemispheres.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WatchConfigManagerTest {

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

    @Test
    public void classTimeListFollowsSavesAndDeletes() {
        WatchConfigManager model = AppManager.getInstance().getWatchStatusModel();
        send(model, null, null);
        // The seed holds two class times.
        assertEquals(2, model.getClassTimeList().size());

        // a new one ("-1") is appended under the id the server gives it
        ClassTimeInfo added = model.getClassTimeById(ClassTimeInfo.CLASSTIME_ID_NEW_CLASSTIME);
        added.setTitle("Art");
        added.setWeek("6");
        send(model, added, null);
        List<ClassTimeInfo> list = model.getClassTimeList();
        assertEquals(3, list.size());
        // The added entry goes to the end of the list, at index 2.
        String newId = list.get(2).getId();
        assertFalse(ClassTimeInfo.CLASSTIME_ID_NEW_CLASSTIME.equals(newId));
        assertEquals("Art", list.get(2).getTitle());

        // an edited one replaces the entry with its id, in its place
        ClassTimeInfo edited = model.getClassTimeById("2");
        edited.setTitle("PE");
        edited.setStatus(ClassTimeInfo.STATUS_ON);
        send(model, edited, null);
        // The same list reference still shows the edit, so saves change the list in place.
        assertEquals(3, list.size());
        assertEquals("PE", list.get(1).getTitle());
        assertEquals(ClassTimeInfo.STATUS_ON, list.get(1).getStatus());

        // a deleted one is gone
        send(model, null, "1");
        assertEquals(2, model.getClassTimeList().size());
        assertNull(model.getClassTimeById("1"));

        // and the server keeps the same list
        send(model, null, null);
        list = model.getClassTimeList();
        assertEquals("2", list.get(0).getId());
        assertEquals("PE", list.get(0).getTitle());
        assertEquals(newId, list.get(1).getId());
    }

    @Test
    public void currentStateKeepsHemispheresAndLacksNoBattery() {
        // The position is reported before the request so the reply carries it.
        server.watchReportsPosition("865000000000001", "S22.5", "W113.2", 1);
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getWatchStatusModel().getCurrentState(request);
        assertEquals(10000, TestBackend.await(request).resultCode);
        // The parsed state comes back in extras under "watch_currentstate".
        WatchStatusInfo status = (WatchStatusInfo) request.extras.get("watch_currentstate");
        assertEquals(-22.5, status.getFormatLat(), 0);
        assertEquals(-113.2, status.getFormatLng(), 0);
        // a status without the battery level reads as 0
        assertEquals(0, new WatchStatusInfo(JSON.parseObject("{\"isonline\": 1}"), "1").getElectricity());
    }

    /**
     * Saves the class time if given, else deletes the task id if given, else loads the list.
     */
    private static void send(WatchConfigManager model, ClassTimeInfo save, String delete) {
        // One request per call. Requiring code 10000 makes a failing step stop the test at once.
        ApiRequest request = new ApiRequest();
        if (save != null) {
            model.saveClassTime(request, save);
        } else if (delete != null) {
            model.deleteClassTime(request, delete);
        } else {
            model.getClassTasks(request);
        }
        assertEquals(10000, TestBackend.await(request).resultCode);
    }
}
