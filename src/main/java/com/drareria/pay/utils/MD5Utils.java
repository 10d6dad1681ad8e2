/*
 * Hex MD5 digest helper plus a self-inverse character XOR; main prints a sample through each.
 */
package com.drareria.pay.utils;

import java.security.MessageDigest;

public class MD5Utils {
	/**
	 * MD5加密(输入任意长度字符串，返回十六进制字符串)
	 */
	public static String string2MD5(String s) {
		if (s == null || "".equals(s)) {
			return "";
		}
		try {
			// 每个字符只取低8位
			char[] chars = s.toCharArray();
			// Characters beyond Latin-1 therefore hash differently than their UTF-8 bytes would.
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				bytes[i] = (byte) chars[i];
			}
			// 创建MessageDigest对象
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			byte[] md = digest.digest();
			int j = md.length;
			StringBuffer str = new StringBuffer();
			
			for (int i = 0; i < j; i++) {
				int value = md[i] & 0xff;
				// Pads single-digit bytes so each byte gives two digits; for example, 10 becomes
				// "0a", and the result is always 32 characters.
				if(value<16){
					str.append("0");
				}
				str.append(Integer.toHexString(value));
			}
			return str.toString();
		
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			// Errors yield "", the same as null or empty input.
			return "";
		}
	}

	/**
	 * 异或MD5加密(输入任意长度字符串，返回和原字符长度相同的MD5字符串)
	 */
	public static String convertMD5(String data) {
		char[] chars = data.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// XOR with 't' is its own inverse, so calling convertMD5 twice returns the input, as
			// main shows.
			chars[i] = (char) (chars[i] ^ 't');
		}
		return new String(chars);
	}

	// 测试主函数
	public static void main(String args[]) {
		String s = new String("sampletext");
		System.out.println("" + s);
		System.out.println("" + string2MD5(s));
		System.out.println("" + convertMD5(s));
		System.out.println("" + convertMD5(convertMD5(s)));
	}
}
