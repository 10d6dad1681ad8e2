/*
 * Collects device identifiers and attributes for statistics: IMEI, SIM serial, IMSI, Android ID,
 * MAC address, screen size and whether the app is a system app, plus random and time-based
 * strings. Most getters first read a value cached in the PrefsUtil preferences and query the
 * system only when the cache is empty, then store what they found for reuse. getUID chains these
 * sources (IMEI, then MAC, then a random number), and getUuid combines IMEI, IMSI, Android ID and
 * MAC into one encoded string. Failures of system services, such as a missing permission, are
 * mostly caught and turned into empty strings.
 */
package com.pelvivia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class TJDeviceInfoUtil {

    /**
     * 获取设备IMEI
     */
    public static String getIMEI(Context context) {
        if (context == null) {
            return "";
        } else {
            SharedPreferences cacheSp = PrefsUtil.getPreferences(context);
            String str;
            // Uses the cached tj_imei value when it is non-empty. Otherwise it asks
            // TelephonyManager.getDeviceId and caches only a non-empty answer. A SecurityException
            // or any other failure is swallowed, leaving an empty result.
            if (cacheSp.contains("tj_imei")) {
                str = cacheSp.getString("tj_imei", "");
            } else {
                str = "";
            }

            if (TextUtils.isEmpty(str)) {
                try {
                    String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        .getDeviceId();
                    if (!TextUtils.isEmpty(deviceId)) {
                        cacheSp.edit().putString("tj_imei", deviceId).commit();
                        str = deviceId;
                    }
                } catch (Exception e) {
                }
            }
            return str;
        }
    }

    /**
     * 获取ICCID
     */
    public static String getICCID(Context context) {
        if (context == null) {
            return "";
        } else {
            SharedPreferences cacheSp = PrefsUtil.getPreferences(context);
            String str;
            if (cacheSp.contains("tj_sim_iccid")) {
                str = cacheSp.getString("tj_sim_iccid", "");
            } else {
                str = "";
            }

            // The SIM serial is re-read on every call while the active network is mobile,
            // refreshing the cache; otherwise it is read only when nothing is cached.
            if (NetworkUtil.getNetworkType(context) == NetworkUtil.TYPE_MOBILE || TextUtils.isEmpty(str)) {
                try {
                    str = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        .getSimSerialNumber();
                    if (!TextUtils.isEmpty(str)) {
                        cacheSp.edit().putString("tj_sim_iccid", str).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // getSimSerialNumber may return null, which becomes an empty string here.
            if (str == null) {
                str = "";
            }
            return str;
        }

    }

    /**
     * Yields '#' followed by ten digits.
     */
    public static String get10RandNumber() {
        return getRandNumber("#", 10);
    }

    /**
     * Takes the last digits of the fractional part of Math.random() as text. For 0.123456789012345
     * and digits 10, the fraction 123456789012345 yields 6789012345. A fraction no longer than
     * digits triggers a fresh draw with an empty prefix, so the prefix is added once, by the
     * outermost call.
     */
    public static String getRandNumber(String prefix, int digits) {
        String str = String.valueOf(Math.random());
        if (str.contains(".")) {
            String[] parts = str.split("\\.");
            if ((parts != null) && (parts.length >= 2)
                && (parts[1] != null) && (parts[1].length() > digits)) {
                str = parts[1].substring(parts[1].length() - digits,
                    parts[1].length());
            } else {
                str = getRandNumber("", digits);
            }
        } else if (str.length() > digits) {
            str = str.substring(str.length() - digits, str.length());
        } else {
            str = getRandNumber("", digits);
        }

        return prefix + str;
    }

    /**
     * 获取MAC地址
     */
    public static String getMac(Context context) {
        SharedPreferences cacheSp = PrefsUtil.getPreferences(context);

        // The MAC is cached under MAC without colons. Wi-Fi is queried only when the cache is
        // empty, and any failure empties the result.
        String str = cacheSp.getString("MAC", "");
        try {
            if (TextUtils.isEmpty(str)) {
                WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    str = wifiInfo.getMacAddress();
                }
                if (str != null) {
                    str = str.replaceAll(":", "");
                    cacheSp.edit().putString("MAC", str).commit();
                } else {
                    str = "";
                }
            }
        } catch (Exception e) {
            str = "";
        }
        // When the value equals this fixed address, it is replaced by the address read from the
        // wlan0 interface. That address may be null, and a null becomes an empty string below.
        if ("020000000000".equals(str)) {
            str = getWlanMac(context);
        }

        if (str == null) {
            str = "";
        }
        return str.trim();
    }

    /**
     * Returns the hardware address of wlan0 as hexadecimal with no separators. It returns null
     * below API 21, when no wlan0 address exists, or on error. Each byte prints as two uppercase
     * digits, so bytes 0x0A and 0xBC give 0ABC; that uppercase form is cached under MAC, while the
     * lowercase form is returned.
     */
    private static String getWlanMac(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return null;
        }
        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) interfaces
                    .nextElement();
                if ("wlan0".equals(networkInterface.getName())) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    // An interface with an empty address is skipped and the search goes on.
                    if ((hardwareAddress == null) || (hardwareAddress.length == 0)) {
                        continue;
                    }
                    StringBuilder builder = new StringBuilder();
                    int i = hardwareAddress.length;
                    for (int j = 0; j < i; j++) {
                        byte b = hardwareAddress[j];
                        builder.append(String.format("%02X", b));
                    }
                    String str = builder.toString();
                    if (!TextUtils.isEmpty(str)) {
                        PrefsUtil.getPreferences(context).edit().putString("MAC", str).commit();
                    }
                    return str.toLowerCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取UID
     */
    public static String getUID(Context context) {
        String uid = "";
        // A null context gives an empty UID.
        if (context != null) {
            SharedPreferences sp = PrefsUtil.getPreferences(context);
            if (sp != null && sp.contains("uid")) {
                uid = sp.getString("uid", "");
            }

            // The fallback order is IMEI, then MAC, then '#' plus 14 random digits. Whichever is
            // found first is cached under uid, so later calls return the same value even if the
            // IMEI becomes readable.
            if (TextUtils.isEmpty(uid)) {
                uid = getIMEI(context);

                if (TextUtils.isEmpty(uid)) {
                    uid = getMac(context);
                    if (TextUtils.isEmpty(uid)) {
                        uid = getRandNumber("#", 14);
                    }
                }

                if (!TextUtils.isEmpty(uid) && sp != null) {
                    sp.edit().putString("uid", uid).commit();
                }
            }
        }
        return uid;
    }

    public static String getUuid(Context context) {
        String uuid = NetworkUtil.getSavedUuid();

        // A saved value longer than six characters is returned without its first five characters,
        // so a 20-character value yields its last 15.
        if (!TextUtils.isEmpty(uuid)) {
            int len = uuid.length();
            if (len > 6) {
                return uuid.substring(5, len);
            }
        }
        // Otherwise, IMEI, IMSI, Android ID and the normalized MAC are concatenated in that order
        // and passed to EncodeUtil.encode. The full encoded value is saved and returned without
        // the prefix trimming applied above.
        String mIMEI = TJDeviceInfoUtil.getIMEI(context);
        String mAndroidId = TJDeviceInfoUtil.getAndroidID(context);
        String mIMSI = TJDeviceInfoUtil.getImsi(context);
        String mMac = TJDeviceInfoUtil.getMac(context);
        mMac = mMac.replaceAll(":", "");
        mMac = mMac.replaceAll("\\.", "");
        // Lowercasing with Locale.US keeps the text independent of the device locale.
        mMac = mMac.toLowerCase(Locale.US);

        uuid = EncodeUtil.encode("REPLACE_WITH_KEY", mIMEI + mIMSI + mAndroidId + mMac);
        if (uuid != null) {
            try {
                NetworkUtil.saveUuid(uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null from encode is not saved and is returned as an empty string.
        if (uuid == null) {
            uuid = "";
        }
        return uuid;
    }


    /**
     * 获取Session ID
     */
    public static String getSessionId() {
        // Two calls within the same millisecond get the same ID.
        String tmpSession = String.valueOf(System.currentTimeMillis());
        tmpSession = TextUtils.isEmpty(tmpSession) ? TJDeviceInfoUtil.get10RandNumber()
            : tmpSession;
        return tmpSession;
    }

    /**
     * 获取Android ID
     */
    public static String getAndroidID(Context context) {
        if (context == null) {
            return "";
        } else {
            String str = "";
            try {
                str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return str;
        }
    }

    /**
     * Returns 1 when the package has FLAG_SYSTEM, 2 when its package info is found without that
     * flag, and 3 when the context is null or the lookup fails.
     */
    public static int isSystemApp(Context context) {
        if (context == null) {
            return 3;
        }
        int result = 3;
        String packageName = context.getPackageName();
        PackageManager pm = null;
        try {
            pm = context.getPackageManager();
            if (pm != null && packageName != null) {
                PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
                result = 2;
                if (pInfo != null && pInfo.applicationInfo != null) {
                    if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        result = 1;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    // **************************************************************************
    //
    // 关于IMSI的方法
    //
    // **************************************************************************

    /**
     * 获取当前的IMSI号码
     */
    public static String getImsi(Context context) {
        try {
            TelephonyManager phonemanager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
            if (phonemanager != null) {
                // Falls back to the SIM operator code when no subscriber ID is available. A null
                // context or a denied query ends in the catch and yields an empty string.
                String imsi = phonemanager.getSubscriberId();
                if (imsi == null || "".equals(imsi)) {
                    imsi = phonemanager.getSimOperator();
                }
                if (imsi == null) {
                    return "";
                }
                return imsi;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get device resolution.
     */
    public static String getDeviceResolution(Context context) {

        if (context == null) {
            return "*";
        }
        String resolution = null;
        SharedPreferences sp = PrefsUtil.getPreferences(context);
        // The size is cached under resolution as width*height in pixels, such as 1080*1920, taken
        // from the first call's display metrics, so later calls return that first reading. A null
        // context returns just '*'.
        if (sp != null && sp.contains("resolution")) {
            resolution = sp.getString("resolution", null);
        }
        if (TextUtils.isEmpty(resolution)) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            resolution = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
            sp.edit().putString("resolution", resolution).commit();
        }
        if (resolution == null) {
            resolution = "*";
        }
        return resolution;
    }
}
