/*
 * Shared values for HttpRequest and HttpTask: the Content-Type of each post method, one 30-second
 * limit for connect, read and write, and local error codes. The codes 800 and 801 reach the same
 * onError callback as HTTP status codes, which HttpTask passes on unchanged.
 */
package com.iflytek.net.http;

/**
 * HTTP请求用到的常量
 */
public final class HttpConstants {

    /**
     * multipart正文的分隔串。正文里的分隔行写作 "-----" + BOUNDARY，
     * 所以Content-Type里的boundary参数是 "---" + BOUNDARY（分隔行 = "--" + boundary）。
     */
    public static final String BOUNDARY = "iflytekCloudStorageBoundary7d4a6d158c9";

    /** postBody发送的Content-Type */
    public static final String CONTENT_TYPE_MULTIPART = "multipart/form-data; boundary=---" + BOUNDARY;

    /** postParams发送的Content-Type */
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=utf-8";

    /** postBytes发送的Content-Type */
    public static final String CONTENT_TYPE_BYTES = "application/octet-stream";

    /** 连接失败、读写中断等网络错误 */
    public static final int ERROR_NETWORK = 800;

    /** 没有可发送的正文（BodyProvider返回null） */
    public static final int ERROR_NO_BODY = 801;

    /** 连接、读、写的超时（毫秒） */
    public static final int TIMEOUT_MILLIS = 30000;

    private HttpConstants() {
    }
}
