// Stand-in for the iFlytek speech SDK's InitListener: told once an understander is ready.
package com.iflytek.cloud;

public interface InitListener {
    /** code is ErrorCode.SUCCESS when the understander can be used. */
    void onInit(int code);
}
