/*
 * Drives the demo's pay button under Robolectric against StandInServer: refused prices, sign-in
 * before the first payment, the pay page's extras and its saveLog report, a cancel, then a paid
 * retry with its gold toast. A second test calls SuperPlatform.pay directly and records each
 * listener callback in order. The helper next waits both for the started activity and for the SDK
 * thread that blocks on it, so the test acts only once that thread waits. The @After step resets
 * PayTask's status between tests.
 */
package cn.mibetia.supersdk.demo;

import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.mibetia.supersdk.open.PayInfo;
import cn.mibetia.supersdk.open.SuperPayListener;
import cn.mibetia.supersdk.open.SuperPlatform;

import com.alipay.sdk.app.PayTask;
import com.drareria.pay.PayActivity;
import com.drareria.pay.PayJSObject;
import com.drareria.pay.PayPageTest;
import com.drareria.pay.utils.EncryptionUtils;
import com.elnezo.account.SigninActivity;
import com.elnezo.util.Utils;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The demo's Pay button through SuperPlatform, PayClient, sign-in and the pay page, back to the game. */
@RunWith(AppRunner.class)
public class DemoPayTest {

    @After
    public void unpaid() throws Exception {
        // PayTask's status goes back to 6001 after every test, so the 9000 set mid-test does not
        // reach the next one.
        PayPageTest.set(PayTask.class, "status", "6001");
    }

    /** The next screen started, once the SDK thread that started it waits for it to close (waiter: its class). */
    static Intent next(Class<?> cls, String waiter) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] i = new Intent[1];
        // A one-element array, because the lambda cannot assign a local; each poll removes one
        // recorded start.
        until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        // Matches a WAITING thread whose stack has a frame of an inner class of waiter, such as
        // "PayClient$" followed by the inner class name.
        until(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
                && Arrays.toString(e.getValue()).contains(waiter + "$")));
        return i[0];
    }

    static boolean goldToast(String gold) {
        Application app = RuntimeEnvironment.getApplication();
        for (Toast t : shadowOf(app).getShownToasts()) {
            // Toasts with no custom view are passed over; the gold field is found by the resource
            // name tv_gold through Utils.getId.
            TextView v = t.getView() == null ? null : (TextView) t.getView().findViewById(Utils.getId(app, "tv_gold"));
            if (v != null && gold.equals(v.getText().toString())) return true;
        }
        return false;
    }

    @Test
    public void payButtonSignsInOpensThePayPageAndReportsCancelThenPaid() throws Exception {
        MainActivity a = StartTest.launch("9527");
        EditText price = (EditText) a.findViewById(R.id.ewan_supersdk_activity_login_tip_layout);
        View pay = a.findViewById(R.id.ewan_supersdk_activity_login_pwd_et);
        price.setText("");
        pay.performClick();
        assertEquals("支付金额", ShadowToast.getTextOfLatestToast());
        // A zero price must start no screen at all.
        price.setText("0");
        pay.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        StandInServer.Acct acct = PayPageTest.account("13800001111");
        price.setText("6");
        pay.performClick();
        // With no signed-in user the first click opens sign-in, and the pay page follows only
        // after it.
        PayPageTest.signIn(next(SigninActivity.class, "UserClient"), acct);
        Intent pi = next(PayActivity.class, "PayClient");
        // The three extras joined with '|': the price 6 arrives as "6.0" and the game id as 1001.
        assertEquals("20130412191122-001-001|6.0|1001", pi.getStringExtra("list") + "|" + pi.getStringExtra("money") + "|" + pi.getStringExtra("gameid"));
        PayActivity p = Robolectric.buildActivity(PayActivity.class, pi).setup().get();
        WebView web = (WebView) p.findViewById(Utils.getId(p, "web"));
        assertEquals(PayActivity.URL, shadowOf(web).getLastLoadedUrl());
        // A saveLog request must carry action 4 with this user's uid and the trade id before the
        // page is closed.
        until(() -> StandInServer.last("saveLog").get("data").contains("{\"action\":\"4\",\"uid\":\"" + acct.uid + "\",\"tradeId\":\"20130412191122-001-001\"}"));
        ((PayJSObject) shadowOf(web).getJavascriptInterface("pay")).closePage();
        until(() -> "Demo:取消支付！".equals(ShadowToast.getTextOfLatestToast()));

        // Already signed in, so this click goes straight to the pay page.
        pay.performClick();
        PayActivity p2 = Robolectric.buildActivity(PayActivity.class, next(PayActivity.class, "PayClient")).setup().get();
        PayJSObject js = (PayJSObject) shadowOf((WebView) p2.findViewById(Utils.getId(p2, "web"))).getJavascriptInterface("pay");
        // Status 9000 is set before payUseAlipay runs, and with it the test expects the completion
        // toast.
        PayPageTest.set(PayTask.class, "status", "9000");
        js.canShowGold("6");
        js.payUseAlipay(EncryptionUtils.strCode("out_trade_no=\"20130412191122-001-001\"&total_fee=\"6.00\""));
        // Both are needed: the game's completion toast and a toast whose tv_gold shows 60 for the
        // price 6.
        until(() -> ShadowToast.showedToast("Demo:支付完成！") && goldToast("60"));
        assertEquals("https", StandInServer.last("getGoldNum").get("scheme")); // account and gold go encrypted
        assertEquals(true, p2.isFinishing());
    }

    @Test
    public void platformRefusesZeroPriceAndMissingOrderAndCancelsWhenSignInIsClosed() throws Exception {
        MainActivity a = StartTest.launch("9527");
        final List<String> got = new ArrayList<String>();
        SuperPayListener l = new SuperPayListener() {
            public void onComplete() { got.add("complete"); }
            public void onCancel() { got.add("cancel"); }
            public void onFail(String msg) { got.add("fail " + msg); }
        };
        PayInfo info = new PayInfo();
        info.setCutsomInfo("order-2");
        // No price set yet: the listener gets fail 4.
        SuperPlatform.getInstance().pay(a, info, l);
        info.setPrice(6);
        info.setCutsomInfo("");
        // Price 6 but an empty order string: fail 3.
        SuperPlatform.getInstance().pay(a, info, l);
        info.setCutsomInfo("order-2");
        // With both set the call reaches sign-in, and closing that dialog gives cancel.
        SuperPlatform.getInstance().pay(a, info, l);
        FragmentActivity s = Robolectric.buildActivity(SigninActivity.class, next(SigninActivity.class, "UserClient")).setup().get();
        s.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(Utils.getId(s, "ib_closebutton1")).performClick();
        // Callbacks can arrive from SDK threads, so the test polls until all three are in.
        until(() -> got.size() == 3);
        assertEquals(Arrays.asList("fail 4", "fail 3", "cancel"), got);
    }
}
