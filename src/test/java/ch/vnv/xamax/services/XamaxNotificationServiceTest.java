/*
 * Creates the notification service and hands it three messages directly: two with a notification
 * payload and one data-only. Only the two with a payload may become system notifications. The
 * first one posted is found by an id derived from the service's next-id counter, and its title,
 * body, colour, icon, channel and tap intent are checked.
 */
package ch.vnv.xamax.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import ch.vnv.xamax.R;
import ch.vnv.xamax.activities.MainActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XamaxNotificationServiceTest {

    @Test
    public void notificationMessagesBecomeSystemNotifications() {
        XamaxNotificationService service = Robolectric.buildService(XamaxNotificationService.class).create().get();
        NotificationManager manager = service.getSystemService(NotificationManager.class);

        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("But !", "Xamax mène 1-0.")));
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Fin du match", "Victoire 2-1.")));
        // A message with a null notification must post nothing, so the count is two, not three.
        service.onMessageReceived(new RemoteMessage(null));
        assertEquals(2, shadowOf(manager).size());

        // The lookup assumes each posted notification takes the next id in turn, so after two
        // posts the first is the next id minus 2; for example, a next id of 7 means 5 and 6 were
        // used.
        Notification first = shadowOf(manager).getNotification(XamaxNotificationService.getNextNotificationID() - 2);
        assertEquals("But !", first.extras.getString(Notification.EXTRA_TITLE));
        // The body is read from the big-text extra, the one a big-text style fills, so a long body
        // can show in full when expanded.
        assertEquals("Xamax mène 1-0.", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(service.getColor(R.color.colorAccent), first.color);
        assertEquals(R.drawable.ic_logo_xamax_blanc, first.getSmallIcon().getResId());
        // The channel the notification names must exist in the manager.
        assertNotNull(manager.getNotificationChannel(first.getChannelId()));
        // The content intent's saved intent names MainActivity, so a tap on the notification opens
        // it.
        assertEquals(MainActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
