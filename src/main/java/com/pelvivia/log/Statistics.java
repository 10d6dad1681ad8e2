package com.pelvivia.log;

import android.content.Context;

import com.pelvivia.util.WlbApkInfoUtils;

/**
 * Statistics settings, read from the app's manifest meta-data.
 */
public class Statistics {

    /** Hours of online time before the arrive report goes out (meta-data "arrive_interval", default 1). */
    public static int getAppArriveInterval(Context context) {
        try {
            return Integer.parseInt(getAppTJParam(context, "arrive_interval"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** A statistics parameter such as "app_key" or "project_name" ("" when absent). */
    public static String getAppTJParam(Context context, String key) {
        return WlbApkInfoUtils.getManifestMetaData(context, key, "");
    }
}
