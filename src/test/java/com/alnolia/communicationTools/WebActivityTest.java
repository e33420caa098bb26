package com.alnolia.communicationTools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import eventserver.EventServer;

public class WebActivityTest extends WithEventServer {

    static String eventPage() {
        return SharedData.context.getString(R.string.check_url).replace("/api/check", "/app/demo");
    }

    @Test
    public void enterOpensTheJoinedEventsPage() throws Exception {
        Notifications screen = connect("demo");
        idleUntilToast("Successfully connected");
        shadowOf(screen).getNextStartedActivity();

        screen.connect.performClick();
        Intent enter = shadowOf(screen).getNextStartedActivity();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, enter).setup().get();
        assertEquals(eventPage(), shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void notificationWithAQuestionOpensThatQuestion() {
        SharedData.setConfid(eventPage());
        SharedData.context = null;
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        tap.putExtra("notification_pressed", true);
        tap.putExtra("qid", "7");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, tap).setup().get();
        assertEquals(eventPage() + "#q7", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void signInTokenFromTheEventPageIsTiedToThePushIdAndTheInstall() throws Exception {
        Notifications screen = connect("demo");
        idleUntilToast("Successfully connected");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();

        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "js-call:authToken:token-1");
        EventServer.Install install = server.installs.get(SharedData.getUUID());
        idleUntil(() -> install.authToken.equals("token-1") && install.regidAuthToken.equals("token-1"));
        assertEquals("token-1", SharedData.getAuthToken());
    }
}
