/*
 * The only channel back from a request; onComplete takes no arguments, so the outcome is read from
 * the request's own fields.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

/**
 * Told of each state change of the request it was added to.
 */
public interface RequestCallback {
    void onComplete();
}
