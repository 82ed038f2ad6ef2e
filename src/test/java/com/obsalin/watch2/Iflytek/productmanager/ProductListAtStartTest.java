/*
 * Checks that the product list fetched while the app starts is the list the resolver answers from,
 * and that the same list was written to the cache file. The server is started once for the class
 * by AppStart.startServer and shared by the class's single test, so the field and the setup
 * methods are static.
 */
package com.obsalin.watch2.Iflytek.productmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSON;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductListAtStartTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        // no list left from other tests: the one found below comes from this start
        ProductRepository.instance = null;
        // Starting through AppStart, and not TestBackend.start, runs the app's own start-up path,
        // which fetches the product list.
        server = AppStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestBackend.stop(server);
    }

    @Test
    public void theListFetchedAtStartIsTheOneTheResolverAnswersFrom() throws Exception {
        // Waits for both the list and the cache file, because the assertions below read each of
        // them.
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                List<ProductModel> models = ProductRepository.getInstance().getProductModels();
                return models != null && !models.isEmpty() && new File(ProductRepository.CACHE_PATH).exists();
            }
        });
        // Logging in afterwards gives the resolver a current watch to match.
        TestBackend.login();

        List<ProductModel> models = ProductRepository.getInstance().getProductModels();
        ProductModel current = ProductModelResolver.getCurrentProductModel();
        // assertSame checks identity, so the resolver must answer from the very list the
        // repository holds, not from a copy or from a second fetch.
        assertSame(models.get(0), current);
        assertEquals("FD1", current.getProductType());
        String cached = new String(Files.readAllBytes(new File(ProductRepository.CACHE_PATH).toPath()), StandardCharsets.UTF_8);
        // The cache holds a JSON array with one entry per model in memory.
        assertEquals(models.size(), JSON.parseArray(cached).size());
    }
}
