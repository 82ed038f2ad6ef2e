/*
 * Receives the outcome of one upload or merge request by its id: a parsed response or an error
 * code.
 */
package com.iflytek.cloud.storage;

import com.iflytek.cloud.storage.parameters.ResponseParameters;

/**
 * 上传、合并请求的结果，在主线程回调
 */
public interface HttpResponseListener {

    void onSuccess(long requestId, ResponseParameters response);

    void onFailed(long requestId, int errorCode);
}
