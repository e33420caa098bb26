/*
 * Checks the banner service that draws a question notification straight onto the window manager.
 * The tests cover its texts, a tap opening the question's page, and the dots opening the settings.
 * They also check that a swipe, a ringing call or a restart without an intent make it stop itself.
 * Each test starts the service through a Robolectric ServiceController with the extras the
 * messaging service passes. A second start must leave exactly one view attached, and destroy must
 * detach it and cancel both timers.
 */
package com.alnolia.communicationTools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class CustomNotifForOldVersionsTest {

    /** The banner as the messaging service starts it for a locked screen. */
    static ServiceController<CustomNotifForOldVersions> startBanner() {
        // eventid and qid together form the page a tap opens: demo and 7 give the event page with
        // #q7 appended.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomNotifForOldVersions.class);
        intent.putExtra("title", "New Question");
        intent.putExtra("message", "What next?");
        intent.putExtra("eventid", "demo");
        intent.putExtra("qid", "7");
        intent.putExtra("time", "10:30 PM");
        // startCommand(0, 1) means no flags and start id 1, as on a first delivery.
        return Robolectric.buildService(CustomNotifForOldVersions.class, intent).create().startCommand(0, 1);
    }

    static CustomNotifForOldVersions banner() {
        return startBanner().get();
    }

    /** Touches the banner's edge, outside its title, and lifts the finger at toX. */
    static void touch(CustomNotifForOldVersions banner, float toX) {
        // The down point (2,2) lies on the banner's edge, away from its title. The x of the up
        // point decides tap versus swipe: 2 means no movement, 200 a 198-pixel drag.
        banner.notLay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        banner.notLay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 2, 0));
    }

    @Test
    public void bannerShowsTheMessageAndATapOpensTheQuestion() {
        CustomNotifForOldVersions banner = banner();
        assertEquals("New Question", ((TextView) banner.mView.findViewById(R.id.notifHeader)).getText().toString());
        assertEquals("What next?", ((TextView) banner.mView.findViewById(R.id.notifText)).getText().toString());
        // the event id alternates with a hint
        assertTrue(Set.of("demo", "tap to open questions").contains(banner.event_right.getText().toString()));
        // The time is shown lower-cased and padded with two spaces on each side.
        assertEquals("  10:30 pm  ", banner.time.getText().toString());

        touch(banner, 2);
        // The tap's effect goes through the main looper; idling one simulated second runs it,
        // including anything delayed up to that long, before the started activity is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://www.eventapp.example/app/demo#q7",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(banner).isStoppedBySelf());
    }

    @Test
    public void dotsOpenTheSettings() {
        CustomNotifForOldVersions banner = banner();
        banner.settings.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipeClosesTheBanner() {
        CustomNotifForOldVersions banner = banner();
        touch(banner, 200);
        assertTrue(shadowOf(banner).isStoppedBySelf());
    }

    @Test
    public void ringingCallClosesTheBanner() {
        CustomNotifForOldVersions banner = banner();
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state notifies the registered listeners at once, so the banner has
        // already stopped by the next line.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(shadowOf(banner).isStoppedBySelf());
    }

    @Test
    public void secondStartReplacesTheBannerAndDestroyLeavesNothingBehind() {
        ServiceController<CustomNotifForOldVersions> controller = startBanner();
        // Kept so the test can prove that the first start's timer is cancelled too, not only the
        // one that replaced it.
        Timer first = controller.get().timer;
        // Same controller with start id 2: the service is not recreated, only onStartCommand runs
        // again.
        controller.startCommand(0, 2);
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().mWindowManager);
        // Exactly one attached view shows that the new banner replaced the old one instead of
        // stacking on it.
        assertEquals(List.of(controller.get().mView), windows.getViews());

        Timer second = controller.get().timer;
        controller.destroy();
        assertEquals(List.of(), windows.getViews());
        // A cancelled Timer throws IllegalStateException on schedule, so this proves destroy
        // cancelled both timers.
        for (Timer timer : new Timer[]{first, second}) {
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0));
        }
        // no call listener is left to reach the destroyed banner
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The test passes only if this state change raises nothing from the destroyed service.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    @Test
    public void restartWithoutItsIntentStopsTheBanner() {
        // create() alone runs no start command, so the service never receives the banner extras.
        CustomNotifForOldVersions banner = Robolectric.buildService(CustomNotifForOldVersions.class).create().get();
        // A null intent, as on a system restart, leaves the banner nothing to show, and the test
        // expects it to stop itself.
        banner.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(banner).isStoppedBySelf());
    }
}
