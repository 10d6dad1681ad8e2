/*
 * An API-24-or-later flag and a whole-kilobyte conversion.
 */
package com.pelvivia.util;

import android.os.Build;

public class WlbUtilities {

    public static final boolean ATLEAST_API_24 = Build.VERSION.SDK_INT >= 24;

    public static long bytesToKbs(long bytes) {
        // Integer division truncates: 1500 bytes gives 1.
        return bytes / 1024;
    }
}
