/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served. There is no
 * time server here: the difference is the one stored in POKEYPREFS, 0 until set there.
 */
package com.wakoopa.pokey.sync;

import android.content.Context;

public class TimeServerSync {
    /**
     * Milliseconds to add to the device clock to get the server's time.
     */
    public static long getTimeDifference(Context context) {
        return context.getSharedPreferences("POKEYPREFS", Context.MODE_PRIVATE).getLong("timeDifference", 0);
    }
}
