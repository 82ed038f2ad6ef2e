/*
 * Turns OurRequest objects into OkHttp requests, sends them through OurHttpClient and reports
 * state changes to each request's callbacks. submit() adds the token header, records the request
 * as pending and reports Getting; if a request with an equal key() is already pending, nothing is
 * sent. When the one request that was sent finishes, mergeDuplicates() copies its result into
 * every pending request with that key, notifies each and removes them, so one network call serves
 * them all.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import android.os.Handler;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.init.Initializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OurRequestQueue {


    public static final String TAG = OurRequestQueue.class.getSimpleName();

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");



    private List<OurRequest> pendingRequests = new ArrayList<>();

    /**
     * Created with no Looper argument, so it posts to the thread that built the queue, and
     * notifications after a response run there.
     */
    private Handler handler = new Handler();


    public OurRequestQueue() {
        Initializer.initialize();
    }



    private String buildUrl(OurRequest request) {

        StringBuilder urlSB = new StringBuilder(request.url);

        if (request.params.isEmpty()) {
            return urlSB.toString();
        }

        urlSB.append("?");

        for (Map.Entry<String, String> item : request.params.entrySet()) {
            try {
                if (item.getValue() != null) {
                    urlSB.append(item.getKey()).append("=").
                            append(URLEncoder.encode(item.getValue(), "UTF-8"));
                    urlSB.append("&");
                }
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError("jvm not support utf-8, impossible!");
            }
        }

        String urlString = urlSB.toString();
        if (urlString.endsWith("&")) {
            int lastIndex = urlString.length() - 1;
            urlString = urlString.substring(0, lastIndex);
        }

        return urlString;

    }


    /**
     * submit() has already added the request, so one match is the request itself and a second
     * match means an earlier equal request is pending: the first submit sees one match and sends,
     * the second sees two and returns.
     */
    private boolean hasDuplicate(OurRequest request) {

        if (!pendingRequests.isEmpty()) {

            int counter = 0;

            for (OurRequest ourRequest : pendingRequests) {
                if (ourRequest.key().equals(request.key())) {
                    counter += 1;
                    if (counter > 1) {
                        return true;
                    }
                }
            }

        }

        return false;

    }


    private void mergeDuplicates(OurRequest request) {

        List<OurRequest> discards = new ArrayList<>();
        for (final OurRequest ourRequest : pendingRequests) {

            if (ourRequest.key().equals(request.key())) {
                // The request that was sent is in the list too, so its own values are copied back
                // onto it and it is notified like the rest.
                ourRequest.responseBody = request.responseBody;
                ourRequest.state = request.state;
                ourRequest.extras = request.extras;
                ourRequest.resultDetail = request.resultDetail;
                // Posted rather than called, so listeners run after the loop and after the matched
                // requests are removed below.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(ourRequest);
                    }
                });
                discards.add(ourRequest);
            }

        }

        pendingRequests.removeAll(discards);

    }


    private void notifyListeners(OurRequest request) {

        // Walks from last to first, so the callback added most recently hears first; onComplete()
        // takes no arguments, so the outcome stays in the request's fields.
        for (int index = request.callbacks.size() - 1; index >= 0; index--) {

            RequestCallback ourRequestListener = request.callbacks.get(index);
            ourRequestListener.onComplete();

        }

    }


    public void submit(final OurRequest request) {

        if (AppManager.getInstance().getUserModel().getUser().getToken() != null) {
            request.headers.put("token", AppManager.getInstance().getUserModel().getUser().getToken());
        }

        pendingRequests.add(request);
        request.state = OurRequest.ResRequestState.Getting;
        notifyListeners(request);

        if (hasDuplicate(request)) {
            // an equal request is already on its way; its result is shared with this one
            return;
        }

        Request.Builder reqBuilder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK);

        if (request.headers != null) {
            for (String key : request.headers.keySet()) {
                reqBuilder.addHeader(key, request.headers.get(key));
            }
        }

        if (request.requestMethod == OurRequest.ResRequestMethod.Get) {
            String finalUrl = buildUrl(request);
            reqBuilder.url(finalUrl);
        } else if (request.requestMethod == OurRequest.ResRequestMethod.Post) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (String key : request.params.keySet()) {
                if (request.params.get(key) != null) {
                    formBuilder.add(key, request.params.get(key));
                }
            }
            reqBuilder.url(request.url).post(formBuilder.build());
        } else if (request.requestMethod == OurRequest.ResRequestMethod.PostWithJson) {
            // The whole JSON body comes from the json_string param; no other param is sent.
            String jsonParams = request.params.get("json_string");
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonParams);
            reqBuilder.url(request.url).post(requestBody);
        } else if (request.requestMethod == OurRequest.ResRequestMethod.Download) {
            reqBuilder.url(request.url);
        } else if (request.requestMethod == OurRequest.ResRequestMethod.Delete) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (String key : request.params.keySet()) {
                if (request.params.get(key) != null) {
                    formBuilder.add(key, request.params.get(key));
                }
            }
            reqBuilder.url(request.url).delete(formBuilder.build());
        } else {
            throw new RuntimeException("invalid requestMethod.");
        }

        Request ourReq = reqBuilder.build();

        //调用回调接口
        OurHttpClient.ResponseCallback responseCallback = new OurHttpClient.ResponseCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A SocketTimeoutException becomes Timeout; any other failure, including a
                // non-successful status that OurHttpClient reports as an IOException, becomes
                // Fail.
                if (e instanceof SocketTimeoutException) {
                    request.state = OurRequest.ResRequestState.Timeout;
                } else {
                    request.state = OurRequest.ResRequestState.Fail;
                }
                mergeDuplicates(request);
            }


            @Override
            public void onSuccess(Call call, String response) {
                // For a download this is the file path, because download() hands the file name to
                // onSuccess.
                request.responseBody = response;
                request.state = OurRequest.ResRequestState.Success;
                mergeDuplicates(request);
            }
        };

        // The download target comes from the download_file_path param, and the timeout is passed
        // on in milliseconds.
        if (request.requestMethod == OurRequest.ResRequestMethod.Download)
            OurHttpClient.download(ourReq, request.params.get("download_file_path"), responseCallback, request.timeout);
        else
            OurHttpClient.enqueue(ourReq, responseCallback, request.timeout);

    }

}
