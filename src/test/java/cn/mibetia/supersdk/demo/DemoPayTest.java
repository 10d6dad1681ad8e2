package cn.mibetia.supersdk.demo;

import static com.zykj.wujin.AppRunner.count;
import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.drareria.pay.PayActivity;
import com.drareria.pay.PayJSObject;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.model.Account;
import com.elnezo.util.Utils;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Issue 4: the demo's Pay button through sign-in, PayClient and the pay page, back to the game. */
@RunWith(AppRunner.class)
public class DemoPayTest {

    static Intent next() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Signs in through the SDK's own dialog (password tab) in the SigninActivity the intent opens. */
    public static void signIn(Intent intent, String name, String pwd) throws Exception {
        FragmentActivity s = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        android.support.v4.app.Fragment d = s.getSupportFragmentManager().findFragmentByTag("dialog");
        d.getView().findViewById(Utils.getId(s, "tv_password_title")).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = null;
        for (android.support.v4.app.Fragment f : d.getChildFragmentManager().getFragments())
            if (f instanceof com.elnezo.account.SignInFragment) root = f.getView();
        ((EditText) root.findViewById(Utils.getId(s, "et_username"))).setText(name);
        ((EditText) root.findViewById(Utils.getId(s, "et_password"))).setText(pwd);
        root.findViewById(Utils.getId(s, "tv_signin")).performClick();
        try { until(() -> s.isFinishing()); } catch (AssertionError e) {
            for (java.util.Map<String,String> m : StandInServer.received) System.out.println("REQ " + m);
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            System.out.println("SIGNED " + Account.getExistedInstance().isLocalAccountSignin(s) + " phone " + Account.getExistedInstance().hasPhone(s));
            throw e; }
    }

    @Test
    public void payButtonSignsInOpensThePayPageAndReportsCancel() throws Exception {
        MainActivity a = StartTest.launch("9527");
        EditText price = (EditText) a.findViewById(R.id.ewan_supersdk_activity_login_tip_layout);
        View pay = a.findViewById(R.id.ewan_supersdk_activity_login_pwd_et);
        price.setText("");
        pay.performClick();
        assertEquals("支付金额", ShadowToast.getTextOfLatestToast());
        price.setText("0");
        pay.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        String name = "pay" + System.nanoTime() % 1000000;
        StandInServer.addAccount(name, "secret12").phone = "13800001111";
        price.setText("6");
        pay.performClick();
        Intent si = next();
        assertEquals(SigninActivity.class.getName(), si.getComponent().getClassName());
        signIn(si, name, "secret12");
        Intent pi = next();
        assertEquals(PayActivity.class.getName(), pi.getComponent().getClassName());
        assertEquals("6.0", pi.getStringExtra("money"));
        PayActivity p = Robolectric.buildActivity(PayActivity.class, pi).setup().get();
        WebView web = (WebView) p.findViewById(Utils.getId(p, "web"));
        assertEquals(PayActivity.URL, shadowOf(web).getLastLoadedUrl());
        until(() -> StandInServer.last("saveLog").get("data").contains("\"action\":\"4\""));
        System.out.println("LOG " + StandInServer.last("saveLog"));
        PayJSObject js = (PayJSObject) shadowOf(web).getJavascriptInterface("pay");
        System.out.println("LIST " + js.getListInfo());
        js.closePage();
        until(() -> "Demo:取消支付！".equals(ShadowToast.getTextOfLatestToast()));
    }
}
