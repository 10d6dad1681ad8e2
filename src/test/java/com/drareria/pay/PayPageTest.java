/*
 * Robolectric tests of PayActivity: the URL and cookie it loads, the data its "pay" bridge
 * (PayJSObject) gives the page, how its WebViewClient handles WeChat and other links, and how each
 * channel's answer becomes a PayClient.payResult code. The channels covered are Alipay PayTask,
 * UnionPay, IpaynowPlugin and the wap result. set() writes static fields of the pay SDK classes
 * through reflection to choose their answers, and the @After method puts back the unpaid answers
 * after every test. open() signs in through the real SigninActivity dialog before building
 * PayActivity. result() resets payResult, runs one bridge call and returns "success:info" once the
 * activity's handler has written it.
 */
package com.drareria.pay;

import static com.zykj.wujin.AppRunner.count;
import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.drareria.pay.utils.EncryptionUtils;
import com.elnezo.account.SignInFragment;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.elnezo.util.Utils;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.unionpay.UPPayStandInActivity;
import com.zykj.wujin.AppRunner;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The pay page (PayActivity) and what its page calls on the "pay" bridge, channel by channel. */
@RunWith(AppRunner.class)
public class PayPageTest {

    /** Sets a pay stand-in's answer (another unpaid one, or the vendor's paid one). */
    public static void set(Class<?> c, String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared on c itself and throws NoSuchFieldException
        // otherwise. The null target in set means the field must be static.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Puts back the unpaid answers after each test, so paid values set by one test cannot reach
     * the next: status "6001", respCode "02", an empty errorCode and the cancel message.
     */
    @After
    public void unpaid() throws Exception {
        set(PayTask.class, "status", "6001");
        set(IpaynowPlugin.class, "respCode", "02");
        set(IpaynowPlugin.class, "errorCode", "");
        set(IpaynowPlugin.class, "respMsg", "用户取消支付");
    }

    public static StandInServer.Acct account(String phone) {
        // The name is "pay" plus nanoTime modulo 10^8. The password "secret12" is the one signIn
        // types.
        StandInServer.Acct a = StandInServer.addAccount("pay" + System.nanoTime() % 100000000, "secret12");
        // An empty phone leads to the bind-phone prompt after payment, as
        // paidWithoutPhoneAsksToBindPhone shows.
        a.phone = phone;
        return a;
    }

    /** Signs the account in through the SDK's own dialog (password tab) of the SigninActivity the intent opens. */
    public static FragmentActivity signIn(Intent intent, StandInServer.Acct a) throws Exception {
        FragmentActivity s = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        // Finds the dialog fragment by its "dialog" tag and switches it to the password tab.
        // Idling the main looper makes the child fragment transaction run before the children are
        // searched.
        Fragment d = s.getSupportFragmentManager().findFragmentByTag("dialog");
        d.getView().findViewById(Utils.getId(s, "tv_password_title")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View v = null;
        // Keeps the view of the last SignInFragment child. If there is none, v stays null and the
        // next line throws.
        for (Fragment f : d.getChildFragmentManager().getFragments()) if (f instanceof SignInFragment) v = f.getView();
        ((EditText) v.findViewById(Utils.getId(s, "et_username"))).setText(a.name);
        ((EditText) v.findViewById(Utils.getId(s, "et_password"))).setText("secret12");
        v.findViewById(Utils.getId(s, "tv_signin")).performClick();
        // Waits for the asynchronous sign-in, then returns the SigninActivity.
        until(() -> Account.getExistedInstance().isLocalAccountSignin(s));
        return s;
    }

    static PayActivity open(StandInServer.Acct a) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn(new Intent(app, SigninActivity.class).putExtra("gameid", "1001"), a);
        // Builds the order intent. list "order-1", money "6.0", gameid "1001" and debug true come
        // back from getListInfo as idThird, fee, gameId and debug 1.
        Intent i = new Intent(app, PayActivity.class).putExtra("list", "order-1").putExtra("money", "6.0")
                .putExtra("gameid", "1001").putExtra("debug", true);
        return Robolectric.buildActivity(PayActivity.class, i).setup().get();
    }

    static WebView web(Activity p) {
        return (WebView) p.findViewById(Utils.getId(p, "web"));
    }

    static PayJSObject js(Activity p) {
        // Returns the object the WebView registered under the name "pay". After the WebView leaves
        // the pay page this is null and the cast passes null along.
        return (PayJSObject) shadowOf(web(p)).getJavascriptInterface("pay");
    }

    /** Runs a page call, waits for PayActivity's handler and gives "what:info"; an unpaid result reloads the page. */
    static String result(PayActivity p, Runnable call) throws Exception {
        // -1 marks "no result yet". The tests see 0, 1 and 2 once the handler writes a value.
        PayClient.payResult.success = -1;
        PayClient.payResult.info = null;
        // Loads a blank page first. The URL check after an unpaid result then shows a new reload
        // of PayActivity.URL, not a page left over from before.
        web(p).loadUrl("about:blank");
        call.run();
        until(() -> PayClient.payResult.success != -1);
        // Every result other than 1 must reload the pay page.
        if (PayClient.payResult.success != 1) assertEquals(PayActivity.URL, shadowOf(web(p)).getLastLoadedUrl());
        return PayClient.payResult.success + ":" + PayClient.payResult.info;
    }

    static String lastPayType(Activity p) {
        // Returns "lastpaytype" from the default preferences, or an empty string until a paid
        // result saves it.
        return PreferenceManager.getDefaultSharedPreferences(p).getString("lastpaytype", "");
    }

    @Test
    public void pageLoadsAndBridgeGivesOrderUserAndCoins() throws Exception {
        StandInServer.Acct a = account("13800002222");
        a.coin = 30;
        PayActivity p = open(a);
        // The loaded URL must be SURL plus sdkver=41, sysver set to the device SDK level, and an
        // empty channel.
        assertEquals(PayActivity.SURL + "&sdkver=41&sysver=" + Build.VERSION.SDK_INT + "&channel=", shadowOf(web(p)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(PayActivity.URL).contains("I="));
        assertEquals(View.GONE, p.findViewById(Utils.getId(p, "ib_closebutton2")).getVisibility());
        PayJSObject js = js(p);
        JSONObject o = new JSONObject(js.getListInfo());
        // Joins the fields with "|" into one string so a single assert checks them all, for
        // example "6.0|order-1|…|1001|1|30|YW".
        assertEquals("6.0|order-1|" + a.uid + "|" + a.name + "|" + a.passid + "|1001|1|30|YW", o.getString("fee") + "|" + o.getString("idThird")
                + "|" + o.getString("userId") + "|" + o.getString("userName") + "|" + o.getString("passId") + "|" + o.getString("gameId")
                + "|" + o.getInt("debug") + "|" + o.getString("coinNum") + "|" + o.getString("platform"));
        // feeCheck is Utils.strCode of the fee times 100: 6.0 gives "600.0".
        assertEquals(Utils.strCode("600.0"), o.getString("feeCheck"));
        assertEquals("41", new JSONObject(o.getString("terminal")).getString("sdkVerCode"));
        assertFalse(o.getString("voucherInfo").isEmpty());
        o = new JSONObject(js.getInfoForbuyCoin());
        assertEquals("YW|" + a.uid + "|" + a.passid + "|1001|1", o.getString("platform") + "|" + o.getString("userId") + "|"
                + o.getString("passId") + "|" + o.getString("gameId") + "|" + o.getInt("debug"));
        a.coin = 45;
        // The refresh is asynchronous, so until waits for user-info field 11 to read "45" before
        // the cached JSON is checked.
        js.reflushUserCoin();
        until(() -> "45".equals(Account.getExistedInstance().getUserInfo(11, p)));
        assertEquals(45, new JSONObject(js.getListInfoCache()).getInt("coinNum"));
        a.coin = 60; // the page's bridge thread gets the count the server gives now, not the last one
        String[] got = new String[1];
        // Calls the bridge from a separate thread, as the page does. It must return the coin count
        // the server holds now (60), not the cached 45.
        new Thread(() -> got[0] = js.getListInfoCache()).start();
        until(() -> got[0] != null);
        assertEquals(60, new JSONObject(got[0]).getInt("coinNum"));
        String choose = "http://pay-center.example/index.php?c=pay&d=choose";
        js.cachePayPageUrl(choose);
        js.addRefererHeader("wx.tenpay.example/pay", "http://pay-center.example/");
        WebViewClient c = shadowOf(web(p)).getWebViewClient();
        // A weixin: link is intercepted. With no WeChat installed, a toast appears and the page
        // cached by cachePayPageUrl is loaded again.
        assertTrue(c.shouldOverrideUrlLoading(web(p), "weixin://wap/pay?prepayid=1"));
        assertEquals("请安装微信|" + choose, ShadowToast.getTextOfLatestToast() + "|" + shadowOf(web(p)).getLastLoadedUrl());
        // A tenpay link is loaded with the Referer given to addRefererHeader for that host.
        assertTrue(c.shouldOverrideUrlLoading(web(p), "https://wx.tenpay.example/pay?id=1"));
        assertEquals("http://pay-center.example/", shadowOf(web(p)).getLastAdditionalHttpHeaders().get("Referer"));
        assertNull(shadowOf(web(p)).getJavascriptInterface("pay")); // another site's page gets no bridge
        assertTrue(c.shouldOverrideUrlLoading(web(p), "weixin://wap/pay?prepayid=1")); // no WeChat: back to the pay page
        assertEquals(js, js(p));
    }

    @Test
    public void alipayAnswersMapToPayCodes() throws Exception {
        PayActivity p = open(account("13800003333"));
        // Encodes the order with EncryptionUtils.strCode, in the form the page passes to the
        // bridge.
        String order = EncryptionUtils.strCode("out_trade_no=\"order-1\"&total_fee=\"6.00\"");
        // How PayTask status maps to a code: the default "6001", "4000" and the unknown "1234" all
        // give code 2, each with its own message. The non-numeric "x" gives code 0 with the
        // unknown-error message.
        assertEquals("2:用户中途取消", result(p, () -> js(p).payUseAlipay(order)));
        set(PayTask.class, "status", "4000");
        assertEquals("2:订单支付失败", result(p, () -> js(p).payUseAlipay(order)));
        set(PayTask.class, "status", "1234");
        assertEquals("2:未知错误", result(p, () -> js(p).payUseAlipay(order)));
        set(PayTask.class, "status", "x");
        assertEquals("0:未知错误", result(p, () -> js(p).payUseAlipay(order)));
        // No Alipay answer in this test closes the page or saves a last pay type.
        assertFalse(p.isFinishing());
        assertEquals("", lastPayType(p));
    }

    @Test
    public void unionPayCancelFailAndSuccessWithCallbackPage() throws Exception {
        PayActivity p = open(account("13800004444"));
        String tn = EncryptionUtils.strCode("{\"tn\":\"tn-1\",\"usetestmode\":true}");
        Intent[] up = new Intent[1];
        // The bridge call starts the UnionPay activity for a result. The test builds
        // UPPayStandInActivity from that intent and hands its result code and data back to
        // PayActivity.
        Runnable pay = () -> {
            js(p).payUseUnionPaySdk(tn);
            up[0] = shadowOf(p).getNextStartedActivityForResult().intent;
            Activity u = Robolectric.buildActivity(UPPayStandInActivity.class, up[0]).setup().get();
            shadowOf(p).receiveResult(up[0], shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        };
        // With no pay_result set by the test, the round trip gives code 0 with info "cancel".
        assertEquals("0:cancel", result(p, pay));
        // For the payload carrying "usetestmode":true, the started intent holds tn "tn-1" and mode
        // "01".
        assertEquals("tn-1|01", up[0].getStringExtra("tn") + "|" + up[0].getStringExtra("mode"));
        // These results skip the UnionPay activity and are handed to PayActivity directly:
        // pay_result "fail" gives code 2.
        assertEquals("2:fail", result(p, () -> shadowOf(p).receiveResult(up[0], Activity.RESULT_OK,
                new Intent().putExtra("pay_result", "fail"))));
        String back = "http://pay-center.example/index.php?c=pay&d=done&order=order-1";
        CookieManager.getInstance().setCookie(PayActivity.URL, "chongzhiCallbackUrl=" + URLEncoder.encode(back, "UTF-8"));
        // Baseline for the coin-count request that a paid UnionPay result sends.
        int coinAsks = count("d", "getUserCoinNum");
        assertEquals("1:success", result(p, () -> shadowOf(p).receiveResult(up[0], Activity.RESULT_OK,
                new Intent().putExtra("pay_result", "success"))));
        assertEquals(back, shadowOf(web(p)).getLastLoadedUrl());
        assertEquals("unionpaysdk", lastPayType(p));
        until(() -> count("d", "getUserCoinNum") > coinAsks);
        // Unlike a paid Ipaynow result, a paid UnionPay result leaves the page open.
        assertFalse(p.isFinishing());
    }

    @Test
    public void ipaynowCodesAndPaidClosesThePage() throws Exception {
        PayActivity p = open(account("13800005555"));
        String data = EncryptionUtils.strCode("mhtOrderNo=order-1&mhtOrderAmt=600");
        // How IpaynowPlugin answers map: respCode "02" gives code 2 with respMsg as info. "01"
        // with "PE007" or "PE008" gives code 2 and its own toast. "03" gives code 2. "00" gives
        // code 1 with respMsg, saves "wxipaynow" as the last pay type and finishes the page.
        assertEquals("2:用户取消支付", result(p, () -> js(p).payUseIpaynow(data)));
        set(IpaynowPlugin.class, "respCode", "01");
        set(IpaynowPlugin.class, "errorCode", "PE007");
        assertTrue(result(p, () -> js(p).payUseIpaynow(data)).startsWith("2:"));
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        set(IpaynowPlugin.class, "errorCode", "PE008");
        result(p, () -> js(p).payUseIpaynow(data));
        assertEquals("微信版本过低，请先升级", ShadowToast.getTextOfLatestToast());
        set(IpaynowPlugin.class, "respCode", "03");
        assertTrue(result(p, () -> js(p).payUseIpaynow(data)).startsWith("2:"));
        set(IpaynowPlugin.class, "respCode", "00");
        set(IpaynowPlugin.class, "errorCode", "");
        set(IpaynowPlugin.class, "respMsg", "交易成功");
        assertEquals("1:交易成功", result(p, () -> js(p).payUseIpaynow(data)));
        assertEquals("wxipaynow", lastPayType(p));
        assertTrue(p.isFinishing());
    }

    @Test
    public void paidWithoutPhoneAsksToBindPhone() throws Exception {
        // With an empty phone, a paid wap result shows a dialog. Its tv_binding button starts
        // FloatingActivity with type "bindPhone" and closes the dialog but leaves the page open.
        PayActivity p = open(account(""));
        assertEquals("1:ok", result(p, () -> js(p).wapPayResult(1, "ok")));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(Utils.getId(p, "tv_binding")).performClick();
        Intent bind = shadowOf(p).getNextStartedActivity();
        assertEquals(FloatingActivity.class.getName() + "|bindPhone", bind.getComponent().getClassName() + "|" + bind.getStringExtra("type"));
        assertFalse(d.isShowing() || p.isFinishing());
        // A second paid result shows the dialog again. Its tv_cancle button finishes the page.
        result(p, () -> js(p).wapPayResult(1, "ok"));
        ShadowDialog.getLatestDialog().findViewById(Utils.getId(p, "tv_cancle")).performClick();
        assertTrue(p.isFinishing());
    }
}
