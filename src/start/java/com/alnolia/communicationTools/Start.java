/*
 * Runs the app's main screen once under Robolectric, against the server named by the
 * register_instance_url string. An EventServer is started on that port only when a socket probe
 * fails. The main looper is pumped until the push id appears plus a one-second settle, or for at
 * most five seconds. It then prints each control's state, the web view's last URL, any dialog,
 * toast and started activity, and the install and push ids, and draws the window into a PNG. A
 * server this run started is stopped at the end; one that was already listening is left running.
 */
package com.alnolia.communicationTools;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import eventserver.EventServer;

/**
 * The start: launches the app as its host does, Notifications under Robolectric, against the event
 * server named in strings.xml (the stand-in from stubs/ is started here, holding the event "demo",
 * when nothing listens on that port), then prints what the main screen shows and saves a
 * screenshot to target/main-screen.png.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Host and port come from the app's own register URL, so the probe and any server started
        // here sit exactly where the app sends its requests.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.register_instance_url));
        EventServer server = null;
        // A successful connect means something already answers on that port; try-with-resources
        // closes the probe at once and server stays null, so nothing is stopped at the end.
        try (Socket probe = new Socket(url.getHost(), url.getPort())) {
            System.out.println("Event server already listening on port " + url.getPort());
        } catch (IOException nothingListens) {
            // Reached only when the connect throws, for example when the connection is refused.
            server = new EventServer(url.getPort(), "demo");
            System.out.println("Started the stand-in event server on port " + url.getPort() + " with event \"demo\"");
        }

        Notifications screen = Robolectric.buildActivity(Notifications.class).setup().get();
        // The start-up calls answer on the main looper; the push id is stored once the install is
        // registered and the token acquired, then the push and event registrations follow.
        long end = System.currentTimeMillis() + 5000;
        // settle stays at MAX_VALUE until the push id is first seen, then moves to one second
        // later so the registrations queued after it can answer. Example: id seen at 1.2 s ends
        // the loop at 2.2 s; an id never seen ends it at the 5 s cap.
        long settle = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settle)) {
            // Runs whatever the background requests posted to the main looper; without this their
            // answers would never reach the screen.
            shadowOf(getMainLooper()).idle();
            if (settle == Long.MAX_VALUE && !SharedData.getRegid().isEmpty()) {
                settle = System.currentTimeMillis() + 1000;
            }
            // The sleep gives background threads time to finish a request between idles instead of
            // spinning.
            Thread.sleep(20);
        }

        System.out.println("Main screen:");
        System.out.println("  Event ID field: \"" + screen.enterEventID.getText() + "\" (hint \""
                + screen.enterEventID.getHint() + "\", " + (screen.enterEventID.isEnabled() ? "editable" : "locked") + ")");
        show("Connect button", screen.connect);
        show("Disconnect button", screen.disconnect);
        show("\"or\" label", screen.orLabel);
        show("QR button", screen.qrcodeButton);
        show("Settings button", screen.settingsButton);
        show("Settings button 2", screen.settingsButton2);
        System.out.println("  Web view: " + shadowOf(screen.nativeWebView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
        System.out.println("  Toast: " + (ShadowToast.getLatestToast() == null ? "none" : ShadowToast.getTextOfLatestToast()));
        // getNextStartedActivity takes one intent off Robolectric's queue of started activities,
        // so only that one is reported.
        Intent next = shadowOf(screen).getNextStartedActivity();
        System.out.println("  Started next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        System.out.println("  Install " + SharedData.getUUID() + ", push id " + SharedData.getRegid());

        // The decor view has its layout size from setup(); createBitmap throws on a zero width or
        // height.
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative path, so the file is written under target/ of the working directory the build
        // runs in, which must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Prints one control: its text in quotes when it is a TextView (buttons included), then its
     * visibility, with any value other than VISIBLE or INVISIBLE reported as gone.
     */
    private static void show(String name, View view) {
        String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\" " : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        System.out.println("  " + name + ": " + text + visibility);
    }
}
