/*
 * Checks, under Robolectric, the two methods by which NotificationCache forgets an entry stored
 * under a type prefix joined to an id. The shadow of the system NotificationManager counts the
 * notifications still posted.
 */
package com.iflytek.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCacheTest {

    @Test
    public void aNotificationIsForgottenByEitherMethod() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCache cache = new NotificationCache(context);
        manager.notify(7, new Notification());
        // Keys are the prefix joined to the id, "chat7" and "chat8", matching the arguments given
        // to cancelNotification and removeNotification.
        cache.getNotifications().put("chat" + 7L, 7);
        cache.getNotifications().put("chat" + 8L, 8);

        // Cancelling must take notification 7 off the manager. With entry 8 removed next, the
        // empty map shows that both methods drop their entries.
        cache.cancelNotification("chat", 7L);
        assertEquals(0, shadowOf(manager).size());
        cache.removeNotification("chat", 8L);
        assertTrue(cache.getNotifications().isEmpty());
    }
}
