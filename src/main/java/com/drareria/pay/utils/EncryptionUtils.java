/*
 * Reversible string encoding. strCode XORs the text's bytes with the characters of the MD5 hex
 * digest of a key, repeating the key, then Base64-encodes the result. strDeCode undoes those steps
 * in reverse order with the same key. The overloads without a key use HASH.
 */
package com.drareria.pay.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class EncryptionUtils {
	public static final String HASH="wujin-sdk-data";
	public static String strCode(String src){
		return strCode(HASH, src);
	}
	public static String strCode(String hash,String src){
		String md5=MD5Utils.string2MD5(hash);
		// Uses the platform default charset, which is UTF-8 on Android and matches the decode
		// side.
		byte[] bytes=src.getBytes();
		int keyLength=md5.length();
		int len=bytes.length;
		byte[] result=new byte[bytes.length];
		for (int i = 0; i < len; i++) {
			// The digest is 32 hex characters, so byte 33 is XORed with key character 1.
			int x=i%keyLength;
			result[i]=(byte) (bytes[i]^md5.charAt(x));
		}
		try {
			return new String(Base64.encode(result, Base64.NO_WRAP), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String strDeCode(String src){
		return strDeCode(HASH, src);
	}
	public static String strDeCode(String hash,String src){
		String md5=MD5Utils.string2MD5(hash);
		// NO_WRAP matches the encoding side, and XOR with the same key restores the original
		// bytes.
		byte[] bytes=Base64.decode(src, Base64.NO_WRAP);
		int keyLength=md5.length();
		int len=bytes.length;
		byte[] result=new byte[bytes.length];
		for (int i = 0; i < len; i++) {
			int x=i%keyLength;
			result[i]=(byte) (bytes[i]^md5.charAt(x));
		}
		try {
			return new String(result, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
    }
}
