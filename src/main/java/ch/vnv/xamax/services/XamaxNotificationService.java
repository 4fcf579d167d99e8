/*
 * Receives Firebase Cloud Messaging pushes. For each message with a notification payload, it posts
 * a high-priority system notification whose title and body come from that payload and whose tap
 * opens MainActivity in a fresh task. Every notification gets a new ID from a static counter, so
 * successive messages appear side by side instead of replacing one another. The class also
 * subscribes to and unsubscribes from a single topic; the settings screen calls these on an
 * instance it creates itself.
 */
package ch.vnv.xamax.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ch.vnv.xamax.R;
import ch.vnv.xamax.activities.MainActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class XamaxNotificationService extends FirebaseMessagingService {

    /**
     * The same topic name is used for subscribing and unsubscribing, so the two calls always act
     * on one subscription.
     */
    private static final String NOTIFICATIONS_TOPIC = "xamax";

    //================================================================================
    // Class Properties
    //================================================================================

    // We need our notification to have a unique ID so we create a counter.
    private final static AtomicInteger notificationId = new AtomicInteger(0);

    //================================================================================
    // Inherited Methods
    //================================================================================

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        System.out.print("MESSAGE RECEIVED");

        // Data-only messages carry no notification part and are skipped entirely.
        if (remoteMessage.getNotification() != null) {
            System.out.print("NOTIFICATION RECEIVED");

            // Intent that'll be used if the notification was pressed
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK discards any existing task, so MainActivity starts
            // as the only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Make a PendingIntent so we can give it to our notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            // Build the notification to show.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                    .setColor(getResources().getColor(R.color.colorAccent))
                    .setSmallIcon(R.drawable.ic_logo_xamax_blanc)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // From Android 8 on, a notification on a missing channel is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));

            // Finally notify the system
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The builder's channel ID and the created channel's ID are both the app_name string,
            // so the notification lands on that channel. Re-creating a channel with an existing ID
            // doesn't duplicate it.
            notificationManager.notify(getNextNotificationID(), builder.build());
        }
    }

    //================================================================================
    // Utils Methods
    //================================================================================

    public static int getNextNotificationID() {
        // The counter starts at 0, so the first ID is 1. incrementAndGet is atomic, so concurrent
        // callers get distinct values until the int wraps past Integer.MAX_VALUE.
        return notificationId.incrementAndGet();
    }

    public void subscribeToNotifications() {
        // The call returns at once; Firebase completes the subscription asynchronously, and its
        // outcome isn't observed here.
        FirebaseMessaging.getInstance().subscribeToTopic(NOTIFICATIONS_TOPIC);
    }

    public void unsubscribeFromNotifications() {
        // Like subscribing, this returns immediately and doesn't wait for Firebase to confirm.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(NOTIFICATIONS_TOPIC);
    }
}
