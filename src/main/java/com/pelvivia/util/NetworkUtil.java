package com.pelvivia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Network state, and the device uuid kept on shared storage (so every app of the device reads the same).
 */
public class NetworkUtil {
    private static final int TYPE_NONE = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_OTHER = 2;
    /** On the SIM's mobile network. */
    public static final int TYPE_MOBILE = 3;

    /** The saved form carries this 5-character prefix before the uuid. */
    private static final String UUID_PREFIX = "uuid:";

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** A network is switched on and available. */
    public static boolean isNetworkOpen(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isAvailable();
    }

    /** The network is connected and can pass data. */
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? TYPE_MOBILE : TYPE_OTHER;
    }

    private static File uuidFile() {
        return new File(Environment.getExternalStorageDirectory(), ".pelvivia/uuid");
    }

    /** The saved form (prefix + uuid), or "" when none is saved. */
    public static String getSavedUuid() {
        File file = uuidFile();
        if (!file.isFile()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[(int) file.length()];
            int n = in.read(buf);
            in.close();
            return n <= 0 ? "" : new String(buf, 0, n, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void saveUuid(String uuid) throws IOException {
        File file = uuidFile();
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write((UUID_PREFIX + uuid).getBytes("UTF-8"));
        out.close();
    }
}
