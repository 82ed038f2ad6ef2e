/*
 * Serves one fixed block of random bytes on a free local port for download tests. Each reply
 * carries the same ETag. lastRange records the last Range header so tests can check where a
 * resumed request started. The hold is a one-shot latch: once released, no later reply is held
 * either.
 */
package com.iflytek.download;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves one file at any path, with Range requests answered by 206. With a hold set, a full
 * (non-range) answer stops after that many bytes until release() is called.
 */
class RangeFileServer {

    final byte[] content = new byte[200000];
    private final HttpServer server;
    private final CountDownLatch released = new CountDownLatch(1);
    /**
     * Volatile because the test thread sets it and handler threads read it.
     */
    private volatile int holdAfter;
    volatile String lastRange;

    RangeFileServer() throws IOException {
        // A fixed seed, so the content is the same in every run.
        new Random(7).nextBytes(content);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (range != null && range.startsWith("bytes=")) {
                lastRange = range;
                // Reads the offset between "bytes=" and the dash. Any end after the dash is
                // ignored, and the reply always runs to the end. For "bytes=65536-", from is 65536
                // and the header says bytes 65536-199999/200000.
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            }
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            // The declared length is what remains after the offset, which matches what the writes
            // below send in both the held and unheld cases.
            exchange.sendResponseHeaders(range != null ? 206 : 200, content.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Range replies are never held, so a resumed request is answered in full at once.
                int hold = range == null ? holdAfter : 0;
                if (hold > 0) {
                    out.write(content, 0, hold);
                    out.flush();
                    // Gives up after 10 seconds and sends the rest anyway, so a test that never
                    // calls release cannot block a handler thread forever.
                    released.await(10, TimeUnit.SECONDS);
                    // The second write continues at the hold point, so the held reply still sends
                    // each byte exactly once.
                    from = hold;
                }
                out.write(content, from, content.length - from);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A thread pool instead of the default single thread, so a held reply does not stop the
        // next request from being handled.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    void holdAfter(int bytes) {
        holdAfter = bytes;
    }

    void release() {
        released.countDown();
    }

    void stop() {
        // Release comes first so any held handler can finish before the server stops.
        release();
        server.stop(0);
    }
}
