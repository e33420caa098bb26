/*
 * Checks how the push-receiving service turns a message into a system notification. The
 * notification carries the title, text and app channel, plus a tap intent for WebActivity that
 * holds the question id. The frequency preference lets only every n-th message through. Messages
 * are delivered by starting the service with the messaging event action, so the service's own
 * intent handling runs.
 */
package com.alnolia.communicationTools;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class NotificationsMessagingServiceTest {

    /** Delivers a push message the way the messaging host does. */
    static void receive(String title, String message, String qid) {
        // The action is the one Firebase Messaging delivers pushes with; the extras stand for the
        // push's data fields.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("qid", qid);
        intent.putExtra("eventid", "demo");
        Robolectric.buildService(NotificationsMessagingService.class, intent).create().startCommand(0, 1);
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messagePostsANotificationWhoseTapOpensTheQuestion() {
        receive("Question", "What next?", "7");

        // Index 0 is the only notification at this point, since each Robolectric test gets a fresh
        // application.
        Notification posted = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Question", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("What next?", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notif_channel), posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(true, tap.getBooleanExtra("notification_pressed", false));
        assertEquals("7", tap.getStringExtra("qid"));

        // a later question leaves the earlier notification's tap on its own question
        receive("Question", "And then?", "8");
        // The second message's pending intent must not change the first one's extras: the first
        // tap still carries qid 7.
        assertEquals("7", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("qid"));
    }

    @Test
    public void everySecondMessageIsShownWhenTheFrequencyIsTwo() {
        // commit() writes synchronously and the value is stored as a string. With frequency 2,
        // message 1 is held, 2 is shown and 3 is held, so the count reads 0, 1, 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sync_frequency", "2").commit();
        receive("First", "1", "1");
        assertEquals(0, shadowOf(notificationManager()).size());
        receive("Second", "2", "2");
        assertEquals(1, shadowOf(notificationManager()).size());
        receive("Third", "3", "3");
        assertEquals(1, shadowOf(notificationManager()).size());
    }
}
