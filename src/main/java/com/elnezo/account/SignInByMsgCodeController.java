/*
 * Drives phone sign-in or registration by SMS code in steps. It fetches a captcha image, checks
 * the phone number against that captcha, sends an SMS code for login or registration, and finally
 * signs in or registers with the code. The steps share one server session through mCookieMap: each
 * request sends a snapshot from loadRequestCookies, and cookies returned by the captcha, check and
 * send steps are merged back by saveCookie. Results come back through callbacks; the captcha fetch
 * runs on its own thread and posts through mHandler. A successful login saves the sign-in cookie
 * and hands the callback to getUserInfo.
 */
package com.elnezo.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.elnezo.account.model.SigninCallResult;
import com.elnezo.account.model.SimpleRequest2345Result;
import com.elnezo.account.model.VerifyPhoneNumberResult;
import com.elnezo.http.BaseHttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninByPhoneProxy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SignInByMsgCodeController extends BaseController {
    /**
     * This context is passed to each proxy call and to the sign-in cookie and status helpers.
     */
    private Context mContext;
    private SigninByPhoneProxy proxy;
    /**
     * Holds the captcha image from the latest getVerifyCode; it is set on the worker thread and
     * read inside the posted runnable.
     */
    private Bitmap bit;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * controller; that thread must have a Looper.
     */
    private Handler mHandler;
    /**
     * Cookies are keyed by name only, so a later cookie with the same name replaces the earlier
     * one.
     */
    private Map<String, Cookie> mCookieMap;

    public SignInByMsgCodeController(Context mContext) {
        super();
        mHandler = new Handler();
        // Written by the captcha thread and read on the main thread.
        mCookieMap = new ConcurrentHashMap<String, Cookie>();
        this.mContext = mContext;
        proxy = new SigninByPhoneProxy();
    }

    public void getVerifyCode(final SignUpController.GetCapCodeCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    // Connection and read timeouts are 5000 ms each; a slow server ends in the
                    // exception path below.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                    // loadRequestCookies never returns null, so a cookie store is always set, and
                    // it is empty when no cookie is held yet.
                    List<Cookie> cookies = loadRequestCookies();
                    if (cookies != null) {
                        CookieStore cookieStore = new BasicCookieStore();
                        for (Cookie cookie : cookies) {
                            cookieStore.addCookie(cookie);
                        }
                        httpClient.setCookieStore(cookieStore);
                    }
                    StringBuilder url = new StringBuilder();
                    url.append("?mid=").append(PhoneData.MID);
                    // The millisecond timestamp makes each captcha URL distinct between calls.
                    url.append("&t=").append(System.currentTimeMillis());
                    String captcha = "http://passport.example/captcha" + url.toString();
                    HttpPost httpPost = new HttpPost(captcha);
                    HttpResponse response;
                    response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    entity.writeTo(bos);
                    byte[] bytes = bos.toByteArray();

                    // decodeByteArray returns null when the body is not a decodable image, so
                    // callBack can receive null here even without an exception.
                    bit = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bytes.length);
                    bos.close();
                    List<Cookie> cooks = httpClient.getCookieStore()
                            .getCookies();
                    // Cookies from the captcha response are merged before the callback is posted,
                    // so a step started from that callback sends them.
                    saveCookie(cooks);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(callBack != null){
                                callBack.callback(bit);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed request answers with no image.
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

    /**
     * .校验手机号
     *
     * @param mobileNumber
     * @param captcha      验证码
     * @param callBack     回调
     */
    public void verifyPhoneNumber(String mobileNumber, String captcha, final VerifyPhoneNumberCallBack callBack) {
        // The snapshot is taken now; cookies that arrive later do not change this request.
        List<Cookie> cookies = loadRequestCookies();
        proxy.checkPhoneNumber(cookies, mobileNumber, captcha, new BaseHttpCallback() {
            @Override
            public void callback(int statusCode, ResponseCluster cluster) {
                VerifyPhoneNumberResult result;
                boolean success = false;
                String message = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                boolean registed = false;
                if (NetUtils.isSuccessResponseCode(statusCode)) {
                    result = (VerifyPhoneNumberResult) cluster;
                    if (result != null) {
                        // registed reports whether the number is already registered; it stays
                        // false whenever the request fails.
                        registed = result.phoneHasRegister();
                        success = result.isOk();
                        message = result.msg;

                    }
                }
                if (callBack != null) {
                    // The callback runs whenever it is non-null, with the default message on a
                    // failed status or an unparsed body.
                    callBack.callback(success, message, registed);
                }
            }

            @Override
            public void saveHttpCookie(List<Cookie> cookies) {
                // Cookies from the check response join mCookieMap for the next step.
                saveCookie(cookies);
            }
        }, mContext, VerifyPhoneNumberResult.class);
    }

    /**
     * 发送短信
     *
     * @param mobileNumber
     * @param captcha      验证码
     * @param sendLoginCode 登录验证码用true，注册验证码用false
     * @param callBack
     */
    public void sendMsgCode(String mobileNumber, String captcha, boolean sendLoginCode, final Request2345CallBack callBack) {

        // One callback serves both kinds of SMS code; only the proxy method chosen below differs.
        BaseHttpCallback httpCallback = new BaseHttpCallback() {
            @Override
            public void callback(int statusCode, ResponseCluster cluster) {
                SimpleRequest2345Result result;
                boolean success = false;
                String message = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                if (NetUtils.isSuccessResponseCode(statusCode)) {
                    result = (SimpleRequest2345Result) cluster;
                    if (result != null) {
                        message = result.msg;
                        success = result.isOk();
                    }
                }
                if (callBack != null) {
                    callBack.callback(success, message);
                }
            }

            @Override
            public void saveHttpCookie(List<Cookie> cookies) {
                saveCookie(cookies);
            }
        };
        List<Cookie> cookies = loadRequestCookies();
        // true requests a login code and false a registration code, each sent with the same
        // cookies and captcha.
        if (sendLoginCode) {
            proxy.fetchLoginCode(cookies, mobileNumber, captcha, httpCallback, mContext, SimpleRequest2345Result.class);
        } else {
            proxy.fetchRegCode(cookies, mobileNumber, captcha, httpCallback, mContext, SimpleRequest2345Result.class);
        }
    }

    /**
     * .登录或者注册，
     *
     * @param mobileNumber
     * @param verifyCode   验证码
     * @param signIn       登录还是注册；登录用true，注册用false
     * @param callBack
     */
    public void loginByMsgCode(String mobileNumber, String verifyCode, final boolean signIn, final BaseController.SigninCallBack callBack) {
        BaseHttpCallback httpCallback = new BaseHttpCallback() {
            @Override
            public void callback(int statusCode, ResponseCluster cluster) {
                SigninCallResult result;
                String message = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                boolean success = false;
                if (NetUtils.isSuccessResponseCode(statusCode)) {
                    result = (SigninCallResult) cluster;
                    if (result != null) {
                        success = result.isOk();
                        // On success the sign-in cookie is stored and getUserInfo receives
                        // ACTION_LOGIN_BY_PHONE_CAPTCHA and the callback; this method reports only
                        // failures directly.
                        if (success) {
                            saveSigninCookie(result.signinCookie, mContext);
                            getUserInfo(ACTION_LOGIN_BY_PHONE_CAPTCHA, callBack, mContext);
                        }
                        message = result.msg;
                    }
                }
                if (!success) {
                    if (callBack != null) {
                        signInCallBack(callBack, message, success);
                    }
                    // Follows the failure report and runs even when callBack is null.
                    changeSigninStatus(success, mContext);
                }
            }

            @Override
            public void saveHttpCookie(List<Cookie> cookies) {

            }
        };
        List<Cookie> cookies = loadRequestCookies();
        // true logs in with the code and false registers the number with it; both responses parse
        // into SigninCallResult.
        if (signIn) {
            proxy.loginByMsgcode(cookies, mobileNumber, verifyCode, httpCallback, mContext, SigninCallResult.class);
        } else {
            proxy.regByMsgcode(cookies, mobileNumber, verifyCode, httpCallback, mContext, SigninCallResult.class);
        }
    }

    /**
     * 保存Cookie
     *
     * @param cookies
     */
    public void saveCookie(List<Cookie> cookies) {
        // A null list is ignored; when one list repeats a name, the last cookie with that name is
        // kept.
        if (cookies != null)
            for (Cookie cookie : cookies) {
                mCookieMap.put(cookie.getName(), cookie);
            }
    }

    /**
     * 加载Cookie
     *
     * @return
     */
    public List<Cookie> loadRequestCookies() {
        // Returns a fresh list that is never null and is empty when no cookie is held, so later
        // saves do not alter a list already handed to a request.
        List<Cookie> tmp = new ArrayList<Cookie>();
        tmp.addAll(mCookieMap.values());
        return tmp;
    }

    /**
     * hasRegistedPhone carries result.phoneHasRegister(), and is false when the check failed.
     */
    public interface VerifyPhoneNumberCallBack {
        void callback(boolean success, String message, boolean hasRegistedPhone);
    }
}
