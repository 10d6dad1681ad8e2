/*
 * Signs an account in three ways through SigninProxy: password, stored cookie, or token with
 * passid. All three feed one HttpCallback, which on success saves the sign-in cookie and goes on
 * to fetch user info, and on failure reports the message and clears the signed-in flag. For
 * captchas, isNeedCaptchacode asks whether a picture code is needed, and getVerifyCode downloads
 * the picture on a new thread. It keeps that download's session cookies in mCookieMap so the next
 * password sign-in sends them, so getVerifyCode must run before signIn whenever a code is shown.
 * Results come back through a Handler bound to the thread that built the controller.
 */
package com.elnezo.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.elnezo.account.model.CommonCallResult;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;
import com.elnezo.http.SignupProxy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 帐号密码登录、cookie自动登录、token自动登录
 */
class SignInController extends BaseController {
    private Context mContext;
    private SigninProxy proxy;
    /**
     * Created with the constructing thread's looper, so the controller must be built on a thread
     * that has one; captcha results are posted there.
     */
    private Handler mHandler = new Handler();
    // 图片验证码的会话cookie，登录时带上（验证码线程写入，主线程读取）
    private Map<String, Cookie> mCookieMap = new ConcurrentHashMap<String, Cookie>();

    public SignInController(Context context) {
        this.mContext = context;
        proxy = new SigninProxy();
    }

    /**
     * Sends a copied list of the captcha cookies, which is empty when no captcha was fetched;
     * cookies stored later don't change this request.
     */
    public void signIn(String username, String password, String captchaCode, SigninCallBack callBack) {
        proxy.signIn(new ArrayList<Cookie>(mCookieMap.values()), username, password, captchaCode,
                signInResult(ACTION_LOGIN, callBack), mContext, SigninCallResult.class);
    }

    public void signInAuto(SigninCallBack callBack) {
        // Replays the cookie that saveSigninCookie stored after an earlier successful sign-in.
        proxy.signInAuto(getSigninCookie(mContext), signInResult(ACTION_LOGIN_AUTO, callBack), mContext, SigninCallResult.class);
    }

    public void signInAutoWithToken(String token, String passid, SigninCallBack callBack) {
        // The proxy takes passid first and then token, the reverse of this method's parameter
        // order.
        proxy.signInAutoWithToken(passid, token, signInResult(ACTION_LOGIN_AUTO, callBack), mContext, SigninCallResult.class);
    }

    // 登录成功：保存cookie并获取用户信息；失败：回调失败信息
    private HttpCallback signInResult(final String actionType, final SigninCallBack callBack) {
        return new HttpCallback() {
            @Override
            public void callback(int statusCode, ResponseCluster cluster) {
                // Default text kept when the request failed or no body came back.
                String message = "网络连接失败，请重试";
                SigninCallResult result = (SigninCallResult) cluster;
                // Three outcomes: an HTTP failure or missing body keeps the default text, a parsed
                // result that is not ok uses its msg, and only an ok result goes on.
                if (NetUtils.isSuccessResponseCode(statusCode) && result != null) {
                    if (result.isOk()) {
                        // A success without a cookie still goes on; the cookie saved earlier is
                        // then left as it was.
                        if (result.signinCookie != null) {
                            saveSigninCookie(result.signinCookie, mContext);
                        }
                        // The caller is not told yet, because getUserInfo reports later with the
                        // actionType; the return skips the failure path below.
                        getUserInfo(actionType, callBack, mContext);
                        return;
                    }
                    message = result.msg;
                }
                signInCallBack(callBack, message, false);
                // The signed-in flag is cleared after the caller has been told.
                changeSigninStatus(false, mContext);
            }
        };
    }

    public void isNeedCaptchacode(final SigninCallBack callBack) {
        new SignupProxy().isShowCapcode(new HttpCallback() {
            @Override
            public void callback(int statusCode, ResponseCluster cluster) {
                // code 1: 需要图片验证码
                boolean show = NetUtils.isSuccessResponseCode(statusCode) && cluster != null
                        && ((CommonCallResult) cluster).code == 1;
                signInCallBack(callBack, "", show);
            }
        }, mContext, CommonCallResult.class);
    }

    public void getVerifyCode(final SignUpController.GetCapCodeCallBack callBack) {
        // One new thread per call, because the blocking HTTP request can't run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BasicHttpParams httpParams = new BasicHttpParams();
                    // Connect and read timeouts of 5 seconds each, in milliseconds.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);
                    DefaultHttpClient client = new DefaultHttpClient(httpParams);
                    // A fresh client per call, so its cookie store holds only what this captcha
                    // response set.
                    HttpResponse response = client.execute(new HttpPost("https://passport.accounts.example/captcha"));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    response.getEntity().writeTo(bos);
                    // decodeByteArray returns null for bytes it can't decode, so the callback may
                    // get null even without an exception.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
                    // Cookies are keyed by name, so a newer cookie with the same name replaces the
                    // old one.
                    for (Cookie cookie : client.getCookieStore().getCookies()) {
                        mCookieMap.put(cookie.getName(), cookie);
                    }
                    // Posted to the Handler's thread so the callback can touch views.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.callback(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // 请求失败：回调空图片
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.callback(null);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
