/*
 * Wraps EventProxy's two requests in callback interfaces that deliver a success flag, a message
 * and a parsed info object. Both methods follow the same path: an empty data string fails at once
 * with a null info; otherwise the status is checked, code 0 on the parsed result marks success,
 * and the result's msg and info replace the defaults.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

public class GetEventController {
	private EventProxy proxy = new EventProxy();
	
	public interface GetEventCallback {
		void getResult(boolean success, String msg, EventInfo eventInfo);
	}
	
	public void getEvent(Context context, String data ,final GetEventCallback callback){
		if (!TextUtils.isEmpty(data)) {
			proxy.getEvent(data, new HttpCallback() {
				
				@Override
				public void callback(int status, ResponseCluster result) {
					// Placeholder kept only when the status check fails; a good status replaces it
					// with the parsed eventInfo, which is null when code was not 0.
					EventInfo eventInfo = new EventInfo();
					boolean success = false;
					String succMsg = "网络连接失败，请重试";
					if (NetUtils.isSuccessResponseCode(status)) {
						EventCallResult callResult = (EventCallResult) result;
						// Success needs code 0, but the message is taken from the result whatever
						// the code.
						if (callResult != null && callResult.code == 0) {
							success = true;
						}
						succMsg= callResult.msg; 
						eventInfo = callResult.eventInfo;
					}
					getCallBack(callback, success, succMsg, eventInfo);
				}
			}, context, EventCallResult.class);
		} else {
			// Empty input never reaches the network and passes a null EventInfo, unlike the
			// network-failure path, which passes an empty one.
			getCallBack(callback, false, "获取失败", null);
		}
	}
	
	private void getCallBack(GetEventCallback callback, boolean success, String succMsg, EventInfo eventInfo){
		if (callback != null) {
			callback.getResult(success, succMsg, eventInfo);
		}
	}
	
	public interface GetEventDialogCallback {
		void getEventDialogResult(boolean success, String msg, EventDialogInfo eventDialogInfo);
	}
	
	public void getEventDialog(Context context , String data , final GetEventDialogCallback callback) {
		if (!TextUtils.isEmpty(data)) {
			proxy.getEventDialog(data, new HttpCallback() {
				@Override
				public void callback(int status, ResponseCluster result) {
					// Same default-object pattern as getEvent: the empty EventDialogInfo survives
					// only a failed status.
					EventDialogInfo eventDialogInfo = new EventDialogInfo();
					boolean success = false;
					String succMsg = "网络连接失败，请重试";
					if (NetUtils.isSuccessResponseCode(status)) {
						EventDialogCallResult callResult = (EventDialogCallResult) result;
						if (callResult != null && callResult.code == 0) {
							success = true;
						}
						succMsg= callResult.msg;
						eventDialogInfo = callResult.eventDialogInfo;
					}
					getDialogCallBack(callback, success, succMsg, eventDialogInfo);
				}
			}, context, EventDialogCallResult.class);
		} else {
			// Null info here, as in getEvent's empty-input branch.
			getDialogCallBack(callback, false, "获取失败", null);
		}
	}

	private void getDialogCallBack(GetEventDialogCallback callback, boolean success, String succMsg, EventDialogInfo eventDialogInfo){
		if (callback != null) {
			callback.getEventDialogResult(success, succMsg, eventDialogInfo);
		}
	}
}
