/*
 * Static helpers; sha1 hashes the UTF-8 bytes into 40 lowercase hex characters.
 */
package com.drareria.pay.utils;

import java.security.MessageDigest;

public class PayUtils {
	/** 十六进制的 SHA-1 摘要，失败时返回 null */
	public static String sha1(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] md = digest.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				// The & 0xff stops negative bytes widening; byte -1 gives "ff", not "ffffffff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
