package com.iflytek.cloud.storage.listener;

import com.iflytek.net.request.HttpTask;

/**
 * HttpRequest的结果，在创建请求时指定的线程上回调（缺省为主线程），每个请求只回调其中一个方法一次。
 */
public interface HttpRequestListener {

    /**
     * 请求失败
     *
     * @param errorCode HTTP状态码（非2xx时），或HttpConstants中的错误码
     */
    void onError(int errorCode, String errorMsg, HttpTask task);

    /**
     * 服务器返回2xx
     *
     * @param data 响应正文，没有正文时为空数组，不为null
     */
    void onResult(byte[] data, HttpTask task);
}
