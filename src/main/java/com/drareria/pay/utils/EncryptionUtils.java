package com.drareria.pay.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class EncryptionUtils {
	public static final String HASH="wujin-sdk-data";
	public static String strCode(String src){
		return strCode(HASH, src);
	}
	public static String strCode(String HASH,String src){
		String md5=MD5Utils.string2MD5(HASH);
		byte[] temp=src.getBytes();
		int temp1=md5.length();
		int len=temp.length;
		byte[] temp2=new byte[temp.length];
		for (int i = 0; i < len; i++) {
			int x=i%temp1;
			temp2[i]=(byte) (temp[i]^md5.charAt(x));
		}
		try {
			return new String(Base64.encode(temp2, Base64.NO_WRAP), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String strDeCode(String src){
		return strDeCode(HASH, src);
	}
	public static String strDeCode(String HASH,String src){
		String md5=MD5Utils.string2MD5(HASH);
		byte[] temp=Base64.decode(src, Base64.NO_WRAP);
		int temp1=md5.length();
		int len=temp.length;
		byte[] temp2=new byte[temp.length];
		for (int i = 0; i < len; i++) {
			int x=i%temp1;
			temp2[i]=(byte) (temp[i]^md5.charAt(x));
		}
		try {
			return new String(temp2, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
    }
}
