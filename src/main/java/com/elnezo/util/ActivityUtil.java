/*
 * Treats an Activity as destroyed when it is null, already destroyed, or finishing, so callers can
 * skip UI work on it.
 */
package com.elnezo.util;

import android.app.Activity;

public class ActivityUtil {

    /**
     * 判断Activity是否Destroy
     * @param activity
     * @return
     */
    public static boolean isDestroyed(Activity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }

}
