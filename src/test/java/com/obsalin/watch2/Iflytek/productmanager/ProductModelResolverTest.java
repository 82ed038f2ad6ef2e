/*
 * Tests for ProductModelResolver and ProductRepository.fetchProductList against the stub server.
 * setUp logs in and then clears the repository's list, so each test starts with no product list.
 * The tests cover three cases: a fetched list resolves the current watch, an error page leaves the
 * list empty without throwing, and with no list a built-in product is still found.
 */
package com.obsalin.watch2.Iflytek.productmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductModelResolverTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        // With the list null, the first test can tell the fetch has finished when the list stops
        // being null.
        ProductRepository.getInstance().setProductModels(null);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void fetchedListResolvesTheCurrentWatch() {
        ProductRepository.getInstance().fetchProductList("feidian");
        // Polls at most 400 times, 5 ms apart (about 2 seconds). There is no assertion here, so a
        // slow fetch shows up in the assertions below.
        for (int i = 0; i < 400 && ProductRepository.getInstance().getProductModels() == null; i++) {
            TestBackend.sleep(5);
        }
        WatchInfo watch = AppManager.getInstance().getWatchManager().getCurrentWatch();
        ProductModel model = ProductModelResolver.getCurrentProductModel();
        assertNotNull(model);
        assertEquals(watch.getProductType(), model.getProductType());
        // a firmware without the version prefix matches nothing
        assertNull(ProductModelResolver.findProductModel("feidian", watch.getProductType(), "OTHER_V9"));
    }

    @Test
    public void anErrorPageKeepsTheListAndThrowsNothing() {
        // The default handler can be called from whichever background thread fails, so the list
        // has to accept additions from any thread.
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that escapes a background thread during the fetch is recorded here instead
        // of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        // under a host it does not know, the stub server answers with a plain-text 404 page
        System.setProperty("watch.server", "http://127.0.0.1:" + server.getPort() + "/nohost");
        try {
            ProductRepository.getInstance().fetchProductList("feidian");
            // A fixed wait, because with the list staying null there is nothing to poll.
            TestBackend.sleep(500);
        } finally {
            // Restored in finally, so later tests get the original handler even if the fetch
            // throws.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print every recorded exception.
        assertEquals(new ArrayList<Throwable>(), thrown);
        // The error page leaves the list as setUp set it, null.
        assertNull(ProductRepository.getInstance().getProductModels());
    }

    @Test
    public void withoutListFallsBackToBuiltInProducts() {
        WatchInfo watch = AppManager.getInstance().getWatchManager().getCurrentWatch();
        // The list is null here because of setUp, so any model returned has to come from the
        // built-in products.
        ProductModel model = ProductModelResolver.findProductModel("feidian", watch.getProductType(), watch.getFirmwareVersion());
        assertNotNull(model);
        assertEquals(watch.getProductType(), model.getProductType());
    }
}
