/*
 * Talks to the app's server through Volley and obtains the push token from Firebase Messaging.
 * Most methods read ids and tokens from SharedData, return early when a required one is empty,
 * post them as form fields to a URL taken from string resources, and test the "status" field of
 * the JSON reply, where "OK" means success. Replies feed back into SharedData: a refused
 * association clears the auth token, event registration and logout rewrite the stored event id,
 * and acquireRegid stores the push token that registerForPush and associateRegid need. Each call
 * builds its own request queue, and callbacks run later, after the method has returned.
 */
package com.alnolia.communicationTools;

import android.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCom {
    /**
     * Links the push token to the auth token and event id on the server. A reply whose status is
     * not OK clears the stored auth token, after which this method and associateInstance return
     * early until a new token is stored; unreadable replies and network errors are only logged.
     */
    public static void associateRegid() {
        final String regid = SharedData.getRegid();
        final String authToken = SharedData.getAuthToken();
        final String confid = SharedData.getConfid();
        if (regid.isEmpty() || authToken.isEmpty() || confid.isEmpty()) return;
        StringRequest postRequest = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.associate_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                       try {
                           System.out.println("associate Response: "+response);
                             JSONObject status = new JSONObject(response);

                            String stat = status.getString("status");
                           System.out.println("associate Response: "+response+"Status: "+stat);
                             if (stat.equals("OK")){

                             }
                             else{
                                 SharedData.setAuthToken("");

                             }
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }

        ) {

            // Volley calls this while building the request body, so the values are the finals
            // captured when the method was called, not whatever SharedData holds at send time.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("regid", regid);
                params.put("authToken", authToken);
                params.put("confid", confid);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(SharedData.context);
        requestQueue.add(postRequest);
    }

    /**
     * Same flow as associateRegid, but the install is identified by uuid and app id instead of the
     * push token; appID is sent without being part of the early-return check.
     */
    public static void associateInstance() {
        final String uuid = SharedData.getUUID();
        final String authToken = SharedData.getAuthToken();
        final String confid = SharedData.getConfid();
        final String appID = SharedData.getAppID();
        System.out.println("-- Associate Instance params: "+uuid+confid);
        if (uuid.isEmpty() || authToken.isEmpty() || confid.isEmpty()) return;
        StringRequest postRequest = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.associate_instance_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject status = new JSONObject(response);

                            String stat = status.getString("status");
                            System.out.println("associate Instance Response: "+response+"Status: "+stat);
                            if (stat.equals("OK")){

                            }
                            else{
                                SharedData.setAuthToken("");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("authToken", authToken);
                params.put("confid", confid);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(SharedData.context);
        requestQueue.add(postRequest);
    }

    /**
     * Registers this install with the server (uuid, app id, device type, version code). onSuccess
     * receives the raw response body. onError receives an empty string for a non-OK status, a
     * network failure or an unparsable body.
     */
    public static void registerAppInstance(final ServerCallback callback) {
        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();
        final String deviceType = SharedData.getDeviceType();
        // Version code from the installed package, sent as a decimal string.
        final String appVersion = String.valueOf(SharedData.getAppVersion());
        System.out.println(uuid+" -- "+appID+" -- "+deviceType+" -- "+appVersion+" -- ");
        if (uuid.isEmpty()) return;
        StringRequest postRequest = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.register_instance_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            System.out.println("registerAppInstance Response: "+response);
                            JSONObject status = new JSONObject(response);

                            String stat = status.getString("status");
                            System.out.println("registerAppInstance Response: "+response+"Status: "+stat);
                            if (stat.equals("OK")){
                                callback.onSuccess(response);
                            }
                            else{
                                callback.onError("");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError("");
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onError("");
                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("device", deviceType);
                params.put("version", appVersion);


                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(SharedData.context);
        requestQueue.add(postRequest);
    }

    /**
     * Sends uuid, push token, app id and device type, returning early until acquireRegid has
     * stored a token. The reply is only logged, whatever its status.
     */
    public static void registerForPush() {
        final String uuid = SharedData.getUUID();
        final String regid = SharedData.getRegid();
        final String appID = SharedData.getAppID();
        final String deviceType = SharedData.getDeviceType();
        if (uuid.isEmpty() || regid.isEmpty()) return;
        StringRequest postRequest = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.register_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            System.out.println("check registerForPush Response: "+response);
                            JSONObject status = new JSONObject(response);
                            String stat = status.getString("status");
                            System.out.println(stat);
                            if (stat.equals("OK")){
                            }
                            else{
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("uuid", uuid);
                params.put("regid", regid);
                params.put("appID", appID);
                params.put("device", deviceType);

                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(SharedData.context);
        requestQueue.add(postRequest);
    }

    /**
     * Joins the given event. An empty confid fails at once with the invalid-id message, a non-OK
     * status gives the same message, and a network error or an unreadable reply gives the
     * connection-failure message.
     */
    public static void registerForEvent(final String confid, final String roleId, final ServerCallback callback) {
        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();
        if (uuid.isEmpty() || confid.isEmpty()) {
            callback.onError("Invalid Event ID. Please make sure you have entered the correct Event ID.");
            return;
        }
        System.out.println("-- roleId: "+roleId);
        final String failed = "Failed to connect to the event. Please make sure you are connected to the internet";
        StringRequest postRequest = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.register_event_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            System.out.println("check registerForEvent Response: "+response);
                            JSONObject status = new JSONObject(response);
                            String stat = status.getString("status");
                            System.out.println(stat);
                            if (stat.equals("OK")){
                                String link = status.getString("url");

                                // From here on, the stored event id is the reply's "url" value,
                                // not the id passed in. A missing "url" throws JSONException, which
                                // calls onError.
                                SharedData.setConfid(link);

                                callback.onSuccess(response);
                            }
                            else{

                                callback.onError("Invalid Event ID. Please make sure you have entered the correct Event ID.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(failed);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("---Register for event failed");
                        error.printStackTrace();
                        callback.onError(failed);
                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("confid", confid);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(SharedData.context);
        requestQueue.add(postRequest);
    }


    /**
     * Resolves an event link that carries no id by reading where the server redirects it. The GET
     * is sent with redirects turned off, and Volley reports any status outside 2xx as an error, so
     * a redirect ends in the error listener with its headers, and success is decided there from
     * the Location header.
     */
    public static void getEventIdFromQr(String url, final ServerCallback callback){

        System.out.println("--- request url: "+url);
        String requestUrl = url.replace("www.","");
        StringRequest getRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A 2xx status means the server answered without redirecting, so there is
                        // no id to read.
                        callback.onError("An error occured!");
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The redirect is not followed, so its target arrives here
                        if (error.networkResponse == null || error.networkResponse.headers == null
                                || error.networkResponse.headers.get("location") == null) {
                            callback.onError("An error occured!");
                            return;
                        }

                        System.out.println("---location: "+error.networkResponse.headers.get("location")+"");
                        // Every "/app/" is removed from the Location value, so "/app/42" becomes
                        // "42".
                        callback.onSuccess(error.networkResponse.headers.get("location").replace("/app/",""));

                    }
                }

        ) {

            // The body is not parsed; any 2xx reply turns into this fixed string, which onResponse
            // does not read.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return Response.success("status ok",
                        HttpHeaderParser.parseCacheHeaders(response));
            }

        };
        // Opens each connection with redirect following disabled, so the redirect's Location
        // header stays readable; only this method's queue uses it.
        HurlStack noRedirectHurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(SharedData.context, noRedirectHurlStack);
        requestQueue.add(getRequest);


    }

    /**
     * Tells the server this install leaves its event; no stored value is checked first. On OK the
     * stored event id is cleared before onSuccess runs, so getConfid inside the callback already
     * returns an empty string. Any other outcome gives the disconnect-failure message and leaves
     * the id as it was.
     */
    public static void logoutFromEvent(final ServerCallback callback){
        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();
        final String failed = "Failed to disconnect from the event. Please make sure you are connected to the internet";
        StringRequest postRequest = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.logout_instance_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            System.out.println("check logoutInstance Response: "+response);
                            JSONObject status = new JSONObject(response);
                            String stat = status.getString("status");
                            System.out.println(stat);
                            if (stat.equals("OK")){

                                SharedData.setConfid("");

                                callback.onSuccess(response);
                            }
                            else{

                                callback.onError(failed);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(failed);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onError(failed);
                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(SharedData.context);
        requestQueue.add(postRequest);
    }

    /**
     * Fetches the Firebase Messaging token asynchronously. A non-empty token is stored twice,
     * under "registration_id" directly and under "regid" through SharedData, then passed to
     * onSuccess; a null or empty token gives onError. When the task itself fails, only a line is
     * printed and neither callback method runs.
     */
    public static void acquireRegid(final ServerCallback callback) {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {

                        if (!task.isSuccessful()) {
                            System.out.println("-- Acquire Regid Failed");
                            return;
                        }

                        String token = task.getResult();
                        if (token != null && !token.isEmpty()) {
                            PreferenceManager.getDefaultSharedPreferences(SharedData.context)
                                    .edit()
                                    .putString("registration_id", token)
                                    .apply();
                            SharedData.setRegid(token);

                            callback.onSuccess(token);
                        } else {
                            callback.onError("Notification Error: Failed to acquire a valid regid.");
                        }

                    }
                });

    }


    public interface myCallback{
        void onSuccess();
        void onError(String msg);
    }

    /**
     * Returns the "lastConfid" field of a JSON reply; an unparsable body or a missing field both
     * give an empty string, which callers cannot tell apart from an empty value.
     */
    public static String extractLastConfid(String response){
        String ans="";
        try{
            JSONObject status = new JSONObject(response);
            ans=status.getString("lastConfid");
            return ans;
        }catch(JSONException e){
            return "";
        }


    }


}
