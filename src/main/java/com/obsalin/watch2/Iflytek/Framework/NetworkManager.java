/*
 * Turns system connectivity broadcasts into a stream of reconnect events, and forwards
 * unread-count resets for chat groups to the shared watch database.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the device's connection and clears the chat groups' unread counts.
 */
public class NetworkManager {

    /**
     * Emits 0 each time the device gets a connection again, so screens can reload what they
     * missed.
     */
    public rx.subjects.PublishSubject<Integer> updates = rx.subjects.PublishSubject.create();

    /**
     * Listens on the given Context for as long as the app runs. The broadcast that the system
     * replays at registration is not a change and is skipped.
     */
    public NetworkManager(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when there is no active network, which the check below treats as not
                // connected.
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    // Only a connected state emits, and each event carries 0; losing the
                    // connection sends nothing. Subscribers run on the thread that delivers the
                    // broadcast, the main thread here since no Handler is given.
                    updates.onNext(0);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The group's messages have been seen: its unread count goes back to 0.
     */
    public void clearUnread(String groupId) {
        // Requires AppManager.init to have run, since getInstance returns null before it.
        AppManager.getInstance().getWatchDataStore().resetGroupUnreadCount(groupId);
    }
}
