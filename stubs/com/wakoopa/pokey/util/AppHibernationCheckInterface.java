/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: the result of
 * an AppHibernationCheckTask.
 */
package com.wakoopa.pokey.util;

import android.content.Context;

public interface AppHibernationCheckInterface {
    void appHibernationCheckTaskCompleted(Boolean whitelisted, Context context);
}
