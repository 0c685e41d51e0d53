/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served, and for the
 * audio measurement SDK behind it, a device that is not rebuilt. Its state lives in POKEYPREFS; a
 * forced transfer moves the pending files out of <filesDir>/upload/ into <filesDir>/transferred/,
 * as there is no server to send them to.
 */
package com.wakoopa.pokey.mwsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MWSdkHandler {
    public static final String STATE_RUNNING = "running";
    public static final String STATE_STOPPED = "stopped";
    private static final String VERSION = "MWSdkHandler stand-in mwsdk_1.0.0";

    private static Context context;

    /**
     * Called by every Tracker, so the static calls below act on the running app.
     */
    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("POKEYPREFS", Context.MODE_PRIVATE);
    }

    public static String getSDKState() {
        return prefs().getString("mwsdkState", STATE_STOPPED);
    }

    public static void setSDKState(String state) {
        prefs().edit().putString("mwsdkState", state).apply();
    }

    public static String getSDKVersion() {
        return VERSION;
    }

    /**
     * The registered device id in hex, "" before registration.
     */
    public static String getDeviceUniqueId() {
        String deviceId = prefs().getString("deviceId", null);
        return deviceId == null ? "" : Long.toHexString(Long.parseLong(deviceId)).toUpperCase(Locale.ROOT);
    }

    /**
     * The time of the last transfer as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC, null before any.
     */
    public static String getLastDataTransfer() {
        return prefs().getString("lastDataTransfer", null);
    }

    public static String getLastUploaded() {
        return prefs().getString("lastUploaded", "");
    }

    public static void setLastUploaded(String lastUploaded) {
        prefs().edit().putString("lastUploaded", lastUploaded).apply();
    }

    public static void forceDataTransfer() {
        File[] pending = new File(context.getFilesDir(), "upload").listFiles();
        File transferred = new File(context.getFilesDir(), "transferred");
        transferred.mkdirs();
        if (pending != null) {
            for (File file : pending) {
                file.renameTo(new File(transferred, file.getName()));
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        prefs().edit().putString("lastDataTransfer", format.format(new Date())).apply();
    }
}
