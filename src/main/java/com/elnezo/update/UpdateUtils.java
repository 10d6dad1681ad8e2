/*
 * Asks the server whether a newer game version exists and reacts to the answer. update builds a
 * JSON payload with the installed versionCode and SDK info, encodes it and posts it through
 * checkUpdate, which parses into UpdateCallResult. A usable newer version opens
 * UpdateDialogActivity; otherwise cached packages in both download directories are deleted. The
 * callback reports the result through NeedUpdate, and mContext is a static shared by the callback
 * and showUpdateDialog.
 */
package com.elnezo.update;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;
import com.elnezo.util.Utils;
import com.lidroid.xutils.HttpUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {
	private HttpUtils httpUtils;
	public static String UPDATE_PATH;
	/**
	 * Set by update and read later by the response callback and showUpdateDialog, so update must
	 * run before either.
	 */
	private static Context mContext;
	private static boolean needUpdate;
	
	
	public interface NeedUpdate {
		public void ifUpdate(boolean ifUpdate);
	}
	
	public static boolean update(final Context context, String gameId,
			final int versionCode,NeedUpdate call) {
		mContext= context;
		String data = null;
		try {
			JSONObject reqData = new JSONObject();
			// Sent as text, for example versionCode 12 becomes "12".
			reqData.put("versionCode", versionCode + "");
			JSONObject postData = new JSONObject();
			postData.put("request", reqData);
			postData.put("sdkInfo", DataUtils.getSDKInfo(gameId, context));
			// If building the JSON throws, data stays null and no request is sent.
			data = DataUtils.strCode(postData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(data)) {
			checkUpdate(data, new HttpCallback() {
				@Override
				public void callback(int resultCode, ResponseCluster result) {
					// On a failed response code or a null result, call.ifUpdate is not invoked.
					if (NetUtils.isSuccessResponseCode(resultCode)) {
						if (result != null) {
							// Cast holds because checkUpdate parses responses into
							// UpdateCallResult.
							UpdateCallResult updateCallResult=(UpdateCallResult)result;
							if (updateCallResult!=null&&updateCallResult.code==0&&updateCallResult.updateInfo!=null) {
								handleResult(updateCallResult.updateInfo,versionCode);
								// An update is reported only when handleResult showed its dialog
								needUpdate=updateCallResult.updateInfo.versionCode>versionCode;
								call.ifUpdate(needUpdate);
							}else{
								// No update: remove previously downloaded packages
								File SDCard=new File(Environment
								.getExternalStorageDirectory() + "/2345gameSDk");
								// Internal directory matching the fallback path used by
								// UpdateDialogActivity.
								File interNalFile=new File(mContext.getFilesDir().getAbsolutePath()+ File.separator + "apk");
								Utils.deleteDir(SDCard);
								Utils.deleteDir(interNalFile);
								needUpdate=false;
								call.ifUpdate(needUpdate);
							}
						}
					}
				}
			}, mContext);

		}
		
		// Returns whatever the static field holds when this line runs.
		return needUpdate;
	}


	/**
	 * Only a strictly higher server code opens the dialog: server 5 over installed 4 does, 5 over
	 * 5 does not.
	 */
	protected static void handleResult(UpdateInfo info,
			int version) {
		if (info.versionCode > version){
	    	showUpdateDialog(info);	    	
	    }
}



	private static void showUpdateDialog(UpdateInfo info) {
		// NEW_TASK is needed because mContext may not be an Activity.
		Intent intent=new Intent(mContext, UpdateDialogActivity.class);
		intent.putExtra("update_info", info);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	

	public static void checkUpdate(String data, HttpCallback callback,
			Context context) {
		HttpTransactionBuilder httpTransactionBuilder=new HttpTransactionBuilder(context);
		// Posts the encoded payload and platform, parsing the reply into UpdateCallResult before
		// calling back.
		httpTransactionBuilder.setURL("https://update.example/index.php?c=sdkApi&d=checkNeedForcedUpdate").putParam("data", data).putParam("platform", PhoneData.PLATFORM).setParseTo(UpdateCallResult.class).setCallback(callback).build().execute();
	}

}
