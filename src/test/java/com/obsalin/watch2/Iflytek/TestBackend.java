/*
 * Shared backend setup for the tests. It starts a stub HTTP server from a seed file on a free port
 * and publishes its address as the watch.server system property. start also initialises AppManager
 * on the Robolectric application. Tests call start, or startServer when the Application does not
 * exist yet, then login, and stop at the end. await pumps the main looper so that request
 * callbacks posted there actually run.
 */
package com.obsalin.watch2.Iflytek;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the stub server with the seed, points the app at it and makes AppManager, as the start does.
 */
public final class TestBackend {

    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "Parent2024";

    private TestBackend() {
    }

    public static StubServer start() {
        StubServer server = startServer();
        AppManager.init(RuntimeEnvironment.getApplication());
        return server;
    }

    /**
     * The stub server with the seed, and the app pointed at it. Called before the Application is
     * made (a @BeforeClass), it serves the app's own start too.
     */
    public static StubServer startServer() {
        // Port 0 lets the server pick a free port, so the URL has to be built from getPort
        // afterwards.
        StubServer server = StubServer.start(0, "stubs/server/seed.json");
        System.setProperty("watch.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    public static void stop(StubServer server) {
        server.stop();
        // Clearing the property keeps a later test from reaching a server that has been stopped.
        System.clearProperty("watch.server");
    }

    /**
     * Runs the main looper until the request is finished and its callbacks have run.
     */
    public static <T extends OurRequest> T await(T request) {
        // Up to 1000 rounds of idle plus a 5 ms sleep give the request at least about five seconds
        // of real time before the assertion error.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (request.isFinished()) {
                // The extra idle runs callbacks that the request posted while it was finishing,
                // after the idle above.
                shadowOf(Looper.getMainLooper()).idle();
                return request;
            }
            sleep(5);
        }
        throw new AssertionError("request not finished: " + request.url);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void login() {
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getUserModel().login(request, PHONE, PASSWORD, "", "feidian");
        // 10000 is the result code these tests treat as success; any other value fails the login
        // here.
        assertEquals(10000, await(request).resultCode);
    }
}
