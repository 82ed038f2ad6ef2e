/*
 * A mutable request record that OurRequestQueue fills in as it runs. The caller sets url, method,
 * params and callbacks, then submits the request. The queue sets state and responseBody, and a
 * model's callback sets resultCode and extras. Later callbacks read these same fields, because
 * onComplete carries no arguments.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request for OurRequestQueue: what to send, and the outcome that its callbacks read. The
 * callbacks run on every state change, Getting first, then Success, Fail or Timeout.
 */
public class OurRequest {

    public enum ResRequestMethod {Get, Post, PostWithJson, Download, Delete}

    public enum ResRequestState {Getting, Success, Fail, Timeout}

    public String url;
    public ResRequestMethod requestMethod = ResRequestMethod.Get;
    public Map<String, String> params = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();
    /**
     * Connect, read and write timeout in milliseconds.
     */
    public long timeout = 30 * 1000L;
    public List<RequestCallback> callbacks = new ArrayList<>();

    /**
     * state is null until the queue first reports a state, and isFinished is false then.
     */
    public ResRequestState state;
    public String responseBody;
    public String resultDetail;
    /**
     * Set by ResultParser.mapResultCode; -1 until then.
     */
    public int resultCode = -1;
    /**
     * What a model parsed out of the reply for its caller.
     */
    public Map<String, Object> extras = new HashMap<>();

    /**
     * Pending requests with equal keys share one network call.
     */
    public String key() {
        // Headers and timeout are not part of the key, so requests that differ only in those share
        // one call.
        return requestMethod + " " + url + " " + params;
    }

    public boolean isFinished() {
        // Both null and Getting count as unfinished, so callbacks can use this to skip the early
        // notifications.
        return state != null && state != ResRequestState.Getting;
    }

    public boolean isSuccess() {
        return state == ResRequestState.Success;
    }
}
