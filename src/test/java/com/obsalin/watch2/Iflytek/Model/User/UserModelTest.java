package com.obsalin.watch2.Iflytek.Model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserModelTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void loginStoresAccountAndWatches() {
        TestBackend.login();
        UserModel userModel = AppManager.getInstance().getUserModel();
        assertEquals(TestBackend.PHONE, userModel.getUser().getPhone());
        assertFalse(userModel.getUser().getToken().isEmpty());
        assertFalse(AppManager.getInstance().getWatchManager().getWatchList().isEmpty());
        // a new model reads the stored account back
        assertEquals(userModel.getUser().getToken(), new UserModel().getUser().getToken());
    }

    @Test
    public void wrongPasswordStoresNothing() {
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getUserModel().login(request, TestBackend.PHONE, "wrong", "", "feidian");
        TestBackend.await(request);
        assertTrue(request.resultCode >= 12101 && request.resultCode <= 12103);
        assertEquals("", AppManager.getInstance().getUserModel().getUser().getToken());
        assertTrue(AppManager.getInstance().getWatchManager().getWatchList().isEmpty());
    }
}
