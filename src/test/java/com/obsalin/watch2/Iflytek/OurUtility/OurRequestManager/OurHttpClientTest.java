package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class OurHttpClientTest {

    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = "{\"result\":10000}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String call(String path) throws InterruptedException {
        final AtomicReference<String> outcome = new AtomicReference<>();
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + path).build();
        OurHttpClient.enqueue(request, new OurHttpClient.ResponseCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                outcome.set("failure");
            }

            @Override
            public void onSuccess(Call call, String response) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                outcome.set(response);
            }
        }, 5000);
        for (int i = 0; i < 500 && outcome.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get();
    }

    @Test
    public void deliversBodyOfSuccessOnMainThreadAndFailsOtherStatus() throws Exception {
        assertEquals("{\"result\":10000}", call("/ok"));
        assertEquals("failure", call("/broken"));
    }
}
