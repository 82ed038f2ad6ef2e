/*
 * Tests UserModel's account calls against a fresh stub server per test; only some tests log in
 * first, so the others start signed out. Each call fills an ApiRequest that TestBackend.await
 * waits on. The model then keeps the user's phone, token and head image, and AppManager's watch
 * manager keeps the watch list. SMS flows first call requestSmsCode, then read the code the stub
 * server recorded for the phone.
 */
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
        // A successful login leaves a non-empty token.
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
        // Any code from 12101 to 12103 is accepted, so which wrong-password code comes back is not
        // pinned.
        assertTrue(request.resultCode >= 12101 && request.resultCode <= 12103);
        // A failed login keeps the token empty and stores no watches.
        assertEquals("", AppManager.getInstance().getUserModel().getUser().getToken());
        assertTrue(AppManager.getInstance().getWatchManager().getWatchList().isEmpty());
    }

    /**
     * Asks the server to send a code of the given type, then reads it back from the stub. The
     * types used below are "1" to register, "2" for SMS login, "3" to reset and "4" to change
     * phone.
     */
    private String smsCode(String phone, String type) {
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getUserModel().requestSmsCode(request, phone, type);
        assertEquals(10000, TestBackend.await(request).resultCode);
        return server.getSmsCode(phone);
    }

    /**
     * Waits for the request and returns only its result code.
     */
    private static int call(ApiRequest request) {
        return TestBackend.await(request).resultCode;
    }

    @Test
    public void registersThenLogsInBySmsAndResetsThePassword() {
        UserModel model = AppManager.getInstance().getUserModel();
        String phone = "13700137000";
        ApiRequest register = new ApiRequest();
        // Registering also signs the model in: the phone is set straight after.
        model.register(register, phone, "First2024", "Dad", "", smsCode(phone, "1"));
        assertEquals(10000, call(register));
        assertEquals(phone, model.getUser().getPhone());

        ApiRequest smsLogin = new ApiRequest();
        model.loginBySms(smsLogin, phone, smsCode(phone, "2"), "");
        assertEquals(10000, call(smsLogin));
        assertFalse(model.getUser().getToken().isEmpty());

        ApiRequest wrongCode = new ApiRequest();
        model.resetPassword(wrongCode, phone, "000000", "Second2024");
        // A made-up code is expected to give 13401 before the real reset.
        assertEquals(13401, call(wrongCode));
        ApiRequest reset = new ApiRequest();
        model.resetPassword(reset, phone, smsCode(phone, "3"), "Second2024");
        assertEquals(10000, call(reset));
        ApiRequest login = new ApiRequest();
        // Logging in with the new password proves the reset reached the server.
        model.login(login, phone, "Second2024", "", "feidian");
        assertEquals(10000, call(login));
    }

    @Test
    public void changesPhoneHeadImageAndDevice() {
        TestBackend.login();
        UserModel model = AppManager.getInstance().getUserModel();
        String phone = "13600136001";
        ApiRequest change = new ApiRequest();
        // Changing the phone needs a code sent to the new number plus the current password.
        model.changePhone(change, phone, smsCode(phone, "4"), TestBackend.PASSWORD);
        assertEquals(10000, call(change));
        assertEquals(phone, model.getUser().getPhone());

        ApiRequest upload = new ApiRequest();
        model.uploadHeadImage(upload, new byte[]{1, 2, 3});
        assertEquals(10000, call(upload));
        // The upload reply carries the stored image's address in extras under "url". editHeadImage
        // then makes it the user's head image.
        String url = (String) upload.extras.get("url");
        ApiRequest edit = new ApiRequest();
        model.editHeadImage(edit, url);
        assertEquals(10000, call(edit));
        assertEquals(url, model.getUser().getHeadImage());

        ApiRequest did = new ApiRequest();
        model.updateDid(did, "device-1");
        assertEquals(10000, call(did));
    }
}
