/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: logging
 * through android.util.Log.
 */
package com.wakoopa.pokey.util;

import android.util.Log;

public class Debug {
    private static final String TAG = "Pokey";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
