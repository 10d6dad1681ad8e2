/*
 * Signs in through the Tencent QQ SDK and then through the app's own server. The SDK login yields
 * an access token, which QQProxy.qqSignIn exchanges for a sign-in result. On success the sign-in
 * cookie is saved and getUserInfo is handed the callback. Each failure point (SDK error, cancel,
 * empty token, failed or rejected server call) reports directly through signInCallBack. Both
 * stages answer asynchronously through listener objects.
 */
package com.elnezo.account;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.elnezo.account.model.SigninCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.QQProxy;
import com.elnezo.http.ResponseCluster;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ登录
 */
class QQController extends BaseController {
    private static final String QQ_APPKEY = "YOUR_QQ_APP_ID";

    /**
     * This is the public entry point; it passes null as the third argument.
     */
    public void signInWithQQ(Activity activity, BaseController.SigninCallBack callBack) {
        signInWithQQ(activity, callBack,null);
    }

    private void signInWithQQ(final Activity context, final BaseController.SigninCallBack callBack, String apkName) {
        Log.e("pg","00002");
        // The instance is created with the app key and the activity; "get_user_info" is the scope
        // requested for the login.
        final Tencent tencent = Tencent.createInstance(QQ_APPKEY, context);
        tencent.login(context, "get_user_info", new IUiListener() {

            @Override
            public void onComplete(Object response) {
                Log.e("pg","00004");
                // The SDK must pass a JSONObject here; any other type makes this cast throw.
                JSONObject res = (JSONObject) response;
                String accessToken = res.optString("access_token", "");
                // Falls back to the token held by the Tencent instance when the response lacks
                // "access_token" or has it empty.
                if (TextUtils.isEmpty(accessToken)) {
                    accessToken = tencent.getQQToken().getAccessToken();
                }
                if (TextUtils.isEmpty(accessToken)) {
                    signInCallBack(callBack,"\u9a8c\u8bc1\u5931\u8d25",false);
                    return;
                }
                QQProxy proxy = new QQProxy();
                proxy.qqSignIn(QQ_APPKEY, accessToken, new HttpCallback() {

                    @Override
                    public void callback(int status, ResponseCluster cluster) {
                        boolean success = false;
                        // This default message is kept when the HTTP status is not a success or
                        // the body did not parse into a result.
                        String message = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                        if(NetUtils.isSuccessResponseCode(status)) {
                            SigninCallResult result = (SigninCallResult) cluster;
                            if (result != null && result.isOk()) {
                                saveSigninCookie(result.signinCookie, context);
                                getUserInfo(ACTION_LOGIN_QQ,callBack,context);
                                success = true;
                            }
                            if (result != null) {
                                // The server message replaces the default even when sign-in
                                // succeeded, though in that case it is not reported from here.
                                message = result.msg;
                            }
                        }
                        if (!success) {
                            if (callBack!= null){
                                signInCallBack(callBack,message,success);
                            }
                            // changeSigninStatus(false) is called here only on failure, and it
                            // runs even when callBack is null.
                            changeSigninStatus(success,context);
                        }
                    }
                }, context, SigninCallResult.class);
            }

            @Override
            public void onError(UiError error) {
                Log.e("pg","00005");
                signInCallBack(callBack,"\u9a8c\u8bc1\u51fa\u9519",false);
            }

            @Override
            public void onCancel() {
                Log.e("pg","00003");
                // Cancelling reports failure with a null message, which QQSignInFragment.showError
                // treats as clearing its error text.
                signInCallBack(callBack,null,false);
            }

        });

    }

}
