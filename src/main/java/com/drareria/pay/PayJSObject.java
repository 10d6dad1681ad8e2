/*
 * JavaScript bridge for a payment web page: the page calls the @JavascriptInterface methods to
 * read order and device data, start a pay SDK (UnionPay, Alipay, Ipaynow) and report web-pay
 * results. The host must call setHandler and the order setters (list info, money, game id, debug)
 * before the page asks for order data. Every result goes to that Handler as a Message whose what
 * is 1 for success, 0 for an Alipay error and 2 for a failure or cancel. startPay and payResult
 * are plain flags that the host reads through isPayStarted and isPaySuccess and clears with
 * endPay. GetCoinNum refreshes the stored coin balance after a successful payment.
 */
package com.drareria.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.floating.http.GetCoinNumController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.ChangeSignInTabEvent;
import com.elnezo.account.model.event.ChargeSuccessEvent;
import com.elnezo.http.DataUtils;
import com.elnezo.http.DeviceUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.util.Utils;
import com.google.gson.Gson;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.drareria.JSObject;
import com.drareria.pay.alipay.AlipayInfo;
import com.drareria.pay.listener.AlipayListener;
import com.drareria.pay.utils.EncryptionUtils;
import com.unionpay.UPPayAssistEx;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class PayJSObject extends JSObject {
    /**
     * Null until setHandler is called; sendMessage then only logs, and payUseIpaynow posts to it
     * directly, so it must be set before the page starts a payment.
     */
    private Handler mHandler;

    private String listInfo;
    private String money;
    private boolean debug;
    private String gameId;
    /**
     * Last balance received by GetCoinNum. It starts at 0 and keeps its old value when a query
     * fails.
     */
    private int coin;
    /**
     * Set as soon as an SDK is launched, not when payment finishes; only endPay clears it.
     */
    private boolean startPay = false;
    /**
     * Set only by a successful SDK result and never cleared here.
     */
    private boolean payResult = false;

    // 缓存的支付页面地址
    public String mPayPageUrl;
    public String mWxpayUrl;
    public String mReferer;
    public float mPayment;

    public PayJSObject(Activity activity) {
        super(activity);
    }

    @JavascriptInterface
    public void payUseUnionPaySdk(String tn) {
        // The argument is encoded; after strDeCode it is JSON with "tn", the order number, and
        // "usetestmode", which picks mode "01" when true and "00" otherwise.
        String data = EncryptionUtils.strDeCode(tn);
        try {
            JSONObject jsObj = new JSONObject(data);
            boolean mode = jsObj.optBoolean("usetestmode", false);
            String order = jsObj.optString("tn", "");
            // An empty or missing tn launches nothing and leaves startPay unset. Bad JSON is only
            // logged, so the page gets no result message in either case.
            if (!TextUtils.isEmpty(order)) {
                UPPayAssistEx.startPay(activity, null, null, order, mode ? "01" : "00");
                startPay();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public String getCookie(String siteName, String cookieName) {
        String cookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        String[] parts = cookies.split(";");
        for (String part : parts) {
            // Matches when the name appears anywhere in the part, and each match overwrites the
            // last, so the last matching part wins.
            if (part.contains(cookieName)) {
                // Takes the text between the first and second "=". A part with no "=" would have
                // no index 1.
                cookieValue = part.split("=")[1];
            }
        }
        return cookieValue;
    }

    @JavascriptInterface
    public void payUseAlipay(String info) {
        String data = EncryptionUtils.strDeCode(info);
        try {
            AlipayInfo alipay = new AlipayInfo();
            alipay.signedParam = data;
            // mHandler is passed to the listener as well, so it must already be set when the page
            // calls this.
            Pay2345.pay(alipay, activity, new AlipayListener(mHandler) {
                @Override
                public void error(int error, String errorMsg) {
                    PayJSObject.this.sendMessage(0, errorMsg);
                }

                @Override
                public void paySuccess(String result) {
                    PayJSObject.this.sendMessage(1, result);
                    PayJSObject.this.paySuccessThis();
                    PayJSObject.this.setLastPayType("alipaysdk");
                    PayJSObject.this.GetCoinNum();
                }

                @Override
                public void payError(int error, String errorMsg) {
                    PayJSObject.this.sendMessage(2, errorMsg);
                }

                @Override
                public void payBefore() {
                    super.payBefore();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the payment is marked as started even if Pay2345.pay throws.
        startPay();
    }

    @JavascriptInterface
    public void payUseIpaynow(final String info) {
        // The plugin setup and launch run on the handler's thread instead of the bridge thread
        // that calls this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String data = EncryptionUtils.strDeCode(info);
                Log.d("ipaynow", data);
                IpaynowPlugin.getInstance().setCustomLoading(IpaynowPlugin.getInstance().getDefaultLoading())
                        .setCallResultReceiver(new ReceivePayResult() {
                            @Override
                            public void onIpaynowTransResult(ResponseParams response) {
                                String respCode = response.respCode;// 获取respCode
                                String errorCode = response.errorCode;
                                String respMsg = response.respMsg;// 获取respMsg,status失败时，获取错误描述
                                StringBuilder resultBuilder = new StringBuilder();
                                // 成功状态00:交易成功
                                // 失败状态01：交易失败
                                // 状态02：交易取消
                                // 其他状态03：该交易结果未知
                                if (respCode.equals("00")) {
                                    resultBuilder.append("交易状态:成功");
                                    sendMessage(1, respMsg);
                                    paySuccessThis();
                                    setLastPayType("wxipaynow");
                                    GetCoinNum();
                                } else if (respCode.equals("02")) {
                                    resultBuilder.append("交易状态:取消");
                                    sendMessage(2, respMsg);
                                } else if (respCode.equals("01")) {
                                    resultBuilder.append("交易状态:失败").append("\n").append("错误码:").append(errorCode)
                                            .append("原因:" + respMsg);
                                    // 针对错误码给出Toast引导
                                    if (errorCode.equals("PE007")) {
                                        Toast.makeText(activity, "请安装微信", Toast.LENGTH_LONG).show();
                                    } else if (errorCode.equals("PE008")) {
                                        Toast.makeText(activity, "微信版本过低，请先升级", Toast.LENGTH_LONG).show();
                                    }
                                    sendMessage(2, respMsg);
                                } else if (respCode.equals("03")) {
                                    resultBuilder.append("交易状态:未知").append("\n").append("原因:" + respMsg);
                                    sendMessage(2, respMsg);
                                } else {
                                    resultBuilder.append("respCode=").append(respCode).append("\n").append("respMsg=")
                                            .append(respMsg);
                                    sendMessage(2, respMsg);
                                }
                            }
                        });
                IpaynowPlugin.getInstance().pay(data);
                startPay();
            }
        });
    }

    /**
     * 通过handler发送支付结果
     */
    private void sendMessage(int what, String msg) {
        // Results go out as Handler messages, so the host receives them on the Handler's own
        // thread whichever thread reports them.
        if (mHandler != null) {
            Message msgObj = mHandler.obtainMessage();
            msgObj.what = what;
            msgObj.obj = msg;
            mHandler.sendMessage(msgObj);
        } else {
            Log.i("2345", "handler为null");
        }
    }

    @JavascriptInterface
    public String getListInfo() {
        JSONObject jsonInfo = new JSONObject();
        try {
            // money must already be set to a decimal string, because feeCheck parses it with
            // Double.parseDouble.
            jsonInfo.put("fee", money);
            jsonInfo.put("idThird", listInfo);
            jsonInfo.put("subject", "游戏充值");
            jsonInfo.put("userId", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, activity));
            jsonInfo.put("userName", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, activity));
            jsonInfo.put("passId", Account.getExistedInstance().getUserInfo(Account.INFOKEY_PASSID, activity));
            jsonInfo.put("token", "");
            jsonInfo.put("gameId", gameId);
            jsonInfo.put("debug", debug ? 1 : 0);
            // Uses the coin count stored on the device, with no network call; getListInfoCache
            // queries a fresh value instead.
            jsonInfo.put("coinNum", Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM, activity));
            // The fee is scaled to hundredths before encoding. For example, money "6.5" gives 6.5
            // * 100 = 650.0, and the string "650.0" is passed to strCode.
            jsonInfo.put("feeCheck", Utils.strCode(Double.parseDouble(money) * 100 + ""));
            jsonInfo.put("platform", PhoneData.PLATFORM);
            jsonInfo.put("terminal", getTerminalInfo());
            jsonInfo.put("voucherInfo", getVoucherInfo());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonInfo.toString();
    }

    @JavascriptInterface
    public String getListInfoCache() {
        JSONObject jsonInfo = new JSONObject();
        try {
            jsonInfo.put("fee", money);
            jsonInfo.put("idThird", listInfo);
            jsonInfo.put("subject", "游戏充值");
            jsonInfo.put("userId", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, activity));
            jsonInfo.put("userName", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, activity));
            jsonInfo.put("passId", Account.getExistedInstance().getUserInfo(Account.INFOKEY_PASSID, activity));
            jsonInfo.put("token", "");
            jsonInfo.put("gameId", gameId);
            jsonInfo.put("debug", debug ? 1 : 0);
            // GetCoinNum blocks this bridge thread until the balance query answers, so this call
            // waits on the network. On failure the last known coin value is used.
            jsonInfo.put("coinNum", GetCoinNum());
            jsonInfo.put("feeCheck", Utils.strCode(Double.parseDouble(money) * 100 + ""));
            jsonInfo.put("platform", PhoneData.PLATFORM);
            jsonInfo.put("terminal", getTerminalInfo());
            jsonInfo.put("voucherInfo", getVoucherInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonInfo.toString();
    }

    @JavascriptInterface
    public String getInfoForbuyCoin() {
        // A lighter payload for buying coins. It carries channel and account identity but no fee,
        // order id, device data or voucher.
        JSONObject jsonInfo = new JSONObject();
        try {
            jsonInfo.put("platform", PhoneData.PLATFORM);
            jsonInfo.put("channel", DataUtils.getChannelStr(activity));
            jsonInfo.put("userId", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, activity));
            jsonInfo.put("userName", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, activity));
            jsonInfo.put("passId", Account.getExistedInstance().getUserInfo(Account.INFOKEY_PASSID, activity));
            jsonInfo.put("token", "");
            jsonInfo.put("gameId", gameId);
            jsonInfo.put("debug", debug ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonInfo.toString();
    }

    @JavascriptInterface
    public void reflushUserCoin() {
        GetCoinNum();
    }

    public int GetCoinNum() {
        // Count of one, released by the single callback on success or failure, so the wait below
        // cannot miss the answer.
        final CountDownLatch answered = new CountDownLatch(1);
        GetCoinNumController cc = new GetCoinNumController();
        cc.getCoinNum(activity, new GetCoinNumController.GetResultCallback() {
            @Override
            public void getResult(boolean success, String errorInfo, int coinNum) {
                // On success the new balance is kept in memory and in stored account info, and a
                // ChargeSuccessEvent is posted so other screens can update.
                if (success) {
                    coin = coinNum;
                    Account.getExistedInstance().setUserInfo(Account.INFOKEY_COINNUM, coinNum + "", activity);
                    EventBus.getDefault().post(new ChargeSuccessEvent());
                }
                answered.countDown();
            }
        });
        // the answer comes on the main thread; a caller on another thread (the page's bridge) waits for it
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                answered.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // When called on the main thread there is no wait, so this returns the previous balance
        // and the refreshed one arrives later through the callback.
        return coin;
    }

    @JavascriptInterface
    public void setLastPayType(String type) {
        SharedPreferences perference = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so getLastPayType sees the value as soon as this returns.
        perference.edit().putString("lastpaytype", type).commit();
    }

    @JavascriptInterface
    public String getSdkVersionCode() {
        return PhoneData.SDKVERSION;
    }

    @JavascriptInterface
    public int getSdkVersionCodeNew() {
        return PhoneData.SDKVERSIONCODE;
    }

    @JavascriptInterface
    public String getLastPayType() {
        SharedPreferences perference = PreferenceManager.getDefaultSharedPreferences(activity);
        // Returns "" when no payment type has been stored yet.
        return perference.getString("lastpaytype", "");
    }

    @JavascriptInterface
    public String getRealNameStatus() {
        return Account.getExistedInstance().getUserInfo(Account.INFOKEY_ISREALNAME, activity);
    }

    @JavascriptInterface
    public void gotoAuthentication() {
        Intent intent = new Intent(activity, AuthenticationActivity.class);
        activity.startActivity(intent);
        // Closes the pay page after opening authentication. goToAuthentication does the same but
        // leaves this page open.
        activity.finish();
    }

    @JavascriptInterface
    public void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void wapPayResult(int result, String msg) {
        // The page chooses the code, so a web payment only counts as success to the Handler when
        // it passes 1. It does not set payResult.
        sendMessage(result, msg);
    }

    public boolean isPayStarted() {
        return startPay;
    }

    public boolean isPaySuccess() {
        return payResult;
    }

    private void startPay() {
        startPay = true;
    }

    private void paySuccessThis() {
        payResult = true;
    }

    /**
     * Clears only the started flag; payResult keeps any earlier success.
     */
    public void endPay() {
        startPay = false;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void setListInfo(String listInfo) {
        this.listInfo = listInfo;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    private String getTerminalInfo() {
        // Built as a HashMap and serialized with Gson, so the key order in the JSON is not fixed.
        Map<String, String> terminal = new HashMap<String, String>();
        terminal.put("imei", DeviceUtils.getIMEI(activity));
        terminal.put("mac", DeviceUtils.getMAC(activity));
        terminal.put("imsi", DeviceUtils.getIMSI(activity));
        terminal.put("adid", DeviceUtils.getAndroidId(activity));
        terminal.put("brand", DeviceUtils.getBrand());
        terminal.put("model", DeviceUtils.getModel());
        terminal.put("resolution", DeviceUtils.getResolution(activity));
        terminal.put("netinfo", DeviceUtils.getNetworkType(activity));
        terminal.put("50uid", DeviceUtils.get50UID(activity));
        terminal.put("osVerName", Build.VERSION.RELEASE);
        terminal.put("osVerCode", Build.VERSION.SDK_INT + "");
        terminal.put("sdkVerCode", PhoneData.SDKVERSIONCODE + "");
        terminal.put("channel", DataUtils.getChannelStr(activity));
        terminal.put("iccid", DeviceUtils.getIccid(activity));
        terminal.put("oaid", DeviceUtils.get50OAID());
        Gson gson = new Gson();
        return gson.toJson(terminal);
    }

    private String getVoucherInfo() {
        String voucherinfo = "";
        try {
            JSONObject voucherobj = new JSONObject();
            voucherobj.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, activity));
            voucherobj.put("gameId", gameId);
            voucherobj.put("fee", money);
            // Any failure here, while building or encoding, returns "" instead of throwing, so
            // getListInfo still builds its payload.
            voucherinfo = DataUtils.strCodeVoucher(voucherobj.toString());
        } catch (Exception e) {
        }
        return voucherinfo;
    }

    // H5通过此接口将总支付金额传回给SDK
    @JavascriptInterface
    public void canShowGold(String payment) {
        float pay = 0;
        try {
            // Text that does not parse as a float stores 0 in mPayment.
            pay = Float.valueOf(payment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPayment = pay;
    }

    @JavascriptInterface
    public void goToAuthentication() {
        try {
            Intent intent = new Intent(activity, AuthenticationActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showUnderAgeWarning() {
        try {
            Intent intent = new Intent(activity, AuthenticationActivity.class);
            // The same screen as goToAuthentication, with an extra flag that asks it to show the
            // under-age tip.
            intent.putExtra("key_show_under_age_tip", true);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeWebView(String data) {
        // Does nothing when the activity is already gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            try {
                JSONObject tabJson = new JSONObject(data);
                // A missing "tab" key posts tab -1. Invalid JSON posts no event, but the finally
                // block still closes the page.
                int tab = tabJson.optInt("tab", -1);
                ChangeSignInTabEvent changeSignInTabEvent = new ChangeSignInTabEvent();
                changeSignInTabEvent.tab = tab;
                EventBus.getDefault().post(changeSignInTabEvent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                activity.finish();
            }
        }
    }

    @JavascriptInterface
    public void addRefererHeader(String wxpayUrl, String referer) {
        // Both values must be non-empty; otherwise the URL and referer stored earlier stay as they
        // were.
        if (TextUtils.isEmpty(wxpayUrl) || TextUtils.isEmpty(referer)) {
            return;
        }
        mWxpayUrl = wxpayUrl;
        mReferer = referer;
    }

    // 缓存支付页面的url
    @JavascriptInterface
    public void cachePayPageUrl(String payPageUrl) {
        // Stored as given, so null or empty replaces any earlier URL.
        mPayPageUrl = payPageUrl;
    }
}
