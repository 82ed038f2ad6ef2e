/*
 * Runs CloudStorage against local HTTP servers under Robolectric. Each test starts a StubServer
 * from a seed file on a free port and puts its address in the watch.server property. The storage
 * is then created with upload and download folders in the cache. Results arrive through listener
 * callbacks; the tests record them in AtomicReferences or a list and idle the main looper until
 * they appear, so posted callbacks get to run. Two tests repoint watch.server at a hand-built
 * HttpServer to see how malformed or empty replies are reported.
 */
package com.iflytek.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.iflytek.MainLooper;
import com.iflytek.cloud.storage.listener.TokenListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.download.impl.DownloadStatus;
import com.iflytek.util.file.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    private StubServer server;
    private CloudStorage storage;
    private File uploadDir;
    private File downloadDir;

    @Before
    public void setUp() {
        server = StubServer.start(0, "stubs/server/seed.json");
        // Port 0 lets the system choose a free port, so the address is built from the port the
        // server reports.
        System.setProperty("watch.server", "http://127.0.0.1:" + server.getPort());
        Context context = RuntimeEnvironment.getApplication();
        uploadDir = new File(context.getCacheDir(), "upload");
        downloadDir = new File(context.getCacheDir(), "download");
        // Only the upload folder is created by the test; source files are written into it by name
        // before an upload.
        uploadDir.mkdirs();
        storage = CloudStorage.createCloudStorage(context, "YOUR_APP_ID");
        storage.setIsTestUrl(false);
        storage.setUploadPath(uploadDir.getPath());
        storage.setDownloadPath(downloadDir.getPath());
    }

    @After
    public void tearDown() {
        // The storage is destroyed before its server stops. The property is cleared so the next
        // test's setUp sets its own port.
        storage.destroy();
        System.clearProperty("watch.server");
        server.stop();
    }

    /**
     * Requests a token with an X-Expiration of 3600 and blocks until either callback fires. A
     * failure comes back as "failure " plus the code, so one String carries both outcomes and
     * tests can compare it directly with, for example, "failure 1001".
     */
    private String fetchToken() throws InterruptedException {
        // Null means no answer yet. The AtomicReference makes the callback's value visible to the
        // waiting thread.
        final AtomicReference<String> token = new AtomicReference<String>();
        Map<String, String> params = new HashMap<String, String>();
        params.put("X-Expiration", "3600");
        storage.getToken(params, new TokenListener() {
            @Override
            public void onSuceess(String value) {
                token.set(value);
            }

            @Override
            public void onFailure(int errorCode) {
                token.set("failure " + errorCode);
            }
        });
        MainLooper.idleUntil(() -> token.get() != null);
        return token.get();
    }

    @Test
    public void tokenIsFetched() throws Exception {
        String token = fetchToken();
        // Trimmed first, so a token of only spaces also fails.
        assertFalse(token.trim().isEmpty());
        assertFalse(token.startsWith("failure"));
    }

    @Test
    public void uploadedFileDownloadsBackByFid() throws Exception {
        // The bytes are written under the name the upload map gives, then compared byte for byte
        // after the round trip.
        byte[] voice = "#!AMR\n voice bytes of a chat message".getBytes("UTF-8");
        FileUtils.writeBytesToFile(voice, new File(uploadDir, "voice.amr").getPath());
        String token = fetchToken();

        final AtomicReference<String> fid = new AtomicReference<String>();
        Map<String, String> upload = new HashMap<String, String>();
        // The name is relative, because the file was written into the folder given to
        // setUploadPath.
        upload.put("fileName", "voice.amr");
        upload.put("token", token);
        upload.put("fmt", "amr");
        upload.put("uid", "test");
        storage.uploadSmallFile(upload, new HttpResponseListener() {
            @Override
            public void onSuccess(long requestId, ResponseParameters response) {
                // The returned fid is the key the download below asks for.
                fid.set(response.getFid());
            }

            @Override
            public void onFailed(long requestId, int errorCode) {
                fid.set("failure " + errorCode);
            }
        });
        MainLooper.idleUntil(() -> fid.get() != null);
        assertFalse(fid.get().startsWith("failure"));

        final AtomicReference<String> path = new AtomicReference<String>();
        Map<String, String> download = new HashMap<String, String>();
        download.put("fid", fid.get());
        download.put("token", token);
        download.put("uid", "test");
        storage.download(download, new DownloadTaskCallBack() {
            @Override
            public void onStatusChanged(DownloadObserverInfo info) {
                // Only SUCCESS records the path. Other status changes are ignored, so the wait
                // below ends only on a finished download.
                if (info.getStatus() == DownloadStatus.SUCCESS) {
                    path.set(info.getFilePath());
                }
            }

            @Override
            public void onAdded(DownloadObserverInfo info) {
            }

            @Override
            public void onProgress(DownloadObserverInfo info) {
            }

            @Override
            public void onRemoved(DownloadObserverInfo info) {
            }
        });
        MainLooper.idleUntil(() -> path.get() != null);
        // The downloaded file must equal the uploaded bytes exactly.
        assertArrayEquals(voice, FileUtils.readFileBytes(path.get()));
    }

    @Test
    public void tokenReplyWithoutATokenReportsFailure() throws Exception {
        // A one-element array lets the handler lambda read a reply the test changes between
        // requests, since a lambda captures only effectively final variables.
        final String[] reply = {"{}"};
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes("UTF-8");
            // The request body is closed unread, and every request to any path gets status 200
            // with the current reply.
            exchange.getRequestBody().close();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        odd.start();
        // The test expects requests made after this to reach this server rather than the stub
        // started in setUp.
        System.setProperty("watch.server", "http://127.0.0.1:" + odd.getAddress().getPort());
        try {
            // An empty JSON object, valid but with no token, is expected to fail with 1001. An
            // HTML body that is not JSON is expected to fail with 1002.
            assertEquals("failure 1001", fetchToken());
            reply[0] = "<html>busy</html>";
            assertEquals("failure 1002", fetchToken());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running; tearDown
            // still clears the property.
            odd.stop(0);
        }
    }

    @Test
    public void emptyReplyReportsFailureOnce() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.getRequestBody().close();
            // Length -1 sends the headers with no body at all, so the upload sees a 200 reply that
            // is empty.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        System.setProperty("watch.server", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            FileUtils.writeBytesToFile(new byte[]{1, 2, 3}, new File(uploadDir, "pic.jpg").getPath());
            // A list rather than a single value, so a second callback would be counted.
            final List<Integer> codes = new ArrayList<Integer>();
            Map<String, String> upload = new HashMap<String, String>();
            upload.put("fileName", "pic.jpg");
            // The token is arbitrary, since this server ignores every request's content.
            upload.put("token", "t");
            upload.put("fmt", "jpg");
            storage.uploadSmallFile(upload, new HttpResponseListener() {
                @Override
                public void onSuccess(long requestId, ResponseParameters response) {
                    codes.add(0);
                }

                @Override
                public void onFailed(long requestId, int errorCode) {
                    codes.add(errorCode);
                }
            });
            MainLooper.idleUntil(() -> !codes.isEmpty());
            // After the first callback, the test waits 100 ms and idles again. This gives any late
            // second callback time to be posted and run before the count is checked.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, codes.size());
            // An empty reply must report exactly one failure, with the same 1001 the token test
            // expects for a reply lacking a token.
            assertEquals(Integer.valueOf(1001), codes.get(0));
        } finally {
            empty.stop(0);
        }
    }
}
