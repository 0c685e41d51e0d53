/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: checks the
 * platform's auto-revoke (hibernation) whitelist and reports on the main thread.
 */
package com.wakoopa.pokey.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class AppHibernationCheckTask {
    private final Context context;
    private final AppHibernationCheckInterface listener;

    public AppHibernationCheckTask(Context context, AppHibernationCheckInterface listener) {
        this.context = context;
        this.listener = listener;
    }

    public void execute() {
        boolean whitelisted = isWhitelisted(context);
        new Handler(Looper.getMainLooper()).post(() -> listener.appHibernationCheckTaskCompleted(whitelisted, context));
    }

    /**
     * Apps are not hibernated below API 30, so they count as whitelisted there.
     */
    public static boolean isWhitelisted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || context.getPackageManager().isAutoRevokeWhitelisted();
    }
}
