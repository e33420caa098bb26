/*
 * Tests the QR scanner screen. A scanned event link hands its event id to the main screen, which
 * joins it, while short or foreign links are refused with a toast. The camera must be released on
 * pause and reacquired on resume. A gotoevent link is resolved by following the server's redirect.
 * Camera ownership is read by reflection from the scanner view, the first child of the content
 * view.
 */
package com.alnolia.communicationTools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;

public class QRCodesTest extends WithEventServer {

    static Result scanned(String text) {
        // Only the text and format matter; the raw bytes and result points are left null.
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void scannedEventLinkJoinsTheEventOnTheMainScreen() throws Exception {
        QRCodes scanner = Robolectric.buildActivity(QRCodes.class).setup().get();
        // Setup without granted permissions leaves a camera permission request behind.
        assertTrue(Arrays.asList(shadowOf(scanner).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        // The last path segment of an accepted link, demo here, becomes the event id.
        scanner.handleResult(scanned("https://events.example/app/demo"));
        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", next.getStringExtra("external_confid"));

        // The scanner's intent is fed straight to the main screen, as Android would deliver it.
        Notifications screen = startMainScreen(next);
        idleUntilToast("Successfully connected to demo");
        assertEquals("demo", server.installs.get(SharedData.getUUID()).event);
    }

    /** Whether the scanner on this screen holds the camera. */
    static boolean holdsCamera(QRCodes scanner) {
        try {
            // mCameraWrapper is the scanner library's private camera handle; non-null means the
            // camera is open.
            Field camera = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
            camera.setAccessible(true);
            return camera.get(((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)) != null;
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test loudly instead of reading as no camera.
            throw new AssertionError(e);
        }
    }

    @Test
    public void scannerLetsGoOfTheCameraInTheBackgroundAndTakesItBackOnReturn() throws Exception {
        ActivityController<QRCodes> controller = Robolectric.buildActivity(QRCodes.class).setup();
        // Moves the clock past the scanner's delayed camera start; idleUntil then waits for the
        // camera to open in the background.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> holdsCamera(controller.get()));
        controller.pause();
        assertFalse(holdsCamera(controller.get()));
        controller.resume();
        idleUntil(() -> holdsCamera(controller.get()));

        // left within the first second, before the camera's delayed start
        ActivityController<QRCodes> left = Robolectric.buildActivity(QRCodes.class).setup().pause();
        // Two simulated seconds pass any delayed start, the sleep gives a background open time to
        // run, and the final idle delivers its result, yet the camera must still be closed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertFalse(holdsCamera(left.get()));
    }

    @Test
    public void shortOrForeignCodeIsRejected() {
        // With every permission granted, the screen goes straight to scanning without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The first link ends where the id should be; the second has a host the scanner does not
        // accept.
        for (String code : new String[]{"https://events.example/app/", "https://www.other.example/app/demo"}) {
            QRCodes scanner = Robolectric.buildActivity(QRCodes.class).setup().get();
            scanner.handleResult(scanned(code));
            assertEquals("Invalid QR Code! Please try again.", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(scanner).getNextStartedActivity());
        }
    }

    @Test
    public void gotoeventLinkIsResolvedThroughTheServersRedirect() throws Exception {
        // Built from the check URL so the link points at the test server: swapping the api path
        // for the redirect page with an id parameter.
        String base = SharedData.context.getString(R.string.check_url).replace("/api/check", "/app/gotoevent.php?id=");
        // Slot 0 receives the resolved id, slot 1 the error; array slots let the anonymous
        // callback write results the lambdas below read.
        String[] answer = new String[2];
        ServerCallback callback = new ServerCallback() {
            @Override
            public void onSuccess(String finalConfid) {
                answer[0] = finalConfid;
            }

            @Override
            public void onError(String err) {
                answer[1] = err;
            }
        };
        ServerCom.getEventIdFromQr(base + "demo", callback);
        idleUntil(() -> answer[0] != null);
        assertEquals("demo", answer[0]);

        ServerCom.getEventIdFromQr(base + "unknown", callback);
        idleUntil(() -> answer[1] != null);
        assertEquals("An error occured!", answer[1]);
    }
}
