package com.alnolia.communicationTools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the joined event's page, the link the server returned on joining. Opened from a
 * notification with a qid, it shows that question.
 */
public class WebActivity extends Activity {

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A tapped notification can start the process here
        SharedData.context = getApplicationContext();

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the event page hands over the sign-in token as "js-call:authToken:<token>"
                if (url.startsWith("js-call:authToken:")) {
                    SharedData.setAuthToken(url.substring("js-call:authToken:".length()));
                    ServerCom.associateRegid();
                    ServerCom.associateInstance();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);

        String url = SharedData.getConfid();
        String qid = getIntent().getStringExtra("qid");
        if (getIntent().getBooleanExtra("notification_pressed", false) && qid != null && !qid.isEmpty()) {
            url += "#q" + qid;
        }
        webView.loadUrl(url);
    }
}
