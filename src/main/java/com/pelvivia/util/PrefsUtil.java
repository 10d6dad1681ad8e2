package com.pelvivia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The statistics SDK's own preferences (device ids, arrive-report state).
 */
public class PrefsUtil {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("wlb_statistic", Context.MODE_PRIVATE);
    }
}
