// Stand-in for the speech SDK (com.iflytek.cloud)'s InitListener: told once an understander is ready.
package com.iflytek.cloud;

public interface InitListener {
    /** code is ErrorCode.SUCCESS when the understander can be used. */
    void onInit(int code);
}
