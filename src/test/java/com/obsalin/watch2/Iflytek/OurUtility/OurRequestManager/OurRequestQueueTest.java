/*
 * Tests the request manager and ResultParser against a local JDK HttpServer on a free port instead
 * of the stub server. The watch.server system property sends requests there, so only the path of
 * request.url chooses the reply. The handler counts hits and records each raw query and the client
 * port it came from. Each test submits ApiRequests whose completion callback maps the reply into
 * resultCode, and TestBackend.await waits for that.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import static org.junit.Assert.assertEquals;

import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OurRequestQueueTest {

    private HttpServer server;
    /**
     * Counts calls that reach the server, whichever path they use.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<String> queries = new ArrayList<>();
    /**
     * Distinct client ports; a single port means every call reused one connection.
     */
    private final Set<Integer> clientPorts = new HashSet<>();

    @Before
    public void setUp() throws IOException {
        AppManager.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            queries.add(exchange.getRequestURI().getRawQuery());
            clientPorts.add(exchange.getRemoteAddress().getPort());
            String path = exchange.getRequestURI().getPath();
            // Picks the reply by path suffix: "/object" a JSON object with result 10000, "/array"
            // a JSON array, "/nocode" an empty object, and anything else non-JSON text. "/broken"
            // also gets status 500.
            String reply = path.endsWith("/object") ? "{\"result\":10000}" : path.endsWith("/array") ? "[1]"
                    : path.endsWith("/nocode") ? "{}" : "oops";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // "/cut" promises one byte more than it sends, so the connection drops inside the body.
            exchange.sendResponseHeaders(path.endsWith("/broken") ? 500 : 200, body.length + (path.endsWith("/cut") ? 1 : 0));
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set after start, so the real port chosen is known.
        System.setProperty("watch.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so later tests do not send requests to a stopped server.
        System.clearProperty("watch.server");
    }

    private ApiRequest send(String path, Map<String, String> params) {
        final ApiRequest request = new ApiRequest();
        // The host here is not used; the requests go to the local server and only the path
        // matters.
        request.url = "https://api.example" + path;
        request.params = params;
        // Without this callback, resultCode would never be set from the reply.
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                new ResultParser().mapResultCode(request);
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
        return request;
    }

    @Test
    public void mapsEachReplyToItsResultCode() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        // The null value is dropped, the space becomes "+", and LinkedHashMap keeps the order,
        // giving "a=1&c=x+y".
        params.put("b", null);
        params.put("c", "x y");
        assertEquals(10000, TestBackend.await(send("/object", params)).resultCode);
        assertEquals("a=1&c=x+y", queries.get(0));
        assertEquals(10000, TestBackend.await(send("/array", new LinkedHashMap<String, String>())).resultCode);
        // An object without result maps to 15, plain text to 13, and both status 500 and a cut-off
        // body to 12.
        assertEquals(15, TestBackend.await(send("/nocode", new LinkedHashMap<String, String>())).resultCode);
        assertEquals(13, TestBackend.await(send("/text", new LinkedHashMap<String, String>())).resultCode);
        assertEquals(12, TestBackend.await(send("/broken", new LinkedHashMap<String, String>())).resultCode);
        assertEquals(12, TestBackend.await(send("/cut", new LinkedHashMap<String, String>())).resultCode);
    }

    @Test
    public void failedAnswersGiveTheirConnectionBack() {
        // A failed call, a failed download to the same path, then another failed call. One client
        // port across all three means each failure gave its connection back for reuse.
        TestBackend.await(send("/broken", new LinkedHashMap<String, String>()));
        final ApiRequest download = new ApiRequest();
        download.url = "https://api.example/broken";
        download.requestMethod = OurRequest.ResRequestMethod.Download;
        // The download is told where to write the file it fetches.
        download.params.put("download_file_path",
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken").getPath());
        AppManager.getInstance().getRequestManager().submit(download);
        assertEquals(OurRequest.ResRequestState.Fail, TestBackend.await(download).state);
        TestBackend.await(send("/broken", new LinkedHashMap<String, String>()));
        assertEquals(1, clientPorts.size());
    }

    @Test
    public void equalPendingRequestsShareOneCall() {
        // Both requests go out before either completes. With the same path and params, they are
        // expected to share one server hit and both get its result.
        ApiRequest first = send("/object", new LinkedHashMap<String, String>());
        ApiRequest second = send("/object", new LinkedHashMap<String, String>());
        TestBackend.await(first);
        TestBackend.await(second);
        assertEquals(1, hits.get());
        assertEquals(10000, first.resultCode);
        assertEquals(10000, second.resultCode);
    }
}
