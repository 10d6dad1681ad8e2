/*
 * Turns a login, register, cookie, QQ or phone-code sign-in into a user-info request and stores
 * the reply in Account. getUserInfo encodes SDK info, sends it with the stored sign-in cookie
 * through SigninProxy, and handles the HTTP reply in its callback. On a good reply it tags the
 * registration type from the action code, may launch AuthenticationActivity when real-name
 * checking is forced, and saves every profile field. It then invokes the caller's callback and,
 * last of all, stores the sign-in flag. The string codes below are the action types passed to the
 * server.
 */
package com.elnezo.account;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elnezo.account.floating.EventDialogManager;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.UserInfo;
import com.elnezo.account.model.UserInfoCallResult;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:
 * 登录/注册请求的结果处理
 */

public class BaseController {
    // 登录请求
    public static final String ACTION_LOGIN = "2";

    // 注册请求
    public static final String ACTION_REGISTER = "1";

    // cookie登录请求
    public static final String ACTION_LOGIN_AUTO = "3";

    // QQ登录
    public static final String ACTION_LOGIN_QQ = "4";

    // 手机号快捷登录
    public static final String ACTION_LOGIN_BY_PHONE_CAPTCHA = "5";

    public BaseController() {
    }

    /**
     * A subclass of Account whose public methods forward to setUserInfo and saveSigninedUsername;
     * each save creates a fresh instance.
     */
    class AccountSignInProxy extends Account {

        public void setUserInfoProxy(int key, String value, Context context) {
            setUserInfo(key, value, context);
        }

        public void saveSigninedUsernameProxy(String username, Context context) {
            saveSigninedUsername(username, context);
        }
    }

    /**
     * Writes the reply's profile fields one key at a time into Account storage.
     */
    protected void saveSuccessResult(UserInfoCallResult userInfoCallResult, Context mContext) {
        AccountSignInProxy proxy = new AccountSignInProxy();
        proxy.setUserInfoProxy(Account.INFOKEY_USERNAME, userInfoCallResult.userInfo.uName, mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_USERID, userInfoCallResult.userInfo.uId, mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_PASSID, userInfoCallResult.userInfo.passid, mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_AVARTARURL, userInfoCallResult.userInfo.avatarURL, mContext);
        // regType is written only when non-empty, so an empty value never replaces a stored one.
        if (!TextUtils.isEmpty(userInfoCallResult.userInfo.regType)) {
            proxy.setUserInfoProxy(Account.INFOKEY_REGTYPE, userInfoCallResult.userInfo.regType, mContext);
        }

        /**
         * 保存绑定手机状态
         */
        String isPhoneBind = !TextUtils.isEmpty(userInfoCallResult.userInfo.phone) && !"0".equals(userInfoCallResult.userInfo.phone) ? "1" : "0";
        // isPhoneBind is "1" only when the phone is non-empty and not "0"; a phone of "0", empty
        // or null gives "0". The raw phone is stored as well.
        proxy.setUserInfoProxy(Account.INFOKEY_HASPHONE, isPhoneBind, mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_PHONENUMBER, userInfoCallResult.userInfo.phone, mContext);
        proxy.saveSigninedUsernameProxy(userInfoCallResult.userInfo.uName, mContext);
        // The numeric fields are turned into strings by concatenation, for example a coinNum of
        // 120 becomes "120".
        proxy.setUserInfoProxy(Account.INFOKEY_COINNUM, userInfoCallResult.userInfo.coinNum + "", mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_ISREALNAME, userInfoCallResult.userInfo.isRealName + "", mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_BIRTHDAY, userInfoCallResult.userInfo.birthday, mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_REALNAME, userInfoCallResult.userInfo.realName, mContext);
        proxy.setUserInfoProxy(Account.INFOKEY_IDNO, userInfoCallResult.userInfo.idNo, mContext);
        // 保存事件弹窗内容
        EventDialogManager.eventContent = userInfoCallResult.eventContent;
    }

    protected void changeSigninStatus(boolean success, Context mContext) {
        AccountSignInProxy proxy = new AccountSignInProxy();
        // The stored sign-in flag is "1" on success and "0" otherwise.
        proxy.setUserInfoProxy(Account.INFOKEY_SIGNIN, success ? "1" : "0", mContext);
    }

    public void saveSigninCookie(String cookie, Context context) {
        // The cookie is written to the default shared preferences under "signincookie" with
        // commit(), which writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("signincookie", cookie).commit();
    }

    public String getSigninCookie(Context context) {
        // Returns "" when no cookie has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("signincookie", "");
    }

    /**
     * information carries the server message, or a network-failure message when there was no
     * usable reply.
     */
    public interface SigninCallBack {
        void callback(boolean isSuccess, String information);
    }

    /**
     * 获取用户信息
     */
    protected void getUserInfo(final String actionType, final SigninCallBack callBack, final Context mContext) {
        // 15: 登录cookie
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, mContext);
        // Stays null if building the JSON throws; then no request is made and the callback is
        // never invoked.
        String data = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdkInfo", DataUtils.getSDKInfo(new PreferebceManager(mContext).getGameId(), mContext));
            data = DataUtils.strCode(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SigninProxy signinProxy = new SigninProxy();
        if (!TextUtils.isEmpty(data)) {
            // A QQ action is sent to the server as ACTION_LOGIN ("2"), but the local actionType
            // keeps "4" so the reply can still be tagged as a QQ registration.
            signinProxy.getUserInfo(data,
                    actionType.equals(ACTION_LOGIN_QQ) ? ACTION_LOGIN : actionType,
                    cookie, new HttpCallback() {
                        @Override
                        public void callback(int statusCode, ResponseCluster result) {
                            boolean isSuccess = false;
                            // This default network-failure message is replaced by the reply's msg
                            // whenever a parsed reply exists, even when the reply is not OK.
                            String information = "网络连接失败，请重试";
                            UserInfoCallResult userInfoCallResult;
                            // Cleared on every reply and set again below only when the real-name
                            // screen is launched.
                            MainDialogFragment.sIsAuthenticationDialogShown = false;

                            if (NetUtils.isSuccessResponseCode(statusCode)) {
                                userInfoCallResult = (UserInfoCallResult) result;
                                if (userInfoCallResult != null && userInfoCallResult.isOk()) {

                                    if (userInfoCallResult.userInfo != null) {
                                        /**
                                         * 用于区分用户的注册类型
                                         * 注册方式，0—普通，1—QQ借用手机号一键登录注册，2—无账号手机号自动注册
                                         */
                                        if (actionType.equals(ACTION_LOGIN_QQ)) {
                                            // Action codes map to regType as follows: "4" gives
                                            // regTypeQQ, "1" or "2" gives regTypePassword, and "5"
                                            // gives regTypeCodeMsg. Cookie login ("3") keeps
                                            // whatever the server returned.
                                            userInfoCallResult.userInfo.regType = UserInfo.regTypeQQ;
                                        }
                                        if (actionType.equals(ACTION_LOGIN) || actionType.equals(ACTION_REGISTER)) {
                                            userInfoCallResult.userInfo.regType = UserInfo.regTypePassword;
                                        }
                                        if (actionType.equals(ACTION_LOGIN_BY_PHONE_CAPTCHA)) {
                                            userInfoCallResult.userInfo.regType = UserInfo.regTypeCodeMsg;
                                        }

                                        // The real-name screen is launched only when the server
                                        // forces real-name checking and the account is not yet
                                        // real-named. FLAG_ACTIVITY_NEW_TASK is required to start
                                        // an activity from a context that is not an Activity.
                                        if (userInfoCallResult.userInfo.forceRealName == Account.FORCE_REAL_NAME && userInfoCallResult.userInfo.isRealName != Account.IS_REAL_NAME) {
                                            Intent authenticationIntent = new Intent(mContext, AuthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            authenticationIntent.putExtra(AuthenticationActivity.FORCE_REAL_NAME, true);
                                            mContext.startActivity(authenticationIntent);
                                            MainDialogFragment.sIsAuthenticationDialogShown = true;
                                        }

                                    }

                                    // The reply is saved and success is reported only when the
                                    // HTTP status is a success code and the reply is OK.
                                    saveSuccessResult(userInfoCallResult, mContext);
                                    isSuccess = true;
                                }

                                if (userInfoCallResult != null) {
                                    information = userInfoCallResult.msg;
                                }
                            }

                            // The caller's callback runs before changeSigninStatus, so while it
                            // runs the stored sign-in flag still holds its previous value.
                            if (callBack != null) {
                                signInCallBack(callBack, information, isSuccess);
                            }

                            // 更改登录状态
                            changeSigninStatus(isSuccess, mContext);
                        }
                    }, mContext, UserInfoCallResult.class);
        }
    }

    /**
     * Forwards the result to the callback, and does nothing when the callback is null.
     */
    protected void signInCallBack(SigninCallBack callBack, String information, boolean isSuccess) {
        if (callBack != null) {
            callBack.callback(isSuccess, information);
        }
    }
}
