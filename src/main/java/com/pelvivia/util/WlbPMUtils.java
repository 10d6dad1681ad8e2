package com.pelvivia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class WlbPMUtils {

    /** Whether the package is installed as a system app (false when it is not found). */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            WlbLogger.t("WlbPMUtils").e(e, "isSystemApp %s", packageName);
            return false;
        }
    }
}
