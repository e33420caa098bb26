package com.alnolia.communicationTools;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Notification settings. Each preference is stored under the key that Notifications fills with
 * its default and NotificationsMessagingService reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
