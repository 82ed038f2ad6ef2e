/*
 * Single entry point for making an HttpRequest; it only forwards both arguments, so a null looper
 * still means main-thread callbacks.
 */
package com.iflytek.net.factory;

import android.os.Looper;

import com.iflytek.net.request.HttpRequest;

/**
 * 创建HttpRequest
 */
public final class RequestFactory {

    private RequestFactory() {
    }

    /**
     * @param what   请求的类型标识
     * @param looper 回调所在的Looper，null时在主线程回调
     */
    public static HttpRequest createRequest(int what, Looper looper) {
        return new HttpRequest(what, looper);
    }
}
