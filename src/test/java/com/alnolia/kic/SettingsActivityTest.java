/*
 * Opens the settings from the main screen's button and checks that each notification preference is
 * on the screen. It then shows that the sync_frequency choice thins out the notifications that
 * NotificationsMessagingService posts.
 */
package com.alnolia.kic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, whose values NotificationsMessagingService reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theSettingsButtonOpensTheSettingsThatNotificationsFollow() {
        // Only the main screen's settings button is used here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsButton).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // Each key must have a preference on the screen, and the key is named in the failure
        // message.
        for (String key : new String[]{"notifications_new_message", "netnotif", "agnotif", "notifications_new_message_sound",
                "notifications_new_message_vibrate", "notifications_new_message_ringtone"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ListPreference frequency = (ListPreference) settings.findPreference("sync_frequency");
        assertEquals("1", frequency.getValue());
        // With the frequency changed from its default of 1 to 3, the first two pushes post nothing
        // and the third posts one.
        frequency.setValue("3");

        NotificationsMessagingServiceTest.push("title", "one");
        NotificationsMessagingServiceTest.push("title", "two");
        assertEquals(0, NotificationsMessagingServiceTest.posted());
        NotificationsMessagingServiceTest.push("title", "three");
        assertEquals(1, NotificationsMessagingServiceTest.posted());
    }
}
