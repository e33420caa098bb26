/*
 * Holds the app's stored settings behind static methods. Ids and tokens are strings in the default
 * SharedPreferences, and each getter returns an empty string for an absent key, which ServerCom
 * treats as not set. The static context must be assigned before any method is called, since each
 * preference and package lookup goes through it.
 */
package com.alnolia.communicationTools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.UUID;

public class SharedData {
    /**
     * Also used by ServerCom for string resources and request queues; it must be set before first
     * use.
     */
    public static Context context;
    public static boolean appHasJustOpened = true;
    public static boolean mainScreenJustOpened = true;

    public static String getConfid() {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("confid", "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following getConfid already sees the new value.
     */
    public static void setConfid(String confid) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("confid", confid)
                .apply();
    }

    public static String getRegid() {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("regid", "");
    }

    public static void setRegid(String regid) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("regid", regid)
                .apply();
    }

    /**
     * Created and stored on first request, so later calls return the same id until the preferences
     * are cleared.
     */
    public static String getUUID() {
        String uuid = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("uuid", "");

        if(uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            setUUID(uuid);
        }

        return uuid;
    }

    public static void setUUID(String uuid) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("uuid", uuid)
                .apply();
    }

    public static String getAuthToken() {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("authToken", "");
    }

    public static void setAuthToken(String authToken) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("authToken", authToken)
                .apply();
    }

    public static String getRegisteredRole() {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("registeredRole", "");
    }

    public static void setRegisteredRole(String registeredRole) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("registeredRole", registeredRole)
                .apply();
    }

    /**
     * Version code of the installed package; a missing package is rethrown as an unchecked
     * exception instead of giving a default.
     */
    public static int getAppVersion(){
        int vCode;
        try {
             vCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return  vCode;
    }

    public static String getAppID(){
        return "alnolia";
    }
    public static String getDeviceType(){
        return "android";
    }
}
