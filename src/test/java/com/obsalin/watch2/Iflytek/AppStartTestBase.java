/*
 * Starts one stub server with the seed before any test of a subclass runs and stops it through
 * TestBackend after the last. The server field is static, so every test in a subclass shares its
 * state, and changes made by one test are visible to the next.
 */
package com.obsalin.watch2.Iflytek;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Test classes that go through the real start (AppStart): the stub server with the seed, one per
 * class, started before the Application is made.
 */
public abstract class AppStartTestBase {

    /** The seed's watches of the account 13800138000: an FD1 (4G) and an FD2 (2G). */
    protected static final String XIAOMING = "865000000000001";
    protected static final String XIAOHONG = "865000000000002";

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestBackend.stop(server);
    }
}
