/*
 * Runs asynchronous HTTP requests through one static OkHttp client and hands every result to a
 * ResponseCallback on the main thread. configure() replaces that shared client with timeouts in
 * seconds and a TLS setup whose trust manager and hostname verifier log each check and defer to
 * the platform defaults. enqueue() returns the body as a string, while download() writes it to a
 * file and returns the file name; both derive a client for a per-call timeout in milliseconds and
 * pass the request through redirect(), which can send *.example hosts to a server named by a
 * system property.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OurHttpClient {


    /**
     * Shared client.
     */
    private static OkHttpClient client = new OkHttpClient();


    /**
     * Bound to the main Looper, so every callback from enqueue() and download() runs on the main
     * thread whichever OkHttp thread got the response; a null callback is skipped there.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * A callback interface for request.
     */
    public interface ResponseCallback {
        void onFailure(Call call, IOException e);
        void onSuccess(Call call, String response);
    }


    /**
     * @param timeout timeout in milliseconds
     * @return the shared client if its three timeouts already equal the given one, else a new client with all three set to it.
     */
    private static OkHttpClient clientWithTimeout(long timeout) {

        // Compared in milliseconds, while configure() takes seconds: after configure(10, 10, 10),
        // a timeout of 10000 reuses the shared client and 5000 builds a derived one.
        if (client.connectTimeoutMillis() == timeout
                && client.writeTimeoutMillis() == timeout
                && client.readTimeoutMillis() == timeout) {

            return client;

        } else {

            // newBuilder() keeps the shared client's other settings, including the TLS setup from
            // configure(), and OkHttp lets the derived client share its connection pool and
            // dispatcher.
            return client
                    .newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();

        }

    }



    /**
     * All three timeouts are in seconds. The new client is built from the current one, so settings
     * not set here carry over; calls made afterwards use it, while calls already created keep the
     * client they came from.
     */
    public static void configure(long connectTimeout, long readTimeout, long writeTimeout) {

        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);//设置连接超时时间
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);//设置读取超时时间
        builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);//设置写入超时时间
        builder.retryOnConnectionFailure(true);

        // If any step of the TLS setup throws, the error is only printed and the builder keeps the
        // socket factory and hostname verifier it already had; the new timeouts still apply.
        try{
            SSLContext sslContext = SSLContext.getInstance("TLS");
            LoggingTrustManager trustManagers = new LoggingTrustManager();
            sslContext.init(null, new TrustManager[]{trustManagers}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            builder.sslSocketFactory(sslSocketFactory, trustManagers);
            builder.hostnameVerifier(new LoggingHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }

        client = builder.build();

    }



    /**
     * With the JVM property "watch.server" set (for example http://127.0.0.1:8080), a URL to a
     * *.example host goes to that server instead, the host kept as the first path segment:
     * https://api.example/watch/x?a=1 gives http://127.0.0.1:8080/api.example/watch/x?a=1.
     * Unset, every URL stays as written.
     */
    public static String redirect(String url) {
        String server = System.getProperty("watch.server");
        if (server == null || url == null) {
            return url;
        }
        Matcher matcher = Pattern.compile("^https?://([^/:?#]+\\.example)(:\\d+)?(.*)$").matcher(url);
        return matcher.matches() ? server + "/" + matcher.group(1) + matcher.group(3) : url;
    }

    private static Request redirect(Request request) {
        // Only the URL changes; method, headers and body carry over through newBuilder().
        return request.newBuilder().url(redirect(request.url().toString())).build();
    }



    public static void setContext(Context con) {
        context = con;
    }
    private static Context context;



    /**
     * Enqueues a request with request timeout; the callback runs on the main thread.
     */
    public static void enqueue(Request request, final ResponseCallback callback, long timeout) {

        clientWithTimeout(timeout)
                .newCall(redirect(request))
                .enqueue(new Callback() {

                    // OkHttp calls this for failures with no response, such as a connection error,
                    // timeout or cancellation; the exception is passed on unchanged, so callers
                    // can still tell a SocketTimeoutException apart.
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailure(call, e);
                                }
                            }
                        });
                    }


                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // Responses that fail this check go to onFailure, not onSuccess, with the
                        // response's text in the message; they are closed unread.
                        if (!response.isSuccessful()) {
                            response.close();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        // The message holds only the response's toString(), which
                                        // needs no body, so it still works after the close above.
                                        callback.onFailure(call, new IOException("Unexpected code " + response));
                                    }
                                }
                            });
                        } else {
                            // The body is read here, off the main thread, because reading it can
                            // block; only the finished string is posted. A failed read goes to
                            // onFailure.
                            final String body;
                            try {
                                // string() reads the whole body into memory and closes it, so this
                                // path needs no separate close.
                                body = response.body().string();
                            } catch (IOException e) {
                                // Goes through this Callback's own onFailure, so a failed read
                                // reaches the caller on the main thread just like a network error.
                                onFailure(call, e);
                                return;
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(call, body);
                                    }
                                }
                            });
                        }
                    }

                });

    }


    /**
     * Download a file with request timeout.
     */
    public static void download(Request request, final String fileName, final ResponseCallback callback, long timeout) {

        clientWithTimeout(timeout)
                .newCall(redirect(request))
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailure(call, e);
                                }
                            }
                        });
                    }

                    // Unlike enqueue(), an IOException while reading the stream or writing the
                    // file is caught here and reported through onFailure; the finally block closes
                    // both streams either way and only logs a close error.
                    @Override
                    public void onResponse(final Call call, final Response response) {
                        InputStream is = null;
                        // Copies in 2048-byte chunks; each read returns the count it filled and
                        // only that many bytes are written, so the last short chunk is not padded.
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        try {
                            if (!response.isSuccessful()) {
                                // A non-successful response is closed and reported as a failure
                                // before any file is opened.
                                response.close();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onFailure(call, new IOException("Unexpected code " + response));
                                        }
                                    }
                                });
                            } else {
                                is = response.body().byteStream();
                                // Creates the file or truncates an existing one; a missing parent
                                // directory throws FileNotFoundException, which the catch below
                                // reports.
                                fos = new FileOutputStream(fileName);
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                                // Reached only after the whole stream was copied; the file name
                                // stands in the response-string slot of onSuccess.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSuccess(call, fileName);
                                        }
                                    }
                                });
                            }
                        } catch (final IOException e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailure(call, e);
                                    }
                                }
                            });
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                                Log.e("OurOkHttp", "is close exception", e);
                            }
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                Log.e("OurOkHttp", "fos close exception", e);
                            }
                        }
                    }

                });

    }


    /**
     * Logs the checks and leaves them to the platform's default trust manager.
     */
    private static class LoggingTrustManager implements X509TrustManager {

        private final X509TrustManager defaultTrustManager;

        LoggingTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's system certificates; the cast
            // takes the first trust manager to be an X509TrustManager.
            factory.init((KeyStore) null);
            defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.d("CloudBase", "checkClientTrusted...");
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        /**
         * Only logs under the tag CloudBase and delegates; a CertificateException from the default
         * manager propagates and fails the handshake.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.d("CloudBase", "checkServerTrusted...");
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }

    }

    /**
     * 主机名验证
     */
    private static class LoggingHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.d("CloudBase", "MyHostNameVerifier, hostname=" + hostname);
            // Logs the host, then returns whatever the default HttpsURLConnection verifier decides
            // for this session.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    }

}
