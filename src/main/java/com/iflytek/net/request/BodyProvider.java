package com.iflytek.net.request;

/**
 * 提供请求正文。在发送请求的后台线程中调用，可以在这里读文件。
 */
public interface BodyProvider {

    /**
     * @return 请求正文，null表示无法生成正文
     */
    byte[] read();
}
