/*
 * Extracts the numeric status from an Alipay result string. getResult stores the raw text in
 * mResult, and parseResult drops all braces and cuts out the value between "resultStatus=" and
 * ";memo". For example, "resultStatus={9000};memo={}" yields "9000".
 */
package com.drareria.pay.alipay;

import com.drareria.pay.listener.PayResult;

import org.json.JSONObject;

public class AlipayResult implements PayResult {
	private String mResult;

	String resultStatus = null;
	String memo = null;
	String result = null;
	boolean isSignOk = false;

	@Override
	public String getResult(String result) {
		mResult=result;
		return parseResult();
	}

	@SuppressWarnings("unused")
	private String parseResult() {
		String resultStatusTemp = "";
		// getContent catches its own errors, so this catch only sees a null mResult, which makes
		// the method return "".
		try {
			resultStatusTemp = getContent(mResult.replace("{", "")
					.replace("}", ""), "resultStatus=", ";memo");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStatusTemp;
	}

	public JSONObject string2JSON(String src, String split) {
		JSONObject json = new JSONObject();

		try {
			// split takes a regular expression, so separators such as "|" or "." need escaping.
			String[] arr = src.split(split);
			for (int i = 0; i < arr.length; i++) {
				String[] arrKey = arr[i].split("=");
				// The value is everything after the first "=", so "b=x=y" gives key "b" and value
				// "x=y". A piece with no "=" throws, which ends the loop and returns the keys
				// parsed so far.
				json.put(arrKey[0], arr[i].substring(arrKey[0].length() + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	private String getContent(String src, String pre, String end) {
		int start = src.indexOf(pre);
		start += pre.length();
		try {
			if (end == null) {
				src = src.substring(start);
			} else {
				int end_ = src.indexOf(end);
				src = src.substring(start, end_);

			}
		} catch (Exception e) {
			// On failure the braces-stripped input is returned unchanged.
			e.printStackTrace();
		}
		return src;
	}

}
