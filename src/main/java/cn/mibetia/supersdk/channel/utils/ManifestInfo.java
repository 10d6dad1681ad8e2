package cn.mibetia.supersdk.channel.utils;

import android.content.Context;

import com.pelvivia.util.WlbApkInfoUtils;

/**
 * Reads the app's manifest meta-data.
 */
public class ManifestInfo {

    /** The meta-data value as text ("" when absent). */
    public static String getMetaValue(Context context, String key) {
        return WlbApkInfoUtils.getManifestMetaData(context, key, "");
    }
}
