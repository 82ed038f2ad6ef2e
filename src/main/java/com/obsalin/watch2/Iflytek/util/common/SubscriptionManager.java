/*
 * Groups RxJava subscriptions by a string key in one static map. add creates the key's
 * CompositeSubscription on first use and adds to it, and removeAll ends every member of the group.
 * Both methods lock the class, so threads share one consistent map.
 */
package com.obsalin.watch2.Iflytek.util.common;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Keeps subscriptions under their owner's key, so the owner ends them all at once.
 */
public class SubscriptionManager {

    private static final Map<String, CompositeSubscription> subscriptions = new HashMap<>();

    public static synchronized void add(String key, Subscription subscription) {
        CompositeSubscription group = subscriptions.get(key);
        if (group == null) {
            group = new CompositeSubscription();
            subscriptions.put(key, group);
        }
        group.add(subscription);
    }

    public static synchronized void removeAll(String key) {
        // The group is taken out of the map before it is unsubscribed, so a later add under the
        // same key starts a fresh group rather than joining an unsubscribed one, which would end
        // each new subscription at once.
        CompositeSubscription group = subscriptions.remove(key);
        if (group != null) {
            group.unsubscribe();
        }
    }
}
