/*
 * Receives the token string on success, or an error code otherwise.
 */
package com.iflytek.cloud.storage.listener;

/**
 * 云存储token请求的结果
 */
public interface TokenListener {

    void onSuceess(String token);

    void onFailure(int errorCode);
}
