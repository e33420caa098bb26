package com.alnolia.communicationTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class QRCodesTest extends WithEventServer {

    static Result scanned(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void scannedEventLinkJoinsTheEventOnTheMainScreen() throws Exception {
        QRCodes scanner = Robolectric.buildActivity(QRCodes.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(scanner).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        scanner.handleResult(scanned("https://events.example/app/demo"));
        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", next.getStringExtra("external_confid"));

        Notifications screen = startMainScreen(next);
        idleUntilToast("Successfully connected to demo");
        assertEquals("demo", server.installs.get(SharedData.getUUID()).event);
    }

    @Test
    public void shortOrForeignCodeIsRejected() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        for (String code : new String[]{"https://events.example/app/", "https://www.other.example/app/demo"}) {
            QRCodes scanner = Robolectric.buildActivity(QRCodes.class).setup().get();
            scanner.handleResult(scanned(code));
            assertEquals("Invalid QR Code! Please try again.", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(scanner).getNextStartedActivity());
        }
    }

    @Test
    public void gotoeventLinkIsResolvedThroughTheServersRedirect() throws Exception {
        String base = SharedData.context.getString(R.string.check_url).replace("/api/check", "/app/gotoevent.php?id=");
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
