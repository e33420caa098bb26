package com.alnolia.communicationTools;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class NotificationsMessagingService extends FirebaseMessagingService {

    DateFormat timeFormatter = new SimpleDateFormat("hh:mm aa");

    Date today;
    String cTime;

    /**
     * Static and increased per notification, so new notifications do not replace older ones. It
     * restarts at 1 with the process, and then an ID can match a notification still on screen,
     * which replaces it.
     */
    public static int nextNotificationId = 1;
    private NotificationManager mNotificationManager;
    TelephonyManager telephonyManager;
    public static final String TAG = "GCM Demo";
    /**
     * Message Received Callback
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        makeNotification(remoteMessage.getData());
    }


    private void makeNotification(Map<String, String> m) {
        for (String key: m.keySet()) {
            Log.d("-----keeeeeeey", "key: " + key + ", value: " +(m.get(key).toString() != null ? m.get(key) : "-empty-"));
        }

        // Retrieve the preferences for controlling notifications
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int val = sharedPrefs.getInt("count", 1);

        for(Map.Entry<String,?> entry : sharedPrefs.getAll().entrySet()){
            Log.d("heeeeey map values",entry.getKey() + ": " + entry.getValue().toString());
        }
        String title, eventid, message;
        Uri sound;
        long[] pattern;

        // check if user wants to receive notifications.
        if(sharedPrefs.getBoolean("notifications_new_message", true) && sharedPrefs.getBoolean("netnotif", true)) {
            // Example with sync_frequency "3": count 1 is skipped and stored as 2, count 2 is
            // skipped and stored as 3, and count 3 is shown and the count goes back to 1. So one
            // in three messages is shown. A value that is not an integer string makes
            // Integer.parseInt throw NumberFormatException.
            if (val >= Integer.parseInt(sharedPrefs.getString("sync_frequency", "1"))) { // check if current notification count >= sync_frequency
                // User receives notifications based on frequency of occurence (i.e. receive each nth notification)
                // If frequency is 1, then every notification is sent.
                // If frequency is 2, then every second notification is sent. etc.

                // If the frequency is reached, then send notification with notification sound/vibration settings
                today = new Date();             // Get current date and time
                cTime = timeFormatter.format(today);

                // Assign notification title if it is not empty. Otherwise, use default text.
                title = (m.get("title") != null) ? m.get("title") : "New Question";

                // Set eventid if not empty, otherwise assign const "unknown".
                eventid = (m.get("eventid") != null ) ? m.get("eventid") : "unknown";

                // Assign notification message if it is not empty. Otherwise,
                // use default text.
                message = (m.get("message") != null ) ? m.get("message") : "Message";

                String qid = (m.get("qid") != null) ? m.get("qid") : "";
                String goTo = (m.get("goto") != null) ? m.get("goto") : "";

                // With vibrate on, the pattern is: wait 1000 ms, vibrate 1000, wait 1000. The
                // pattern {0} gives no vibration.
                if (sharedPrefs.getBoolean("notifications_new_message_vibrate", false)) {
                    pattern = new long[]{1000, 1000, 1000};
                } else {
                    pattern = new long[]{0};
                }

                // Notification sound is the chosen ringtone, or the default notification sound if none is stored
                sound = sharedPrefs.getBoolean("notifications_new_message_sound", true)
                        ? Uri.parse(sharedPrefs.getString("notifications_new_message_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()))
                        : Uri.parse(""); // If sound notifications are turned off, sound will be an empty string


                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

                boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
                boolean screenAwake = powerManager.isScreenOn();

                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // Creates a custom notification banner if the phone is locked or the screen is off.
                // Ignores custom notification if there is an active call or the id of the notification isn't valid.
                if (!"unknown".equals(eventid) && (!screenAwake || locked)) {
                    // Stop the service of a previous notification before making a new one
                    if (CustomNotifForOldVersions.isInstanceCreated()) {
                        stopService(new Intent(getApplicationContext(), CustomNotifForOldVersions.class));
                    }
                    // Only creates the service if it is an older API level and if there isn't an active call
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK){
                        Intent customNotifIntent = new Intent(getApplicationContext(), CustomNotifForOldVersions.class);
                        customNotifIntent.putExtra("eventid", eventid);
                        customNotifIntent.putExtra("message", message);
                        customNotifIntent.putExtra("title", title);
                        customNotifIntent.putExtra("qid", qid);
                        customNotifIntent.putExtra("goto", goTo);
                        customNotifIntent.putExtra("time", cTime);
                        startService(customNotifIntent);
                    }
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Every shown message overwrites these, so only the latest qid and goto are kept.
                prefs.edit().putString("qid", qid).putString("goto", goTo).apply();     // store in shared prefs

                // Show notification in notification bar
                mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // Creates Pending Intent (shows notifications when pressed)
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("notification_pressed", true);
                intent.putExtra("qid", qid);
                intent.putExtra("goto", goTo);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The request code is this notification's id, so each notification keeps its own
                // PendingIntent and a tap delivers its own qid and goto. FLAG_IMMUTABLE is
                // required when targeting API 31 and above.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,nextNotificationId,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);


                // Creating Notification and launch main screen
                Notification.Builder mBuilder = new Notification.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notifsmall)
                        .setContentTitle(title)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(message))
                        .setContentText(message)
                        .setSound(sound)
                        .setVibrate(pattern);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(getString(R.string.notif_channel));
                }

                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                mBuilder.setContentIntent(pendingIntent);

                mNotificationManager.notify(nextNotificationId++, mBuilder.build());

                // Reset notifications counter (to count each nth notification up to frequency)
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("count", 1);
                editor.apply();
                val = 0;            // Incrementing this value at the later code should set it back to 1 again
            }
        }

        // Increment notification count
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // This always runs, even when notifications are turned off, so the counter keeps growing
        // while they are disabled. After a shown notification val is 0, so this stores 1, the same
        // value as the reset above.
        editor.putInt("count", val + 1);
        editor.apply();
    }
}
