/*
 * Checks NotificationsMessagingService by starting it with an intent whose extras are the push
 * data and then reading what the shadow NotificationManager holds. It checks the channel, title,
 * text and tap intent of a notification, the defaults used when data is missing, and that nothing
 * is posted while notifications are turned off.
 */
package com.alnolia.kic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages become notifications, per the settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a push message with these data, as the push service's host does. */
    static void push(String... data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsMessagingService.class);
        // Data come as key and value pairs: push("title", "Q?") puts one extra, and an odd count
        // would throw at data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // create() followed by startCommand delivers the intent the way the system does for a
        // started service.
        Robolectric.buildService(NotificationsMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The number of notifications the shadow manager currently holds.
     */
    static int posted() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void aMessageBecomesANotificationThatOpensItsQuestion() {
        push("title", "Q?", "message", "Why?", "eventid", "ABC123", "qid", "7", "goto", "top");
        Notification posted = latest();
        assertEquals(app.getString(R.string.notif_channel), posted.getChannelId());
        assertEquals("Q?", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Why?", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("notification_pressed", false));
        assertEquals("7", tap.getStringExtra("qid"));
        assertEquals("top", tap.getStringExtra("goto"));

        // An empty push gets the default title and text and a second id, so the first notification
        // and its qid stay as they were.
        push();
        assertEquals(2, posted());
        assertEquals("7", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("qid"));
        assertEquals("New Question", latest().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", latest().extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification latest() {
        // Takes nextNotificationId minus one as the id of the latest notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationsMessagingService.nextNotificationId - 1);
    }

    @Test
    public void notificationsOffPostNothing() {
        // commit() writes synchronously, so the service reads the switched-off setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_new_message", false).commit();
        push("title", "Q?");
        assertEquals(0, posted());
    }
}
