/*
 * Checks under Robolectric that the messaging service turns a message carrying a notification part
 * into exactly one posted notification, and posts nothing for a data-only message. A helper builds
 * each RemoteMessage from a raw Bundle shaped the way Firebase delivers it. Each test then reads
 * the result back through the shadow of the system NotificationManager.
 */
package com.beltavio.interactivediamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /** A message as Firebase delivers it: its payload in a Bundle. */
    private static RemoteMessage message(boolean withNotification) {
        Bundle payload = new Bundle();
        payload.putString("from", "1234567890");
        // "link" is a data key. The first test expects it to reach the opened activity's intent as
        // an extra of the same name.
        payload.putString("link", "https://example.com/news");
        if (withNotification) {
            // With "gcm.n.e" set to "1", RemoteMessage treats the payload as carrying a
            // notification. Without these keys getNotification() is null and the message is
            // data-only.
            payload.putString("gcm.n.e", "1");
            payload.putString("gcm.n.title", "New diamonds");
            payload.putString("gcm.n.body", "Three new scenes are in");
        }
        return new RemoteMessage(payload);
    }

    @Test
    public void p1_messagePostsOneNotificationThatOpensTheMainScreenWithItsData() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message(true));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The notification must name channel "default", and that channel must exist on the manager
        // after the call.
        assertEquals("default", notification.getChannelId());
        assertEquals("default", manager.getNotificationChannel("default").getId());
        assertEquals("New diamonds", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Three new scenes are in", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content PendingIntent may hold several intents, as a back stack. The last one is the
        // activity brought to the front, so only that one is checked.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent main = opened[opened.length - 1];
        assertEquals(new ComponentName(service, MainActivity.class), main.getComponent());
        assertEquals("https://example.com/news", main.getStringExtra("link"));
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message(false));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
