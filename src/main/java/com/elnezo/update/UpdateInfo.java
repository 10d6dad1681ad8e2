/*
 * Holds one update description read from the server's "info" object; it is Serializable so it can
 * travel between activities as an Intent extra.
 */
package com.elnezo.update;

import java.io.Serializable;

import org.json.JSONObject;

public class UpdateInfo implements Serializable {
	private static final long serialVersionUID = 1644288915728536709L;
	public String version;
	public int versionCode;
	public String packageName;
	public String url;
	public String fileLength;
	public String certMd5;
	public String fileMd5;
	public String filename;
	

	/**
	 * opt getters return defaults instead of throwing on missing keys, so a missing versionCode
	 * reads as 0.
	 */
	public void parseObject(JSONObject jsonObject) {
		version=jsonObject.optString("version");
		versionCode=jsonObject.optInt("versionCode");
		packageName=jsonObject.optString("packageName");
		url=jsonObject.optString("url");
		fileLength=jsonObject.optString("fileLength");
		certMd5=jsonObject.optString("certMd5");
		fileMd5=jsonObject.optString("fileMd5");
		filename=jsonObject.optString("filename");
		
	}
}
