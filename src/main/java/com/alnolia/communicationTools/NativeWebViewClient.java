/*
 * Handles the page events of the WebView owned by a Notifications controller. At every page start
 * it writes app and device values from SharedData into the page's window object. It intercepts
 * "js-call:" URLs as commands from the page: these open the settings, QR or web screens, or hand
 * an event id to the controller to connect or disconnect.
 */
package com.alnolia.communicationTools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class NativeWebViewClient extends WebViewClient {

    /**
     * Serves as the context for starting activities and receives the connect and disconnect calls.
     */
    Notifications mainCtrl;

    public NativeWebViewClient(Notifications mainCtrl) {
        this.mainCtrl = mainCtrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Injection is skipped entirely on older versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){  //evaluateJavascript needs Android 4.4 or higher

            // JSONObject.quote turns each string into a JavaScript string literal with quotes and
            // backslashes escaped, e.g. abc"d becomes "abc\"d". The app version is inserted
            // unquoted, as a raw expression.
            String queryString = "javascript: window.conf_uuid = "+
                    JSONObject.quote(SharedData.getUUID())+
                    ";window.conf_appID = "+
                    JSONObject.quote(SharedData.getAppID())+
                    ";window.conf_deviceType = "+
                    JSONObject.quote(SharedData.getDeviceType())+
                    ";window.conf_appVersion = "+
                    SharedData.getAppVersion()+
                    ";window.conf_regid = "+
                    JSONObject.quote(SharedData.getRegid())+
                    ";/*window.conferienceInit();*/";

            view.evaluateJavascript(queryString, null);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        System.out.println("shouldOverrideUrlLoading: "+url);

        // the web page calls native code through "js-call:<command>[:<argument>]" URLs
        if(url.startsWith("js-call:")){

            // Splits on every colon. "js-call:registerForEvent:42" gives
            // ["js-call","registerForEvent","42"]; an argument that contains a colon keeps only
            // the text before it.
            String[] parts = url.split(":");
            String command = parts[1];


            // Recognised but does nothing; the URL is still consumed.
            if(command.equals("readyToInit")){

            }else {
                if(command.equals("goToSettings")){

                    Intent intent = new Intent(mainCtrl.getApplicationContext(), SettingsActivity.class);
                    mainCtrl.startActivity(intent);

                }else {
                    if(command.equals("goToQR")) {

                        Intent intent = new Intent(mainCtrl.getApplicationContext(), QRCodes.class);
                        mainCtrl.startActivity(intent);

                    }else{
                        if (command.equals("registerForEvent")) {

                            // Commands with an argument read it from the third part.
                            String en_ID = parts[2];

                            mainCtrl.sendConnect(en_ID);

                        }else{
                            if (command.equals("disconnectFromEvent")) {

                                String en_ID = parts[2];

                                mainCtrl.sendDisconnect(en_ID);
                            }else {
                                if (command.equals("enterEvent")) {

                                    Intent intent = new Intent(mainCtrl.getBaseContext(), WebActivity.class);
                                    mainCtrl.startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns true for any js-call URL, including unknown commands, so the WebView never
        // navigates to one; all other URLs load normally.
        return url.startsWith("js-call:");
    }

}
