/*
 * Turns each incoming Firebase message into a local notification that opens MainActivity.
 * onMessageReceived hands every message to sendNotification. That method builds the launch intent,
 * carrying one data entry as an extra, and wraps it in a pending intent with a back stack. It
 * posts a high-priority notification on the "default" channel only when the message has a
 * notification title.
 */
package com.beltavio.interactivediamonds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Shared by channel creation and the builder, so notifications post to the channel created
     * here.
     */
    private String channelId = "default";


    // When targeting Android O or higher, informative notifications using notification channels
    private void createNotificationChannel() {
        // Channels exist only from Android O; below it the builder's own priority and vibration
        // apply. Creating a channel whose id already exists makes no second channel, so running
        // this for every message adds nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String,String> data = remoteMessage.getData();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!data.isEmpty()) {
            // Pass the first data entry on to the activity
            Set<String> keys = data.keySet();
            Collection<String> values = data.values();
            // Each toArray()[0] takes the first element in that collection's iteration order; when
            // there are several entries, only one is passed on.
            intent.putExtra((String) keys.toArray()[0], (String) values.toArray()[0]);
        }

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        // Places any parent activities declared for MainActivity below it in the new task's stack.
        taskStackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with those of the latest message.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Data-only messages post nothing, and neither do messages without a title. The intent
        // built above then goes unused.
        if (notification != null && notification.getTitle() != null) {
            createNotificationChannel();

            // The vibration pattern waits 100 ms, vibrates 200, pauses 100, vibrates 200 and
            // pauses 100; on Android O and later the channel's settings decide vibration. With
            // setAutoCancel(false), tapping the notification does not dismiss it.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notification.getTitle())

                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{100, 200, 100, 200, 100})
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            if (notification.getBody() != null) {
                notificationBuilder.setContentText(notification.getBody());
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 is used for every message, so a new notification replaces the one still shown.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every message goes to sendNotification, which decides by itself whether anything is
        // posted.
        sendNotification(remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
        }
    }
}
