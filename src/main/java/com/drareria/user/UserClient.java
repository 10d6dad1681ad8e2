/*
 * Drives sign-in, account switching and sign-out around SigninActivity and the stored Account, and
 * also uploads game role data. Sign-in starts the activity from a background thread, which then
 * blocks on the shared sLock until notified. It then posts an empty message so that the
 * main-thread handler reads the stored account and passes a User, or null, to the current
 * SigninCallback. The change methods wrap sign-in and compare the stored username before and after
 * to pick a status code.
 */
package com.drareria.user;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.elnezo.account.SignOutController;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.PhoneData;

import org.json.JSONException;
import org.json.JSONObject;

public class UserClient {
	/**
	 * Static, so one registered listener is shared by every UserClient instance;
	 * changePrivateAccount and signOutAccount report to these static listeners.
	 */
	private static ChangeCallback mChangeCallbackListener;
	private static SignoutCallback mSignoutCallbackListener;
	private Context context;
	/**
	 * Only the most recent callback is kept, so a second signIn before the first completes
	 * replaces it, and the handler reports to whichever callback is current.
	 */
	private SigninCallback signinCallback;
	/**
	 * The sign-in thread waits on this lock with no timeout and stays blocked until some code
	 * calls notify or notifyAll on it.
	 */
	public static final Object sLock = new Object();
	public static final String INTENT_CHANGE = "change";

	// 处理回调
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (signinCallback != null) {
				boolean isSignin = false;
				User userinfo = null;
				// A non-null obj marks the early exit for an empty gameid, which reports not
				// signed in with a null user; only the empty message from the sign-in thread reads
				// the stored account.
				if (msg.obj == null && Account.getExistedInstance()
						.isLocalExisted(UserClient.this.context)) {
					isSignin = Account.getExistedInstance()
							.isLocalAccountSignin(UserClient.this.context);
					if (isSignin) {
						userinfo = new User();
						userinfo.uId = Account.getExistedInstance()
								.getUserInfo(Account.INFOKEY_USERID,
										UserClient.this.context);
						userinfo.uName = Account.getExistedInstance()
								.getUserInfo(Account.INFOKEY_USERNAME,
										UserClient.this.context);
						String birthday = Account.getExistedInstance()
								.getUserInfo(Account.INFOKEY_BIRTHDAY,
										UserClient.this.context);
						// isAuthenticated and birthday are filled only when a birthday is stored;
						// otherwise isAuthenticated stays false and birthday stays null.
						if (!TextUtils.isEmpty(birthday)) {
							userinfo.isAuthenticated = Account
									.getExistedInstance().isRealName(
											UserClient.this.context);
							userinfo.birthday = birthday;
						}
					}
				}
				signinCallback.signInResult(isSignin, userinfo);
				Log.i("janan", "callback数据" + isSignin +""+userinfo);
			}
		}
	};

	public void signIn(Context context, SigninCallback callback, String gameid) {
		signIn(context, callback, gameid, null);
	}

	public void signOut(Context context, SignoutCallback callback) {
		new SignOutController().signOut(context);
		// The callback may be null: signOutAccount passes the registered listener, if any.
		if (Account.getExistedInstance().isLocalExisted(context)) {
			if (callback != null) {
				callback.signOutResult(false);
			}
		} else {
			if (callback != null) {
				callback.signOutResult(true);
			}
			new PreferebceManager(context).deleteFirstFloatView();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hassignedout",true).commit();
		}
	}

	public void changeAccount(final Context context,
			final ChangeCallback callback, String gameid) {
		this.context = context;
		// Captured before sign-in starts, so the callback can tell whether a different account was
		// chosen.
		final String username = Account.getExistedInstance().getUserInfo(
				Account.INFOKEY_USERNAME, context);
		signIn(context, new SigninCallback() {

			@Override
			public void signInResult(boolean isSignin, User userinfo) {
				String saveuName = Account.getExistedInstance().getUserInfo(
						Account.INFOKEY_USERNAME, context);
				// Status 2 when no username is stored after sign-in, 1 when it differs from the
				// earlier one, and 3 when the same account remains. For example, a username of "a"
				// before and "b" after gives 1 together with the new user info.
				if (TextUtils.isEmpty(saveuName)) {
					changeBack(callback,2, null);
				} else {
					if (!saveuName.equals(username)) {
						changeBack(callback,1, userinfo);
					} else {
						changeBack(callback,3, userinfo);
					}
				}
			}
		}, gameid, INTENT_CHANGE);
	}
	//跟第一个接口逻辑一样
	public void changePrivateAccount(final Context context,
									 String gameid) {
		this.context = context;
		final String username = Account.getExistedInstance().getUserInfo(
				Account.INFOKEY_USERNAME, context);
		signIn(context, new SigninCallback() {

			@Override
			public void signInResult(boolean isSignin, User userinfo) {
				Log.e("lhy",mChangeCallbackListener+"1");
				String saveuName = Account.getExistedInstance().getUserInfo(
						Account.INFOKEY_USERNAME, context);
				if (TextUtils.isEmpty(saveuName)) {
					changeBack(mChangeCallbackListener,2, null);
				} else {
					if (!saveuName.equals(username)) {
						changeBack(mChangeCallbackListener,1, userinfo);
					} else {
						Log.e("lhy","giveup");
						changeBack(mChangeCallbackListener,3, userinfo);
					}
				}
			}
		}, gameid, INTENT_CHANGE);
	}
	//跟第二个接口逻辑一样
	public void signOutAccount(Context context,String gameid){
		this.context = context ;
		signOut(context,mSignoutCallbackListener);
	}

	private void signIn(final Context context, SigninCallback callback,
			final String gameid, final String params) {
		this.context = context;
		signinCallback = callback;
		// An empty gameid skips the sign-in screen and posts a message with a non-null obj, so
		// failure is reported later on the main thread instead of synchronously.
		if (TextUtils.isEmpty(gameid)) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = new Boolean(false);
			handler.sendMessage(msg);
			return;
		}

		// 打开登录界面后等待其通知，再回调登录结果
		new Thread(new Runnable() {
			public void run() {
				Intent in = new Intent(UserClient.this.context,
						SigninActivity.class);
				in.putExtra("gameid", gameid);
				if (!TextUtils.isEmpty(params)) {
					// The change flag is set only when params equals INTENT_CHANGE; any other
					// value adds no extra.
					if (INTENT_CHANGE.equals(params)) {
						in.putExtra(INTENT_CHANGE, true);
					}
				}
				UserClient.this.context.startActivity(in);
				// wait must be called while holding the lock's monitor, otherwise it throws
				// IllegalMonitorStateException. An interrupt also ends the wait, and the stored
				// account is still read afterwards.
				synchronized (sLock) {
					try {
						sLock.wait();
					} catch (InterruptedException e) {
					}
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
			}

		}).start();
	}

	private void changeBack(ChangeCallback callback, int reloginStatus,
			User info) {
		if (callback != null) {
			callback.changeResult(reloginStatus, info);
		}
	}

	public void collectGameData(Context appContext, String gameId,
			String dataType, String serverId, String serverName,
			String roleId, String roleName, int roleLevel, String reserved) {
		String postBody = null;
		try {
			JSONObject data = new JSONObject();
			data.put("uid", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERID, appContext));
			Log.i("uid", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERID, appContext));
			data.put("dataType", dataType);
			data.put("serverId", serverId);
			data.put("serverName", serverName);
			data.put("roleId", roleId);
			data.put("roleName", roleName);
			data.put("roleLevel", roleLevel);
			data.put("Extend", reserved);

			// The role fields go under request and the SDK info under sdkInfo. The whole string
			// passes through DataUtils.strCode and is sent as the data parameter together with the
			// platform parameter.
			JSONObject object = new JSONObject();
			object.put("request", data);
			JSONObject sdkinfo = DataUtils.getSDKInfo(gameId,
					appContext.getApplicationContext());
			object.put("sdkInfo", sdkinfo);
			Log.i("data", object.toString());

			postBody = DataUtils.strCode(object.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpTransactionBuilder(appContext)
				.setURL("http://api.example/index.php?c=sdkApi&d=saveUserGameInfo").putParam("data", postBody)
				.putParam("platform", PhoneData.PLATFORM).build().execute();

	}

	public ChangeCallback getmChangeCallbackListener() {
		return mChangeCallbackListener;
	}

	public void registSdkCallbackListener(
			ChangeCallback callback) {
		// Assigns the static field, so the latest registration made through any instance wins.
		UserClient.mChangeCallbackListener = callback;
		Log.e("lhy",mChangeCallbackListener+"0");
	}

	public SignoutCallback getmSignoutCallbackListener() {
		return mSignoutCallbackListener;
	}

	public void registSignoutCallbackListener(SignoutCallback mSignoutCallbackListener) {
		UserClient.mSignoutCallbackListener = mSignoutCallbackListener;
	}
}
