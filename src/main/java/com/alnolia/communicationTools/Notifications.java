package com.alnolia.communicationTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends Activity {

    public WebView nativeWebView = null;
    FrameLayout nativeContainer;

    DateFormat dateTime = new SimpleDateFormat( "dd/MM/yyyy hh:mm:ss aa" );
    AtomicInteger msgId = new AtomicInteger();
    Context context;
    TextView orLabel;

    String SENDER_ID = "YOUR_SENDER_ID";
    String regid;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    ImageButton settingsButton;
    ImageButton settingsButton2;
    ImageButton qrcodeButton;
    TextView connect;
    TextView disconnect;
    TextView enterEventID;

    /**
     * Also set as the "No" listener; that button falls through the switch and does nothing.
     */
    DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    sendDisconnect(enterEventID.getText().toString());
                    break;
            }
        }
    };

    /**
     * On "Yes" it starts the disconnect and closes the activity without waiting for the server
     * reply. Other buttons fall through the switch.
     */
    DialogInterface.OnClickListener dialogYesNoListenerExit = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    sendDisconnect(enterEventID.getText().toString());
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedData.context = getApplicationContext();

        // Creates channels for notifications.
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // For API 26+, create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The channel ID comes from R.string.notif_channel, and NotificationsMessagingService
            // posts to the same resource on API 26+. Calling createNotificationChannel again with
            // an existing ID does not reset the user's importance, sound or vibration settings.
            NotificationChannel mChannel = new NotificationChannel(
                    getString(R.string.notif_channel),
                    getString(R.string.notif_channel_desc),
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Times are in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000. On API 26+
            // the channel's settings, not the builder's, control vibration and sound.
            mChannel.setVibrationPattern(new long[]{ 0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        setContentView(R.layout.activity_notifications);

        // Check if device is a tablet or a phone
        if (isTablet(this.getApplicationContext())){
            // Lock screen orientation to landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            // Lock screen orientation to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Change the colour of the status bar to match app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor("#333f4f"));
        }

        // Notifications preferences for customizing notifications
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each line writes back the stored value, or the default when there is none. Existing user
        // choices survive, and the first launch fills in every key. NotificationsMessagingService
        // falls back to different defaults for some keys (vibrate false, sound true), so these
        // writes decide what it reads once this screen has run. sync_frequency must stay numeric
        // text because the service parses it as an int.
        sharedPrefs.edit().putString("sync_frequency", sharedPrefs.getString("sync_frequency", "1")).apply();
        sharedPrefs.edit().putBoolean("notifications_new_message", sharedPrefs.getBoolean("notifications_new_message", true)).apply();
        sharedPrefs.edit().putBoolean("netnotif", sharedPrefs.getBoolean("netnotif", true)).apply();
        sharedPrefs.edit().putBoolean("agnotif", sharedPrefs.getBoolean("agnotif", false)).apply();
        sharedPrefs.edit().putBoolean("notifications_new_message_sound", sharedPrefs.getBoolean("notifications_new_message_sound", false)).apply();
        sharedPrefs.edit().putBoolean("notifications_new_message_vibrate", sharedPrefs.getBoolean("notifications_new_message_vibrate", true)).apply();
        sharedPrefs.edit().putString("notifications_new_message_ringtone", sharedPrefs.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound")).apply();

        setContentView(R.layout.activity_notifications);

        // Create EventID web view
        nativeContainer = (FrameLayout) findViewById(R.id.native_container);
        // JavaScript must stay enabled, because registration calls window.confid and
        // window.isConnected in the loaded page.
        nativeWebView = new WebView(this);
        nativeWebView.getSettings().setJavaScriptEnabled(true);
        nativeWebView.setWebViewClient(new NativeWebViewClient(this));
        nativeContainer.addView(nativeWebView);
        nativeWebView.loadUrl("file:///android_asset/index.html");

        orLabel = (TextView) findViewById(R.id.orLabel);

        // Set up textboxes
        enterEventID = (TextView) findViewById(R.id.eventid);

        // Assign action to enter event ID
        connect = (TextView) findViewById(R.id.enter);
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendConnect(enterEventID.getText().toString());
            }
        });


        disconnect = (TextView) findViewById(R.id.clear);
        disconnect.setVisibility(View.GONE);

        disconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(Notifications.this)
                        .setMessage("This will end your session. Are you sure you want to end now?")
                        .setPositiveButton("Yes", dialogYesNoListener)
                        .setNegativeButton("No", dialogYesNoListener)
                        .show();
            }
        });

        settingsButton = (ImageButton) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(myIntent);
            }
        });


        settingsButton2 = (ImageButton) findViewById(R.id.settingsButton2);
        settingsButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(myIntent);
            }
        });

        qrcodeButton = (ImageButton) findViewById(R.id.qrcodeButton);
        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), QRCodes.class);
                startActivity(myIntent);
            }
        });


        // Registration and connectivity to event
        context = getApplicationContext();


        Log.d("watch", "Heeello from init");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        regid = prefs.getString(PROPERTY_REG_ID, "");
        Log.d("associate", "Yee regid: " + regid);

        final String confid;

        // A launch from another app passes the event ID in external_confid. The click is simulated
        // on connect, so the listener set above must already be attached. The early return skips
        // the app-instance registration below.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // from external app
            Boolean fromExternal = bundle.getBoolean("from_web");
            confid = bundle.getString("external_confid");
            if (confid != null) {
                Log.d("error", "eeee 1");
                enterEventID.setText(confid);
                connect.performClick();
                System.out.println(bundle + "tt");
                return;
            }
        }


        // If mainScreenJustOpened is true, that means it is the first time that the MainActivity
        // loaded since the WebView or app was opened, or that the last registration failed
        if (SharedData.mainScreenJustOpened){
            SharedData.mainScreenJustOpened = false;
            // Register a new app instance with the server
            ServerCom.registerAppInstance(new ServerCallback() {
                @Override
                public void onSuccess(String response) {
                    // The acquired regid is not used here, and push registration runs whether or
                    // not acquiring it succeeds. The event registration below starts right away
                    // and does not wait for this call.
                    ServerCom.acquireRegid(new ServerCallback() {
                        @Override
                        public void onSuccess(String regid) {
                            // After regid is acquired,
                            // register for push
                            ServerCom.registerForPush();
                        }

                        @Override
                        public void onError(String err) {
                            // If there is an error acquiring the regid,
                            // register for push anyway.
                            ServerCom.registerForPush();
                        }
                    });
                    // Parse raw response from ServerCom.registerAppInstance() and extract last confid
                    final String lastConfid = ServerCom.extractLastConfid(response);
                    // If there is a confid, attempt to register for an event
                    // lastConfid will be "" if there is no confid
                    if (!lastConfid.isEmpty()) {
                        // register for event with the server
                        ServerCom.registerForEvent(lastConfid, "", new ServerCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // Registered for the event; update the web view and the stored event
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // JSONObject.quote turns the ID into a quoted, escaped
                                    // JavaScript string literal (ab"c becomes "ab\"c"), so
                                    // characters in the ID cannot end the string early.
                                    // evaluateJavascript exists only from API 19, so on older
                                    // devices the page is not told about the connection.
                                    nativeWebView.evaluateJavascript("window.confid(" + JSONObject.quote(lastConfid) + ");window.isConnected(true);", null);
                                }
                                storeConfId(getApplicationContext(), lastConfid);
                                disableEventTextField(lastConfid);
                                // WebActivity opens on its own only while
                                // SharedData.appHasJustOpened is true. Otherwise the user stays
                                // here with the field locked and taps Enter.
                                if (SharedData.appHasJustOpened) {
                                    Intent intent = new Intent(getBaseContext(), WebActivity.class);
                                    intent.putExtra("external_confid", lastConfid);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onError(String err) {
                                // If there is an error registering for event,
                                // show alert dialog
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Notifications.this).
                                        setMessage("There was an error connecting to the event: " + lastConfid
                                                + ". Please make sure you are connected to the internet and try again.").
                                        setPositiveButton("Ok", null);
                                alertDialog.show();
                            }
                        });
                    }
                    // lastConfid was "" meaning there was no value
                    else {
                        // Sets the confid input system for user to manually add a confid
                        enableEventTextField();
                    }
                }

                @Override
                public void onError(String err) {
                    System.out.println(err);
                    // registers again the next time this screen opens
                    SharedData.mainScreenJustOpened = true;
                }
            });
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        // onCreate reads extras only once, so an external_confid in a new intent is not acted on
        // until onCreate runs again.
        super.onNewIntent(intent);
        // Must call setIntent so that getIntent will refer to the new intent instead of current one
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        return true;
    }

    // Control what Settings Activity to open according to options clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        if (id == R.id.rateApp) {
            rateApp();
        }

        return super.onOptionsItemSelected(item);
    }

    // Clears the from_web flag if it was set
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One-shot flag: the first resume after it is set clears it and returns early.
        if (preferences.getBoolean("from_web", false)) {
            preferences.edit().putBoolean("from_web", false).apply();
            return;
        }
        System.out.println("entered on resume");
    }

    // Open Google Play Store link
    private void rateApp()
    {
        String MyPackage = this.getPackageName();
        try {
            // The market scheme opens the Play Store app; if nothing handles it, the web page is
            // opened instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ MyPackage));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ MyPackage));
            startActivity(intent);
        }
    }

    /**
     * Gets the current registration id for the application.
     * If registration id does not exist, returns an empty string.
     */
    private String getRegistrationId(Context context) {

        // The FCM token result is not used by this method. The return value comes from the regid
        // field or from the stored preference.
        final SharedPreferences prefs = getGCMPreferences(context);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("REGID", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                    }
                });
        Log.d("error","What the heeeeck");
        Log.d("error","This is the regid: " + regid);
        // A non-empty regid is written to both the class-named file and the default preferences.
        // checkIfConnected reads the first and onCreate reads the second, so both stay in step.
        if (regid != null && !regid.isEmpty())
        {
            prefs.edit().putString(PROPERTY_REG_ID, regid).apply();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPrefs.edit().putString(PROPERTY_REG_ID, regid).apply();

            // Set regid in SharedData so that other classes can access it
            SharedData.setRegid(regid);
            return regid;
        }
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return getSharedPreferences(
                Notifications.class.getSimpleName(),     Context.MODE_PRIVATE);
    }

    /**
     *
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // Stores the confid in shared preferences
    // Used to store and retrieve the last confid used by an individual to ensure they stay on that event
    private void storeConfId(Context context, String confId) {
        // commit writes synchronously, unlike the apply calls elsewhere. An empty string is how
        // this class records "no event".
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("confid", confId);
        editor.commit();
    }


    /**
     * Locks the field to the given ID and rebinds connect so it opens WebActivity for that ID
     * instead of registering again. The listener captures confid, so it is rebuilt on each call.
     * enableEventTextField must toggle the same views in reverse.
     */
    private void disableEventTextField(final String confid) {

        // Show event id and disable it
        enterEventID.setText(confid);
        enterEventID.setGravity(Gravity.CENTER);
        enterEventID.setEnabled(false);

        // When connected, change text field buttons
        connect.setText("Enter");
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), WebActivity.class);
                intent.putExtra("external_confid", confid);
                startActivity(intent);
            }
        });

        // togglable
        disconnect.setVisibility(View.VISIBLE);
        qrcodeButton.setVisibility(View.GONE);
        // INVISIBLE keeps the label's layout space, while GONE removes it. Both settings buttons
        // open SettingsActivity; only their placement differs.
        orLabel.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.GONE);
        settingsButton2.setVisibility(View.VISIBLE);

    }


    /**
     * Back to connect mode. The new listener reads the field when clicked, not when bound.
     */
    private void enableEventTextField() {

        // Empty event id and enable it
        enterEventID.setText("");
        enterEventID.setEnabled(true);
        enterEventID.setGravity(Gravity.CENTER);

        // When disconnected, change text field buttons
        connect.setText("Connect");
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String confid = enterEventID.getText().toString();
                sendConnect(confid);
            }
        });

        // Togglable
        disconnect.setVisibility(View.GONE);
        orLabel.setVisibility(View.VISIBLE);
        qrcodeButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton2.setVisibility(View.INVISIBLE);
    }


    // Check if user is connected to any event
    private void checkIfConnected(final boolean enterEvent) {
        System.out.println("checked");
        System.out.println(regid);
        StringRequest postRequest = new StringRequest(Request.Method.POST,  getString(R.string.check_url),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("watch","geeeeting response: " + response);
                            System.out.println(response);

                            JSONObject jsonObject = new JSONObject(response);
                            // Checks if the information was returned succesfully
                            if (jsonObject.getString("status").equals("OK")) {
                                // Information returned by the server, its either 1 or 0.
                                String perms = jsonObject.getString("data");

                                // Checks if user has an event ID saved
                                if (perms.equals("1")) {
                                    final String confid = jsonObject.getString("event");
                                    storeConfId(getApplicationContext(), confid);
                                    disableEventTextField(confid);
                                    if (enterEvent) {
                                        sendConnect(confid);
                                    }
                                } else if (perms.equals("0")) {
                                    storeConfId(getApplicationContext(), "");
                                    enableEventTextField();
                                }
                            }
                            System.out.println("check Response: " + response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Runs when Volley sends the request, so the regid is read from the class-named
                // preferences at that moment. An empty regid is still sent.
                String regid = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");

                if (regid.isEmpty()) {
                    Log.i("error", "Registration not found.");

                }
                Log.d("watch", "seeending regid: " + regid);
                Map<String, String>  params = new HashMap<String, String>();
                params.put("regid", regid);
                return params;
            }

        };
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        queue.add(postRequest);
    }


    public void sendDisconnect(final String confid) {
        // An empty ID does nothing and shows no message. The ID is used only in the toasts,
        // because logoutFromEvent is not given it.
        if (confid.isEmpty()) {
            return;
        }

        ServerCom.logoutFromEvent(new ServerCallback() {
            @Override
            public void onSuccess(String data) {
                // The screen and the stored ID are reset only on success. On error the field stays
                // locked to the old event.
                enableEventTextField();
                Toast.makeText(Notifications.this.getBaseContext(), "Successfully disconnected from " + confid, Toast.LENGTH_LONG).show();
                storeConfId(getApplicationContext(), "");
            }

            @Override
            public void onError(String err) {
                Toast.makeText(Notifications.this.getBaseContext(), "There was a problem disconnecting from " + confid + ", please make sure you are connected to the internet", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Unlike the startup path in onCreate, success here always opens WebActivity. On error the
     * server's text is shown as it is.
     */
    public void registerForEvent(final String finalConfid) {
        ServerCom.registerForEvent(finalConfid, "", new ServerCallback() {
            @Override
            public void onSuccess(String response) {
                // Registered for the event; update the web view and open the event
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    nativeWebView.evaluateJavascript("window.confid(" + JSONObject.quote(finalConfid) + ");window.isConnected(true);", null);
                }
                storeConfId(getApplicationContext(), finalConfid);
                disableEventTextField(finalConfid);
                Toast.makeText(getBaseContext(), "Successfully connected to " + finalConfid, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getBaseContext(), WebActivity.class);
                intent.putExtra("external_confid", finalConfid);
                startActivity(intent);
            }

            @Override
            public void onError(String err) {
                // If there is an error registering for event,
                // show alert dialog and allow user to enter confid manually
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Notifications.this).
                        setMessage(err).
                        setPositiveButton("Ok", null);
                alertDialog.show();
            }
        });
    }

    /**
     * Surrounding whitespace is trimmed, so "  ab12 " registers "ab12" and input made only of
     * spaces counts as empty.
     */
    public void sendConnect(final String confid) {

        // Throw an error if there is nothing specified
        String finalConfid = confid.trim();
        if (finalConfid.isEmpty()) {
            new AlertDialog.Builder(Notifications.this)
                    .setMessage("Please enter a valid Event ID and try again.")
                    .setPositiveButton("Ok", null)
                    .show();
        }
        // If the user typed something in the event textbox, register for that event
        else if (!(finalConfid.length() == 0)) {
            System.out.println("-------- pleaaaaase confid: " + finalConfid);

            registerForEvent(finalConfid);
            return;
        }

    }


    /**
     * Screen size classes are ordered SMALL < NORMAL < LARGE < XLARGE, so only XLARGE screens
     * count as tablets; LARGE screens get portrait.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

}
