/*
 * Tests WatchListModel, the watch manager from AppManager, against a stub server logged in per
 * test. The list is fetched from the server. The current watch id is stored, so a new model reads
 * it back, and getCurrentWatchSubject signals a change. Other tests cover a token the server no
 * longer knows, and the codes returned when an online or an offline seed watch is asked for its
 * number.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WatchListModelTest {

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
    public void fetchesListAndSwitchesCurrentWatch() {
        WatchListModel model = AppManager.getInstance().getWatchManager();
        // Emptying the list first ensures the two watches counted below come from this fetch, not
        // from the login.
        model.updateWatchList(new ArrayList<WatchInfo>());
        ApiRequest request = new ApiRequest();
        model.fetchWatchList(request);
        assertEquals(10000, TestBackend.await(request).resultCode);

        List<WatchInfo> watches = model.getWatchList();
        assertEquals(2, watches.size());
        // an empty selection falls to the first watch
        assertEquals(watches.get(0).getId(), model.getCurrentWatchId());

        final List<Integer> signals = new ArrayList<>();
        // Counting starts here, so only the switch below should add a signal.
        model.getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                signals.add(integer);
            }
        });
        model.setCurrentWatchId(watches.get(1).getId());
        assertEquals(watches.get(1).getId(), model.getCurrentWatch().getId());
        assertEquals(1, signals.size());
        // kept across a restart of the model
        assertEquals(watches.get(1).getId(), new WatchListModel().getCurrentWatchId());
    }

    @Test
    public void unknownTokenGets10002AndKeepsList() {
        // Taken from the list that the login stored.
        int before = AppManager.getInstance().getWatchManager().getWatchList().size();
        // a token the server no longer knows, as after a login elsewhere, read back at a new start
        PreferenceStore.putString("APP_SP_KEY_LOGIN_TOKEN", "unknown");
        AppManager.init(RuntimeEnvironment.getApplication());
        WatchListModel model = AppManager.getInstance().getWatchManager();
        ApiRequest request = new ApiRequest();
        model.fetchWatchList(request);
        // The unknown token gets 10002, and the stored list is left unchanged.
        assertEquals(10002, TestBackend.await(request).resultCode);
        assertEquals(before, model.getWatchList().size());
        // Guards against passing trivially with an empty list on both sides.
        assertTrue(before > 0);
    }

    @Test
    public void asksAnOnlineWatchForItsNumberAndItsPlace() {
        WatchListModel model = AppManager.getInstance().getWatchManager();
        ApiRequest online = new ApiRequest();
        // The first seed watch answers with 10000; the second, offline, with 10005.
        model.requestUpdateWatchPhone(online, "865000000000001");
        assertEquals(10000, TestBackend.await(online).resultCode);
        ApiRequest offline = new ApiRequest();
        model.requestUpdateWatchPhone(offline, "865000000000002");
        assertEquals(10005, TestBackend.await(offline).resultCode);

        ApiRequest gps = new ApiRequest();
        AppManager.getInstance().getWatchStatusModel().pullGpsData(gps);
        assertEquals(10000, TestBackend.await(gps).resultCode);
    }
}
