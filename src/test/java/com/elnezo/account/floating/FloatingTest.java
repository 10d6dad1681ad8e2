/*
 * Drives FloatingActivity, the user centre, through its tabs and pages in Robolectric against
 * StandInServer. Each test signs in, opens the activity with a "type" extra and reads the visible
 * fragment, its views and WebView shadows. It then checks both the screen and the requests and
 * account state StandInServer recorded. The static helpers are shared by every test: open builds a
 * fully set-up activity, shown idles the main looper before picking the visible fragment, and
 * toastAfter clears old toasts before clicking. Server answers arrive off the main thread, so
 * waits go through until rather than fixed sleeps, except where a tap debounce needs real elapsed
 * time.
 */
package com.elnezo.account.floating;

import static cn.mibetia.supersdk.demo.UserCentreTest.signIn;
import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drareria.pay.utils.EncryptionUtils;
import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.WebViewActivity;
import com.elnezo.account.floating.fragment.BindTelFragment;
import com.elnezo.account.floating.fragment.ChangePasswordFragment;
import com.elnezo.account.floating.fragment.EventFragment;
import com.elnezo.account.floating.fragment.GiftFragment;
import com.elnezo.account.floating.fragment.PrivateFragment;
import com.elnezo.account.floating.fragment.VoucherFragment;
import com.elnezo.account.floating.image.DownloadImgUtils;
import com.elnezo.account.model.Account;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The user centre (FloatingActivity), its tabs and pages, against the stand-in. */
@RunWith(AppRunner.class)
public class FloatingTest {

    /**
     * setup() runs create, start and resume, so the first tab's fragment transaction has been
     * queued by the time the activity is returned.
     */
    static FloatingActivity open(String type) {
        return Robolectric.buildActivity(FloatingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FloatingActivity.class).putExtra("type", type)).setup().get();
    }

    /**
     * Returns the last fragment in manager order that is not hidden, or null when there is none.
     * The looper is idled first, because otherwise a just-committed tab switch would not be
     * visible yet.
     */
    static Fragment shown(FloatingActivity a) {
        shadowOf(Looper.getMainLooper()).idle(); // fragment transactions run on the main looper
        Fragment shown = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (!f.isHidden()) shown = f;
        return shown;
    }

    static View view(Fragment f, int id) {
        // Throws a NullPointerException if the fragment has no view, for example when it is
        // detached.
        return f.getView().findViewById(id);
    }

    static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /**
     * Typing with setText still fires any TextWatcher on the field, so enable rules tied to the
     * text are exercised.
     */
    static void type(Fragment f, int id, String s) {
        ((TextView) view(f, id)).setText(s);
    }

    static String url(Fragment f) {
        // Reads the URL last handed to loadUrl on the fragment's R.id.web WebView, not what a real
        // page would show after redirects.
        return shadowOf((WebView) view(f, R.id.web)).getLastLoadedUrl();
    }

    static String toastAfter(View click) throws Exception {
        // The reset is needed so that a toast left over from an earlier step cannot satisfy the
        // wait below.
        ShadowToast.reset();
        click.performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensOnTheTabItsTypeNames() throws Exception {
        signIn();
        // Each row pairs a "type" extra with the fragment class the activity must show first. An
        // unknown type is checked separately and must show no fragment at all.
        Object[][] cases = {{"个人中心", PrivateFragment.class}, {"礼包", GiftFragment.class}, {"代金券", VoucherFragment.class},
                {"活动", EventFragment.class}, {"bindPhone", BindTelFragment.class}};
        for (Object[] c : cases) assertEquals(c[1], shown(open((String) c[0])).getClass());
        assertNull(shown(open("other")));
        // Switching tabs away and back shows that the bind page is not reopened when the personal
        // tab is checked later.
        FloatingActivity a = open("bindPhone");
        ((View) a.findViewById(R.id.rb_gift)).performClick();
        ((View) a.findViewById(R.id.rb_private)).performClick();
        assertEquals(PrivateFragment.class, shown(a).getClass()); // bindPhone opens the bind page once only
        a = open("个人中心");
        a.gotoBindPhone(); // asked for while the personal tab is checked
        assertEquals(BindTelFragment.class, shown(a).getClass());
        // The qualifier change applies to activities built after this call. Only the landscape
        // gift tab is checked for a visible title.
        RuntimeEnvironment.setQualifiers("+land");
        a = open("礼包");
        assertEquals(View.VISIBLE, view(shown(a), R.id.tv_title).getVisibility());
    }

    @Test
    public void personalTabShowsTheAccountAndOpensItsPages() throws Exception {
        // The nanoTime suffix gives a fresh account name, so state left by other tests cannot
        // match.
        String me = "uc" + System.nanoTime();
        StandInServer.addAccount(me, "secret1").coin = 250000;
        signIn(me);
        FloatingActivity a = open("个人中心");
        Fragment p = shown(a);
        assertEquals(me, text(p, R.id.tv_2345title));
        // Worked example: 250000 coins are shown in units of ten thousand, 250000 / 10000 = 25.0,
        // hence "25.0万".
        assertEquals("25.0万", text(p, R.id.tv_zhangyubi));
        assertEquals("去认证", text(p, R.id.tv_set_real_name));
        assertEquals("立即绑定", text(p, R.id.tv_hasPhone));
        assertEquals("实名认证", ((TextView) a.findViewById(R.id.authentication)).getText().toString());
        ImageView av = (ImageView) a.findViewById(R.id.avartar);
        Bitmap icon = ((BitmapDrawable) a.getResources().getDrawable(R.drawable._2345icon)).getBitmap();
        // The wait ends once the avatar bitmap differs from the bundled icon, meaning the
        // downloaded image has replaced the placeholder.
        until(() -> ((BitmapDrawable) av.getDrawable()).getBitmap() != icon); // the avatar from the stand-in
        String avatar = Account.getExistedInstance().getUserInfo(6, a).replace("http:", "https:"); // more than the first reads hold
        assertNotNull(DownloadImgUtils.downloadImgByUrl(avatar, av));
        view(p, R.id.rl_customer).performClick();
        // Each page opens on top of the personal tab inside the same activity, and back returns to
        // the very same fragment instance.
        assertTrue(url(shown(a)).contains("d=kefuS"));
        a.onBackPressed();
        assertEquals(p, shown(a));
        view(p, R.id.rl_pay).performClick();
        assertTrue(url(shown(a)).contains("d=buyCoin&screenType=s&sdkver=41"));
        // The buy-coin page exposes a JavaScript interface named "pay", which the next test
        // follows across navigations.
        assertNotNull(shadowOf((WebView) view(shown(a), R.id.web)).getJavascriptInterface("pay"));
        a.onBackPressed();
        assertEquals(p, shown(a));
        view(p, R.id.rl_real_name).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), i.getComponent().getClassName());
        // Opening real-name authentication from this row carries no "key_show_authen_info" extra.
        assertFalse(i.hasExtra("key_show_authen_info"));
    }

    @Test
    public void buyCoinPageKeepsItsBridgeToItsSiteAndShowsTheErrorView() throws Exception {
        signIn();
        FloatingActivity a = open("个人中心");
        view(shown(a), R.id.rl_pay).performClick();
        Fragment p = shown(a);
        WebView web = (WebView) view(p, R.id.web);
        WebViewClient c = shadowOf(web).getWebViewClient();
        Object js = shadowOf(web).getJavascriptInterface("pay");
        shadowOf(a).clearNextStartedActivities();
        // The intent: URL is consumed (true) and no activity is started from it.
        assertTrue(c.shouldOverrideUrlLoading(web, "intent:#Intent;component=com.zykj.wujin/cn.mibetia.supersdk.demo.MainActivity;end"));
        assertNull(shadowOf(a).getNextStartedActivity()); // a link naming a screen of the game is not started as it is
        // A foreign host is left to the WebView (false) and loses the bridge. A pay-host URL
        // restores the same bridge object.
        assertFalse(c.shouldOverrideUrlLoading(web, "https://other.example/pay"));
        assertNull(shadowOf(web).getJavascriptInterface("pay")); // a page of another site gets no bridge
        assertFalse(c.shouldOverrideUrlLoading(web, "https://pay.example/index.php?c=pay&d=choose"));
        assertEquals(js, shadowOf(web).getJavascriptInterface("pay"));
        // another site, then the pay server can't be reached: the error view stays until its button loads the page again
        c.shouldOverrideUrlLoading(web, "https://other.example/pay");
        // The sequence below goes: blank page, a host-lookup error (-2 is
        // WebViewClient.ERROR_HOST_LOOKUP), then progress reaching 100. After that the error view
        // must still be showing.
        web.loadUrl("about:blank");
        c.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://other.example/pay");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals("about:blank|" + View.VISIBLE, url(p) + "|" + view(p, R.id.no_data).getVisibility());
        view(p, R.id.no_data_retry).performClick();
        // The clock is advanced by a second so that work posted by the retry button, including
        // short delays, gets to run before progress is reported.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(url(p).contains("d=buyCoin") && web.getVisibility() == View.VISIBLE);
        assertEquals(js, shadowOf(web).getJavascriptInterface("pay"));
    }

    @Test
    public void changePasswordKeepsTheFieldRulesAndTheServerAnswer() throws Exception {
        String me = signIn();
        // The account value at index 15 is kept to prove it changes after a successful change of
        // password.
        String cookie = Account.getExistedInstance().getUserInfo(15, RuntimeEnvironment.getApplication());
        FloatingActivity a = open("个人中心");
        Fragment p = shown(a);
        view(p, R.id.rl_showpassword).performClick();
        Fragment c = shown(a);
        assertEquals(ChangePasswordFragment.class, c.getClass());
        View submit = view(c, R.id.tv_submit_password);
        assertFalse(submit.isEnabled());
        // Each row holds the old password, the new one, its repeat, and the expected toast. "abc"
        // is 3 characters (too short) and the long one is 17 (too long). The wrong-old-password
        // row must come before the success row, because success replaces "secret1" and closes the
        // page.
        String[][] cases = {{"secret1", "abcdef", "abcdeg", "两次新密码不一致"}, {"secret1", "abc", "abc", "您输入的密码位数过短"},
                {"secret1", "a234567890123456x", "a234567890123456x", "您输入的密码位数过长"}, {"wrong1", "abcdef", "abcdef", "原密码错误"},
                {"secret1", "abcdef", "abcdef", "密码修改成功"}};
        for (String[] k : cases) {
            type(c, R.id.tv_old_password, k[0]);
            type(c, R.id.tv_password, k[1]);
            type(c, R.id.tv_password_again, k[2]);
            // The submit button starts disabled and is enabled once the three fields hold text.
            assertTrue(submit.isEnabled());
            assertEquals(k[3], toastAfter(submit));
        }
        // After the successful change the page closes back to the personal tab.
        assertEquals(p, shown(a));
        assertEquals(StandInServer.last("password").get("password_new"), "abcdef");
        assertFalse(cookie.equals(Account.getExistedInstance().getUserInfo(15, a)));
        // StandInServer keeps the lowercase MD5 of the new password.
        assertEquals(StandInServer.accounts.get(me).pwdMd5, com.drareria.pay.utils.MD5Utils.string2MD5("abcdef").toLowerCase());
    }

    @Test
    public void bindThenChangePhoneWithCodesFromTheServer() throws Exception {
        String me = signIn();
        // Worked example: nanoTime % 100000000 = 56789012 gives "13956789012". phone2 swaps the
        // prefix to give "13856789012".
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L), phone2 = "138" + phone.substring(3);
        FloatingActivity a = open("bindPhone");
        Fragment b = shown(a);
        View send = view(b, R.id.tv_send_code), next = view(b, R.id.tv_next_step);
        send.performClick();
        // With an empty phone number the error is shown inline and no toast appears.
        assertEquals("手机号错误", text(b, R.id.tv_error_hint));
        type(b, R.id.et_tel, phone);
        assertEquals("验证码已发送", toastAfter(send));
        assertEquals(phone, StandInServer.last("sendBindCode").get("phone"));
        assertFalse(send.isEnabled());
        // The typed code is always different from the server's, whichever of the two values the
        // server chose.
        type(b, R.id.et_code, "000000".equals(StandInServer.smsCode(phone)) ? "111111" : "000000");
        next.performClick();
        // The next button is disabled while a check runs, so waiting for it to come back means the
        // server has answered.
        until(() -> next.isEnabled());
        assertEquals("验证码错误", text(b, R.id.tv_error_hint));
        type(b, R.id.et_code, StandInServer.smsCode(phone));
        next.performClick();
        until(() -> view(b, R.id.bind_success_layout).getVisibility() == View.VISIBLE);
        assertEquals(phone, StandInServer.last("bind").get("phone"));
        assertEquals(phone, StandInServer.accounts.get(me).phone);
        assertTrue(Account.getExistedInstance().hasPhone(a));
        // Three seconds after success the bind page gives way to the personal tab.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Fragment p = shown(a);
        assertEquals(PrivateFragment.class, p.getClass());
        // Worked example for the masking: "13956789012" shows as "139" + "****" + "9012".
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(p, R.id.tv_hasPhone));
        // change: a code to the old phone, checked, then a code to the new one
        view(p, R.id.rl_phone_number).performClick();
        assertEquals(b, shown(a));
        assertEquals("验证码已发送", toastAfter(send));
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS); // the resend countdown ends first
        assertTrue(send.isEnabled());
        type(b, R.id.et_code, StandInServer.smsCode(phone));
        next.performClick();
        until(() -> view(b, R.id.ll_edit_tel).getVisibility() == View.VISIBLE);
        next.performClick(); // no code for the new phone yet: refused, the checked code is kept
        type(b, R.id.et_tel, phone2);
        assertEquals("验证码已发送", toastAfter(send));
        assertFalse(send.isEnabled()); // a new countdown runs
        // The verified old-phone code is sent along with the request for the new phone's code.
        assertEquals(StandInServer.last("sendEditCode").get("verify_code"), StandInServer.last("checkVerifyCode").get("verify_code"));
        type(b, R.id.et_code, StandInServer.smsCode(phone2));
        next.performClick();
        until(() -> view(b, R.id.bind_success_layout).getVisibility() == View.VISIBLE);
        assertEquals(phone2, StandInServer.accounts.get(me).phone);
        // The cached account value at index 4 follows the new phone as well as the server record
        // does.
        assertEquals(phone2, Account.getExistedInstance().getUserInfo(4, a));
    }

    @Test
    public void giftListGetCodeCopyMarketPromptAndBindPhonePath() throws Exception {
        String me = signIn();
        FloatingActivity a = open("礼包");
        Fragment g = shown(a);
        ListView list0 = (ListView) view(g, R.id.lv_gift);
        // StandInServer offers two gifts. The list is waited for before detaching, so the rebuilt
        // view has to load it again.
        until(() -> list0.getAdapter() != null && list0.getAdapter().getCount() == 2);
        a.getSupportFragmentManager().beginTransaction().detach(g).commitNow(); // its view is made again
        a.getSupportFragmentManager().beginTransaction().attach(g).commitNow();
        ListView list = (ListView) view(g, R.id.lv_gift);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // populateItems makes the ListView create its child rows, so getChildAt can reach them.
        shadowOf(list).populateItems();
        View first = list.getChildAt(0).findViewById(R.id.gift_get), second = list.getChildAt(1).findViewById(R.id.gift_get);
        assertEquals("抢礼包", ((TextView) first).getText().toString());
        first.performClick();
        // The first tap on "抢礼包" opens a dialog holding the code that StandInServer stored for
        // gift "1".
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String code = StandInServer.accounts.get(me).gifts.get("1");
        assertEquals(code, ((TextView) d.findViewById(R.id.gift_code)).getText().toString());
        d.findViewById(R.id.copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        d.findViewById(R.id.button).performClick();
        Thread.sleep(600); // the gift button ignores a second tap within 500 ms
        second.performClick(); // after a first code, the market app is offered once
        Dialog m = ShadowDialog.getLatestDialog();
        assertTrue(m != d && m.isShowing());
        m.findViewById(R.id.tv_downloading).performClick();
        // The download button starts a view intent for the market package URL.
        assertEquals("https://download.example/market/sdk_gift_ad.apk", shadowOf(a).getNextStartedActivity().getDataString());
        Thread.sleep(600);
        second.performClick(); // this gift needs a bound phone
        until(() -> ShadowDialog.getLatestDialog() != m);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_binding).performClick();
        assertEquals(BindTelFragment.class, shown(a).getClass());
        // A second, independent activity is built so that it can be destroyed while its gift
        // request is still outstanding.
        ActivityController<FloatingActivity> c = Robolectric.buildActivity(FloatingActivity.class,
                new Intent(a, FloatingActivity.class).putExtra("type", "礼包")).setup();
        ListView l2 = (ListView) view(shown(c.get()), R.id.lv_gift);
        until(() -> l2.getAdapter() != null && l2.getAdapter().getCount() == 2);
        shadowOf(l2).populateItems();
        Thread.sleep(600);
        // The count of getGiftCode requests is taken before the tap, so the wait below can detect
        // the new request.
        int asked = AppRunner.count("d", "getGiftCode");
        l2.getChildAt(1).findViewById(R.id.gift_get).performClick();
        c.pause().stop().destroy(); // the user leaves before the answer comes
        until(() -> AppRunner.count("d", "getGiftCode") > asked);
        // The test passes if the late reply and the idle below run without an exception.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle(); // the late answer finds no screen
    }

    @Test
    public void voucherAndEventTabsLoadTheEncodedRequestOrTheNoNetworkPage() throws Exception {
        Fragment g0 = shown(open("礼包")); // signed out: the server refuses the gift list
        until(() -> view(g0, R.id.no_data).getVisibility() == View.VISIBLE);
        // A refused request shows the no-data view and not the empty-gift image.
        assertEquals(View.GONE, view(g0, R.id.iv_nogift).getVisibility());
        signIn();
        String uid = Account.getExistedInstance().getUserInfo(2, RuntimeEnvironment.getApplication());
        for (String[] t : new String[][] {{"代金券", "https://pay.example/index.php?c=apiGameSdk&d=getCouponList&data="},
                {"活动", "https://assistant.example/index.php?c=apiGameSdk&d=getPayActivityList&data="}}) {
            String u = url(shown(open(t[0])));
            // The URL must begin with the tab's fixed prefix and end with "&platform=YW". The part
            // in between is URL-encoded, encrypted data.
            assertTrue(u, u.startsWith(t[1]) && u.endsWith("&platform=YW"));
            // Worked example for the slice: "&platform=YW" is 12 characters, so u.length() - 12
            // cuts the URL just before it.
            String data = EncryptionUtils.strDeCode(URLDecoder.decode(u.substring(t[1].length(), u.length() - 12), "UTF-8"));
            // The decrypted payload carries the signed-in uid and screen 1.
            assertTrue(data, data.contains("\"uid\":\"" + uid + "\"") && data.contains("\"screen\":1"));
        }
        FloatingActivity v = open("代金券");
        Fragment vf = shown(v);
        view(vf, R.id.no_data_retry).performClick(); // a retry asks for the same address again
        // A single data part and a single platform part split into 3 pieces, so 3 - 1 = 2. A retry
        // that appended the query a second time would give 4.
        assertEquals(2, url(vf).split("&data=|&platform=").length - 1);
        v.onBackPressed(); // no page to go back to: the user centre closes
        assertTrue(v.isFinishing());
        // With no active network, the gift tab shows its no-data view without reaching the server.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Fragment g = shown(open("礼包"));
        until(() -> view(g, R.id.no_data).getVisibility() == View.VISIBLE);
    }

    @Test
    public void webViewAndChangePasswordActivitiesFromTheirIntents() throws Exception {
        String url = "http://login.example/licence.html";
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.KEY_URL, url)).setup().get();
        WebView web = (WebView) w.findViewById(R.id.web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/"));
        assertNull(shadowOf(web).getJavascriptInterface("login")); // a page of another site gets no bridge
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://login.example/agree.html"));
        assertNotNull(shadowOf(web).getJavascriptInterface("login"));
        // Without a URL extra, the activity shows its no-data view.
        w = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        assertEquals(View.VISIBLE, w.findViewById(R.id.no_data).getVisibility());
        String me = signIn();
        // The portrait change-password activity closes itself after success and shows the same
        // toast as the fragment.
        ChangePasswordPortraitActivity c = Robolectric.buildActivity(ChangePasswordPortraitActivity.class, new Intent()).setup().get();
        ((TextView) c.findViewById(R.id.tv_old_password)).setText("secret1");
        ((TextView) c.findViewById(R.id.tv_password)).setText("newpass1");
        ((TextView) c.findViewById(R.id.tv_password_again)).setText("newpass1");
        c.findViewById(R.id.tv_submit_password).performClick();
        until(c::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(StandInServer.accounts.get(me));
    }
}
