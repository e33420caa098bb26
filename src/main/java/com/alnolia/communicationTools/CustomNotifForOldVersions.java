/*
 * Shows a full-width banner above other windows, including over the lock screen, for a message
 * passed in the start intent's extras (title, event id, message, question id, time). Each start
 * removes the banner already showing and builds a new one from the notification layout. A swipe on
 * it dismisses it, a tap opens the event's question page in a browser, and the title and settings
 * icon also close it. A timer alternates the event label, and a call-state listener stops the
 * service when a call rings. onDestroy undoes all of this: it unregisters the listener, cancels
 * the timer and removes the view.
 */
package com.alnolia.communicationTools;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomNotifForOldVersions extends Service {

    /**
     * Replaced on every start; the previous listener is unregistered first so only one stays
     * registered.
     */
    CustomPhoneStateListener phoneStateListener;
    TelephonyManager telephonyManager;
    /**
     * Set in onCreate and cleared in onDestroy; the call-state listener reaches the service
     * through it.
     */
    public static CustomNotifForOldVersions instance;
    GestureDetector gestureDetector;
    TextView event_right;
    String eventid;
    /**
     * 0 means the event id is shown and 1 means the hint is shown. The value is flipped before
     * each display, so the first timer run, which has no delay, turns 0 into 1 and shows the hint
     * first.
     */
    int textSwitch = 0;
    ImageView settings;
    View mView;
    String title;
    TextView textTitle;
    String qid;
    String timeString = " ";
    LinearLayout notLay;
    TextView time;
    TextView notifHeader;
    TextView notifText;
    String message;
    WindowManager mWindowManager;
    LinearLayout mainLayout;
    Timer timer;

    /**
     * x1/y1 are taken on ACTION_DOWN and x2/y2 on ACTION_UP; difference is the sum of the
     * horizontal and vertical movement between them.
     */
    float x1,x2;
    float y1, y2, difference;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // With START_STICKY the system may restart the service with a null intent; the fields then
        // keep their previous values or initial defaults.
        if(intent != null){

            // Each missing extra gets a placeholder, so the setText calls below never receive null
            // from the intent.
            if(intent.getStringExtra("title") != null){

                title = intent.getStringExtra("title");
            }else{
                title = "wrong title";
            }

            if(intent.getStringExtra("eventid") != null){

                eventid = intent.getStringExtra("eventid");
            }else{
                eventid = "unknown";
            }

            if(intent.getStringExtra("message") != null){

                message = intent.getStringExtra("message");
            }else{
                message = "wrong message";
            }

            if(intent.getStringExtra("qid") != null){

                qid = intent.getStringExtra("qid");
            }else{
                qid = "qid";
            }

            if(intent.getStringExtra("time") != null){

                timeString = intent.getStringExtra("time");
            }else{
                timeString = " ";
            }
        }




        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // a second start replaces the banner that is showing
        removeNow();
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; its window layout comes from the params passed to addView at
        // the end.
        mView = li.inflate(R.layout.notification, null);



        notLay = (LinearLayout) mView.findViewById(R.id.swipeLayout);



        notLay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent touchevent) {

                System.out.println("touched");

                switch (touchevent.getAction()) {
                    // when user first touches the screen we get x and y coordinate
                    case MotionEvent.ACTION_DOWN:
                        System.out.println("down");
                        x1 = touchevent.getX();
                        y1 = touchevent.getY();
                        // Returning true on ACTION_DOWN claims the gesture, which is what lets
                        // this listener receive the matching ACTION_UP.
                        return true;
                    case MotionEvent.ACTION_UP:
                        System.out.println("up");
                        x2 = touchevent.getX();
                        y2 = touchevent.getY();

                        // Example: down at (100,50) and up at (110,58) gives 10+8=18, which is
                        // over 15, so the banner is dismissed; up at (103,52) gives 5 and counts
                        // as a tap.
                        difference = Math.abs(x2 - x1) + Math.abs(y2 - y1);

                        System.out.println(difference);

                        // a swipe dismisses the notification
                        if (Math.abs(difference) > 15) {
                            stopSelf();
                        }
                        // a tap opens the question in a browser
                        else {

                            // The page address is built from the event id, with the question id as
                            // a fragment.
                            String url = "https://www.eventapp.example/app/"+eventid+"#q"+qid;

                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setDataAndType(uri, "text/html");


                            // Lists every activity that can view this uri as HTML; the loop below
                            // picks one of them to launch explicitly.
                            List<ResolveInfo> openInBrowser = getApplicationContext().getPackageManager()
                                    .queryIntentActivities(intent, 0);
                            try {

                                String className = "";
                                String packageName = "";

                                String chromePackageName = "";
                                String chromeClassName = "";

                                int i = 0;

                                boolean chrome = false;
                                // The first match is kept as the fallback. Any activity whose
                                // class name contains "chrome", ignoring case, overrides it, and
                                // the last such match wins.
                                for (ResolveInfo appInfo : openInBrowser) {
                                    String appClassName = appInfo.activityInfo.name;
                                    String appPackageName = appInfo.activityInfo.packageName;

                                    if (i == 0){
                                        className = appClassName;
                                        packageName = appPackageName;
                                    }

                                    if(appClassName.toLowerCase().contains("chrome")){
                                        chromeClassName = appClassName;
                                        chromePackageName = appPackageName;
                                        chrome = true;
                                    }

                                    i++;

                                }

                                Intent newI = new Intent(Intent.ACTION_VIEW);
                                newI.addCategory(Intent.CATEGORY_BROWSABLE);

                                if(chrome){
                                    newI.setClassName(chromePackageName,chromeClassName);
                                }else{
                                    newI.setClassName(packageName,className);
                                }


                                // NEW_TASK is needed because the activity is started from a
                                // Service context.
                                newI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                newI.setData(uri);

                                // The handler uses the thread running onTouch and fires after 1000
                                // ms. By then stopSelf below has already been called, so a launch
                                // failure can only be logged inside the runnable.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            startActivity(newI);
                                        } catch (ActivityNotFoundException ae) {
                                            System.out.println("no browser activity");
                                        }
                                    }
                                }, 1000);

                            }catch ( ActivityNotFoundException ae){
                                System.out.println("no browser activity");
                            }



                            // On a locked screen the browser cannot come forward, so the user is
                            // told to unlock.
                            if(((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){

                                Toast toast = Toast.makeText(getBaseContext(), "Unlock the screen to access the event", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                            stopSelf();
                        }
                        return true;
                }
                // Other actions, such as MOVE, go to the view's own handling.
                return v.onTouchEvent(touchevent);
            }
        });



        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Unregisters the previous listener before a new one is created, so repeated starts do not
        // stack listeners.
        if (phoneStateListener != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = new CustomPhoneStateListener();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        if(eventid != null){
            // If a call is active when the banner arrives, a stop is requested at once.
            if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
                stopSelf();
            }
        }else{
            stopSelf();
        }

        textTitle = (TextView) mView.findViewById(R.id.title);
        // Tapping the title dismisses the banner.
        textTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // onDestroy removes the view from the window
                stopSelf();
            }
        });

        /*----------------------------------------------------------------------------------------*/

        event_right = (TextView) mView.findViewById(R.id.event_right);

        if(eventid != null){
            // An id of 10 or more characters is cut to its first 9 plus "...". For example,
            // "ABCDEFGHIJKL" becomes "ABCDEFGHI...", which is 12 characters, so the check below
            // left-aligns it; shorter ids stay centered.
            if(eventid.length() < 10) {
                event_right.setText(eventid);
            }else{
                event_right.setText(eventid.substring(0,9)+"...");
            }
        }else{
            stopSelf();
        }

        if(event_right.getText().toString().length() < 11) {
            event_right.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
        }else{
            event_right.setGravity(Gravity.LEFT);
        }

        // alternates between the event id and a hint every 6 seconds, on one timer
        if (timer != null) timer.cancel();
        // The previous timer was cancelled just above, so only one timer alternates the label.
        timer = new Timer("text effect");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // The timer runs on its own thread, so the view changes are posted to the UI
                // thread through mView.
                mView.post(new Runnable(){

                    @Override
                    public void run() {

                        if(textSwitch == 0){
                            textSwitch = 1;
                        }else{
                            textSwitch = 0;
                        }

                        if(textSwitch == 0){
                            // The full id is shown here rather than the truncated form. Marquee
                            // needs single line and the selected state to scroll.
                            event_right.setText(eventid);
                            event_right.setTextColor(Color.BLACK);
                            event_right.setTypeface(null, Typeface.BOLD);
                            event_right.setSelected(true);
                            event_right.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            event_right.setSingleLine(true);
                        }else{
                            event_right.setText("tap to open questions");
                            event_right.setTextColor(Color.parseColor("#0070BB"));
                            event_right.setTypeface(null, Typeface.NORMAL);
                            event_right.setEllipsize(null);
                            event_right.setSingleLine(false);
                        }

                        // The hint is always centered; the id is centered only when it is under 11
                        // characters.
                        if(event_right.getText().toString().length() < 11 || textSwitch != 0)
                            event_right.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                        else
                            event_right.setGravity(Gravity.LEFT);


                    }
                });

            }
        };
        // Runs immediately and then every 6000 ms.
        timer.scheduleAtFixedRate(timerTask,0,6000);

        /*----------------------------------------------------------------------------------------*/

        time = (TextView) mView.findViewById(R.id.time);
        notifHeader = (TextView) mView.findViewById(R.id.notifHeader);
        notifText = (TextView) mView.findViewById(R.id.notifText);

        // Pads the time with two spaces on each side and lowercases the AM/PM marker, e.g. "3:15
        // PM" becomes "  3:15 pm  ".
        time.setText("  "+timeString.replace("PM","pm").replace("AM","am")+"  ");
        notifHeader.setText(title);
        notifText.setText(message);

        settings = (ImageView) mView.findViewById(R.id.dots);
        // Opens settings in a new task, since the context is the service, and then dismisses the
        // banner.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(),SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);


                if(((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){

                    Toast toast = Toast.makeText(getBaseContext(), "Unlock the screen to access settings", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                stopSelf();
            }
        });


        // Full width with content height. TYPE_SYSTEM_ERROR places the window above other apps.
        // The flags show it over the lock screen, wake the screen, keep it on and dismiss the
        // keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.OPAQUE);



        // Add the view to the window.
        mWindowManager.addView(mView, params);


        // Sticky, so the system recreates the service after killing it; the null-intent case is
        // handled at the top.
        return START_STICKY;
    }

    public class CustomPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

                // A ringing call stops the service through the static instance, and onDestroy then
                // removes the banner.
                if(state == TelephonyManager.CALL_STATE_RINGING) {

                    instance.stopSelf();
                }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    //code to check if service is running
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown mirrors onStartCommand: the listener is unregistered, the timer is stopped and
        // the banner is removed from the window.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager = null;
        timer.cancel();
        mWindowManager.removeView(mView);

        instance = null;
        gestureDetector = null;
    }

    /**
     * Removes the current banner if one is showing and clears mView, so a second call does
     * nothing.
     */
    public void removeNow(){
        if(mView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(mView);
            mView = null;
        }
    }

    /**
     * Masks screenLayout to its size bits and returns true for the large and xlarge size
     * categories.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void adjustHeight(String message){

        message.length();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }
}
