package com.alnolia.communicationTools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.function.BooleanSupplier;

import eventserver.EventServer;

/** Runs the app under Robolectric against the stand-in event server, which holds event "demo". */
@RunWith(RobolectricTestRunner.class)
public abstract class WithEventServer {

    static EventServer server;

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    @Before
    public void freshProcess() throws Exception {
        if (server == null) {
            server = new EventServer(new URL(RuntimeEnvironment.getApplication().getString(R.string.check_url)).getPort(), "demo");
        }
        SharedData.context = RuntimeEnvironment.getApplication();
        SharedData.mainScreenJustOpened = true;
        SharedData.appHasJustOpened = true;
    }

    /** Lets the main looper run until the server's replies have made done true. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void idleUntilToast(String start) throws InterruptedException {
        idleUntil(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    /** The main screen as the launcher starts it, after its start-up calls have answered. */
    static Notifications startMainScreen(Intent intent) throws InterruptedException {
        Notifications screen = Robolectric.buildActivity(Notifications.class, intent).setup().get();
        if (intent == null) {
            idleUntil(() -> server.installs.containsKey(SharedData.getUUID())
                    && !server.installs.get(SharedData.getUUID()).regid.isEmpty());
        }
        return screen;
    }

    /** Types the ID on the main screen and taps Connect. */
    static Notifications connect(String id) throws InterruptedException {
        Notifications screen = startMainScreen(null);
        screen.enterEventID.setText(id);
        screen.connect.performClick();
        return screen;
    }
}
