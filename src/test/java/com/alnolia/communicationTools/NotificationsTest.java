/*
 * Exercises the main screen against the test event server. Start-up registers the install and push
 * token and rejoins the event the server remembers. Connecting and disconnecting through the
 * buttons show dialogs and toasts for each outcome. The menu's settings and rating entries and an
 * event id handed in by another activity are checked too. Server answers come from background
 * requests, so each test waits with idleUntil or idleUntilToast before checking the screen or the
 * server's installs map, which is keyed by install UUID.
 */
package com.alnolia.communicationTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eventserver.EventServer;

public class NotificationsTest extends WithEventServer {

    /**
     * Returns an empty string while no dialog exists, so the startsWith checks inside idleUntil
     * can poll before one appears.
     */
    static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startRegistersTheInstallAndItsPushTokenAndLeavesTheFieldOpen() throws Exception {
        Notifications screen = startMainScreen(null);

        String regid = SharedData.getRegid();
        assertFalse(regid.isEmpty());
        // The server's record for this install must hold the same token the app stored, proving
        // the registration reached the server.
        assertEquals(regid, server.installs.get(SharedData.getUUID()).regid);
        assertEquals(regid, PreferenceManager.getDefaultSharedPreferences(screen).getString(Notifications.PROPERTY_REG_ID, ""));
        // Start-up fills sync_frequency with the default 1, the value the messaging service reads.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(screen).getString("sync_frequency", ""));
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(screen.getString(R.string.notif_channel)));
        assertEquals("file:///android_asset/index.html", shadowOf(screen.nativeWebView).getLastLoadedUrl());
        assertTrue(screen.enterEventID.isEnabled());
        assertEquals("Connect", screen.connect.getText().toString());
        assertEquals(View.GONE, screen.disconnect.getVisibility());
        assertEquals(View.VISIBLE, screen.qrcodeButton.getVisibility());
        // A fresh install with no remembered event opens no page.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void startRejoinsTheServersLastEventOrShowsWhyNot() throws Exception {
        // Seeding the server's record before start-up makes it report demo as the last event,
        // which the screen is expected to rejoin.
        EventServer.Install install = new EventServer.Install();
        install.event = "demo";
        server.installs.put(SharedData.getUUID(), install);
        Notifications screen = startMainScreen(null);
        // The field locks once the join has succeeded.
        idleUntil(() -> !screen.enterEventID.isEnabled());
        assertEquals("demo", screen.enterEventID.getText().toString());
        assertEquals(WebActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        install.event = "closed";
        // Set back to true so the second start is treated as a fresh opening and tries the rejoin
        // again, this time for an event the server refuses.
        SharedData.mainScreenJustOpened = true;
        startMainScreen(null);
        idleUntil(() -> latestDialogMessage().startsWith("There was an error connecting to the event: closed."));
    }

    @Test
    public void connectJoinsTheEventAndOpensItsPage() throws Exception {
        // The padded id is expected to be trimmed: the server records demo without spaces.
        Notifications screen = connect(" demo ");
        idleUntilToast("Successfully connected to demo");

        assertFalse(screen.enterEventID.isEnabled());
        assertEquals("Enter", screen.connect.getText().toString());
        assertEquals(View.VISIBLE, screen.disconnect.getVisibility());
        assertEquals("demo", server.installs.get(SharedData.getUUID()).event);
        assertEquals(WebActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectRefusesABlankOrUnknownId() throws Exception {
        // A blank id is refused before any request, since the dialog is checked without idling.
        Notifications screen = connect("   ");
        assertEquals("Please enter a valid Event ID and try again.", latestDialogMessage());

        screen.enterEventID.setText("nope");
        screen.connect.performClick();
        // An unknown id needs the server's answer, hence the wait; afterwards the field stays
        // editable for another try.
        idleUntil(() -> latestDialogMessage().startsWith("Invalid Event ID."));
        assertTrue(screen.enterEventID.isEnabled());
    }

    @Test
    public void disconnectAfterConfirmingReopensTheField() throws Exception {
        Notifications screen = connect("demo");
        idleUntilToast("Successfully connected");

        screen.disconnect.performClick();
        assertEquals("This will end your session. Are you sure you want to end now?", latestDialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntilToast("Successfully disconnected from demo");

        assertTrue(screen.enterEventID.isEnabled());
        assertEquals("", screen.enterEventID.getText().toString());
        assertEquals("Connect", screen.connect.getText().toString());
        // The server clears the install's event to an empty string rather than removing its
        // record.
        assertEquals("", server.installs.get(SharedData.getUUID()).event);
    }

    @Test
    public void disconnectRefusedByTheServerKeepsTheEvent() throws Exception {
        Notifications screen = connect("demo");
        idleUntilToast("Successfully connected");
        // Without its record the server refuses the disconnect, and the field stays locked because
        // the app still counts itself joined.
        server.installs.remove(SharedData.getUUID());

        // sendDisconnect is called directly, skipping the confirmation dialog.
        screen.sendDisconnect("demo");
        idleUntilToast("There was a problem disconnecting from demo");
        assertFalse(screen.enterEventID.isEnabled());
    }

    @Test
    public void disconnectAndConnectWithTheServerOutOfReachSayWhy() throws Exception {
        Notifications screen = connect("demo");
        idleUntilToast("Successfully connected");
        // With nothing listening, both requests fail at the network level and each shows its own
        // failure message.
        server.stop();
        server = null; // the next test starts a fresh one

        screen.sendDisconnect("demo");
        idleUntilToast("There was a problem disconnecting from demo");
        screen.sendConnect("demo");
        idleUntil(() -> latestDialogMessage().startsWith("Failed to connect to the event."));
    }

    @Test
    public void menuOpensSettingsAndRatesTheAppInTheStoreOrOnTheWeb() throws Exception {
        Notifications screen = startMainScreen(null);
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.rateApp);
        // With activity checking off, every intent counts as started, so the store link itself is
        // recorded.
        assertEquals("market://details?id=com.alnolia.communicationTools", shadowOf(screen).getNextStartedActivity().getDataString());

        // No store app: only a browser handles the web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alnolia.communicationTools"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(screen).clickMenuItem(R.id.rateApp);
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void externalEventIdConnectsAtStart() throws Exception {
        // external_confid is the extra QRCodes sets from a scanned link; here it is given
        // directly.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Notifications.class);
        intent.putExtra("external_confid", "demo");
        Notifications screen = startMainScreen(intent);
        idleUntilToast("Successfully connected to demo");
        assertEquals("demo", screen.enterEventID.getText().toString());
    }
}
