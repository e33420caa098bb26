/*
 * Opens the settings from the main screen's button and checks that the preference screen holds
 * exactly the seven expected keys. It then shows that switching notifications off there makes the
 * messaging service post nothing for the next push.
 */
package com.alnolia.communicationTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsActivityTest extends WithEventServer {

    @Test
    public void settingsButtonOpensTheSettingsThatTheMessagingServiceObeys() throws Exception {
        Notifications screen = startMainScreen(null);
        screen.settingsButton.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        PreferenceScreen preferences = settings.getPreferenceScreen();
        // Both the count and each key are checked, so an extra or renamed preference fails.
        assertEquals(7, preferences.getPreferenceCount());
        for (String key : new String[]{"notifications_new_message", "netnotif", "agnotif", "sync_frequency",
                "notifications_new_message_sound", "notifications_new_message_ringtone", "notifications_new_message_vibrate"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        // Tap "Notifications" to turn them off
        settings.getListView().performItemClick(null, 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("notifications_new_message", true));
        // The push goes through the real service, so the check covers the service reading the same
        // key the screen wrote.
        NotificationsMessagingServiceTest.receive("Question", "Hidden", "1");
        assertEquals(0, shadowOf(NotificationsMessagingServiceTest.notificationManager()).size());
    }
}
