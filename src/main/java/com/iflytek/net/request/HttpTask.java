/*
 * Runs one POST off the calling thread: it asks the provider for the body, sends it through the
 * shared client, and reports exactly one outcome back to the owning HttpRequest.
 */
package com.iflytek.net.request;

import com.iflytek.net.http.HttpConstants;
import com.iflytek.util.log.Logger;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 在后台线程执行的一次POST：取正文、发送、把结果交回HttpRequest
 */
public class HttpTask implements Runnable {

    private static final String TAG = "HttpTask";

    private final HttpRequest request;
    private final String url;
    private final String contentType;
    private final BodyProvider bodyProvider;

    HttpTask(HttpRequest request, String url, String contentType, BodyProvider bodyProvider) {
        this.request = request;
        this.url = url;
        this.contentType = contentType;
        this.bodyProvider = bodyProvider;
    }

    @Override
    public void run() {
        byte[] body = bodyProvider == null ? null : bodyProvider.read();
        // A null body, or no provider at all, ends the task with ERROR_NO_BODY before any
        // connection is made.
        if (body == null) {
            request.deliverError(this, HttpConstants.ERROR_NO_BODY, "no request body");
            return;
        }
        Response response = null;
        try {
            Request httpRequest = new Request.Builder()
                    .url(OurHttpClient.redirect(url))
                    .post(RequestBody.create(MediaType.parse(contentType), body))
                    .build();
            response = HttpRequest.client().newCall(httpRequest).execute();
            // A non-2xx reply goes to onError with the HTTP status code and reason phrase as code
            // and message.
            if (!response.isSuccessful()) {
                request.deliverError(this, response.code(), response.message());
                return;
            }
            ResponseBody responseBody = response.body();
            // A missing body is delivered as an empty array, so onResult never receives null data.
            byte[] data = responseBody == null ? new byte[0] : responseBody.bytes();
            request.deliverResult(this, data);
        } catch (IOException | IllegalArgumentException e) {
            if (Logger.isEnabled()) {
                Logger.d(TAG, "request failed: " + url + " " + e);
            }
            // String.valueOf turns a null exception message into "null".
            request.deliverError(this, HttpConstants.ERROR_NETWORK, String.valueOf(e.getMessage()));
        } finally {
            // Closing in finally releases the connection on every path.
            if (response != null) {
                response.close();
            }
        }
    }
}
