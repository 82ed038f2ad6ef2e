/*
 * Builds one POST per call, wraps its input in a BodyProvider, and hands an HttpTask to
 * ThreadHelper. The task sends the request on a background thread, then calls deliverResult or
 * deliverError, which post to this object's Handler so the listener runs on the chosen Looper. The
 * listener is read only when that posted callback runs, so it must be set before the reply
 * arrives; a null listener drops the outcome. All instances share one lazily built OkHttpClient.
 */
package com.iflytek.net.request;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.storage.listener.HttpRequestListener;
import com.iflytek.net.http.HttpConstants;
import com.iflytek.thread.ThreadHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

/**
 * 一次HTTP POST。请求在后台线程发送，结果通过listener在创建时指定的Looper上回调。
 */
public class HttpRequest {

    /**
     * Shared by all instances; getAndIncrement gives each request a distinct id starting at 1,
     * even across threads.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private static OkHttpClient client;

    private final long requestId;
    private final Handler handler;
    private volatile HttpRequestListener listener;

    /**
     * @param what   调用方的请求类型标识（本类不区分类型）
     * @param looper 回调所在的Looper，null时为主线程
     */
    public HttpRequest(int what, Looper looper) {
        this.requestId = NEXT_ID.getAndIncrement();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Built on first use under the class lock, so concurrent first calls still produce a single
     * client with the shared timeouts.
     */
    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(HttpConstants.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .readTimeout(HttpConstants.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .writeTimeout(HttpConstants.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .build();
        }
        return client;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setListener(HttpRequestListener listener) {
        this.listener = listener;
    }

    /**
     * 以表单（application/x-www-form-urlencoded）POST参数，并附上appid
     */
    public void postParams(String url, String appId, Map<String, String> params) {
        // Fields are joined in map iteration order with appid always last; e.g. {"q": "a b"} with
        // appId "x1" gives "q=a+b&appid=x1".
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                appendField(form, entry.getKey(), entry.getValue());
            }
        }
        appendField(form, "appid", appId);
        // Encoded once here on the caller's thread; the provider then returns this same array.
        final byte[] body = toUtf8(form.toString());
        execute(new HttpTask(this, url, HttpConstants.CONTENT_TYPE_FORM, new BodyProvider() {
            @Override
            public byte[] read() {
                return body;
            }
        }));
    }

    /**
     * POST一个multipart正文，正文由provider在后台线程生成
     */
    public void postBody(String url, BodyProvider provider) {
        execute(new HttpTask(this, url, HttpConstants.CONTENT_TYPE_MULTIPART, provider));
    }

    /**
     * POST原始字节
     */
    public void postBytes(String url, final byte[] data) {
        execute(new HttpTask(this, url, HttpConstants.CONTENT_TYPE_BYTES, new BodyProvider() {
            @Override
            public byte[] read() {
                return data;
            }
        }));
    }

    private void execute(HttpTask task) {
        ThreadHelper.post(task, true);
    }

    void deliverResult(final HttpTask task, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Copied into a local so a concurrent setListener cannot change it between the
                // null check and the call.
                HttpRequestListener l = listener;
                if (l != null) {
                    l.onResult(data, task);
                }
            }
        });
    }

    void deliverError(final HttpTask task, final int errorCode, final String errorMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                HttpRequestListener l = listener;
                if (l != null) {
                    l.onError(errorCode, errorMsg, task);
                }
            }
        });
    }

    private static void appendField(StringBuilder form, String key, String value) {
        // A null key or value drops the field, so a null appId leaves appid out entirely.
        if (key == null || value == null) {
            return;
        }
        // Puts '&' only between fields, never before the first.
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(encode(key)).append('=').append(encode(value));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw text if utf-8 is unsupported.
            return s;
        }
    }

    private static byte[] toUtf8(String s) {
        try {
            return s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            return s.getBytes();
        }
    }
}
