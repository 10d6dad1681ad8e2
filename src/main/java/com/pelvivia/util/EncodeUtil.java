package com.pelvivia.util;

import java.security.MessageDigest;

/**
 * Keyed digest: lower-case hex MD5 of key + data.
 */
public class EncodeUtil {

    /** null when the digest cannot be made. */
    public static String encode(String key, String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((key + data).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            WlbLogger.t("EncodeUtil").e(e, "encode");
            return null;
        }
    }
}
