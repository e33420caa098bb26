/*
 * Checks the bridge between the main screen's bundled page and native code. Every js-call command
 * in index.html must be one the web view client handles. Each command must then lead to its
 * activity, server request or JavaScript reply. The page is read from assets and scanned with a
 * regex, so adding a command to the page without adding it to the expected set fails the test.
 */
package com.alnolia.communicationTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeWebViewClientTest extends WithEventServer {

    @Test
    public void eachCommandOfTheMainPageReachesItsAction() throws Exception {
        Notifications screen = startMainScreen(null);
        String page;
        try (InputStream in = screen.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // TreeSet drops repeats, so a command used by several buttons counts once.
        Set<String> commands = new TreeSet<>();
        // \w+ stops at the first colon, so a call like registerForEvent:demo contributes only
        // registerForEvent.
        Matcher call = Pattern.compile("js-call:(\\w+)").matcher(page);
        while (call.find()) {
            commands.add(call.group(1));
        }
        assertEquals(Set.of("disconnectFromEvent", "enterEvent", "goToQR", "goToSettings", "readyToInit", "registerForEvent"), commands);
        assertTrue(page.contains("window.confid = function") && page.contains("window.isConnected = function"));

        WebViewClient client = shadowOf(screen.nativeWebView).getWebViewClient();
        // the page gets each of the install's values as a string of its own, the version as a number
        client.onPageStarted(screen.nativeWebView, "file:///android_asset/index.html", null);
        assertEquals("javascript: window.conf_uuid = \"" + SharedData.getUUID() + "\";window.conf_appID = \"alnolia\""
                + ";window.conf_deviceType = \"android\";window.conf_appVersion = 66;window.conf_regid = \"" + SharedData.getRegid()
                + "\";/*window.conferienceInit();*/", shadowOf(screen.nativeWebView).getLastEvaluatedJavascript());
        // readyToInit is consumed, so the method returns true, but it starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(screen.nativeWebView, "js-call:readyToInit"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        client.shouldOverrideUrlLoading(screen.nativeWebView, "js-call:goToSettings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        client.shouldOverrideUrlLoading(screen.nativeWebView, "js-call:goToQR");
        assertEquals(QRCodes.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        client.shouldOverrideUrlLoading(screen.nativeWebView, "js-call:enterEvent");
        assertEquals(WebActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The event id follows a second colon. The join answers through the main looper, after
        // which the page gets the event id and the connected flag in one script.
        client.shouldOverrideUrlLoading(screen.nativeWebView, "js-call:registerForEvent:demo");
        idleUntilToast("Successfully connected to demo");
        assertEquals("window.confid(\"demo\");window.isConnected(true);", shadowOf(screen.nativeWebView).getLastEvaluatedJavascript());
        client.shouldOverrideUrlLoading(screen.nativeWebView, "js-call:disconnectFromEvent:demo");
        idleUntilToast("Successfully disconnected from demo");
    }
}
