/*
 * Unrelated static helpers that share no state except the last-tap time used by isFastDoubleClick.
 * Resource lookups resolve names at run time against the host app's package, so a missing name
 * yields 0 instead of failing at build time. The size helpers convert between byte counts and text
 * in steps of 1024.
 */
package com.elnezo.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;

import com.drareria.pay.utils.EncryptionUtils;
import com.elnezo.http.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /** The SDK names its resources; they are looked up in the app's own package. */
    private static int getRes(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getRes(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getRes(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return getRes(context, name, "drawable");
    }

    /** Resource id of the string, not its text. */
    public static int getString(Context context, String name) {
        return getRes(context, name, "string");
    }

    public static int getStyle(Context context, String name) {
        return getRes(context, name, "style");
    }

    /** Resource id of the colour, not its value. */
    public static int getColor(Context context, String name) {
        return getRes(context, name, "color");
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetUtils.isNetworkAvailable(context);
    }

    public static void openUrlWithBrowser(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context, such as the application, start the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which becomes 5
        // instead of 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Lower-case hex MD5 of the file, "" when it cannot be read. */
    public static String getLocalFileMd5(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream; it returns 0 only for an empty buffer, which never
            // happens here.
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask gives 0 to 255, so each byte prints as exactly two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the package installer on the apk. From Android 7 the file goes through the FileProvider
     * "<package>.fileprovider" (authority: the callers pass null).
     */
    public static void installApk(Context context, File apk, String authority) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority must match a provider declared in the manifest, and the file must lie
            // in a path it serves, or getUriForFile throws.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            // Lets the installer read the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static boolean isSDCardExist() {
        // True only when mounted read-write; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableInternalMemorySize() {
        return availableBytes(Environment.getDataDirectory());
    }

    public static long getAvailableExternalMemorySize() {
        return availableBytes(Environment.getExternalStorageDirectory());
    }

    private static long availableBytes(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // The long cast comes before multiplying: 1,000,000 blocks of 4096 bytes is 4.096e9,
        // beyond int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /** Bytes of a size written like "23.5MB", "800K" or "1024"; 0 when it cannot be read. */
    public static long parseFileLength(String length) {
        // Upper-casing lets "mb" match. Spaces at either end are allowed, and a null length
        // becomes "", which fails to match.
        Matcher m = Pattern.compile("\\s*([0-9.]+)\\s*([KMG]?)B?\\s*").matcher(length == null ? "" : length.toUpperCase(Locale.US));
        if (!m.matches()) {
            return 0;
        }
        try {
            double value = Double.parseDouble(m.group(1));
            // The index is the power of 1024, so "23.5MB" gives 23.5 × 1024² = 24,641,536.
            int unit = "BKMG".indexOf(m.group(2).isEmpty() ? "B" : m.group(2));
            return (long) (value * Math.pow(1024, unit));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A size for display, e.g. "23.50MB". */
    public static String formatFileSizeToString(long size) {
        double value = size;
        int unit = 0;
        // 24,641,536 divides twice to 23.5, giving "23.50MB"; anything from 1024 GB up stays in
        // GB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }

    public static void deleteDir(File dir) {
        // listFiles is null for a plain file, which ends the recursion there; children go first
        // because a non-empty directory cannot be deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        dir.delete();
    }

    public static boolean notInstalled(Context context, String packageName) {
        try {
            // Any installed version counts; only NameNotFoundException means absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Static, so a tap on any control in the process counts against every other.
     */
    private static long lastClickTime;

    /** True for a tap less than half a second after the last one. */
    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // Only accepted taps move the mark: with taps 400 ms apart, those at 0 and 800 pass and
        // the one at 400 is rejected.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void copy(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is "text"; only the content matters to a paste.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Same encoding as DataUtils.strCode. */
    public static String strCode(String src) {
        return EncryptionUtils.strCode(src);
    }
}
