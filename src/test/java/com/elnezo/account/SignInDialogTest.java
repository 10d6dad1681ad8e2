/*
 * Robolectric tests of the SigninActivity dialog that SuperPlatform.login opens over a plain
 * Activity. They cover sign-up, SMS code, QQ, stored-token sign-in, the captcha after failed
 * attempts, saved accounts, server answers that arrive after the dialog closed, and the forced
 * real-name step. Each test gets new instance fields: the application, the game activity, and the
 * result and cancelled arrays that the login listener writes. The helpers imported from LoginTest
 * open and find tabs, type into fields and read text. StandInServer records requests (last, and
 * AppRunner.count) and gives the current captcha and SMS codes. Tests that change its static flags
 * set them back at the end.
 */
package com.elnezo.account;

import static cn.mibetia.supersdk.demo.LoginTest.account;
import static cn.mibetia.supersdk.demo.LoginTest.dialog;
import static cn.mibetia.supersdk.demo.LoginTest.password;
import static cn.mibetia.supersdk.demo.LoginTest.tab;
import static cn.mibetia.supersdk.demo.LoginTest.text;
import static cn.mibetia.supersdk.demo.LoginTest.type;
import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.mibetia.supersdk.open.SuperLogin;
import cn.mibetia.supersdk.open.SuperLoginListener;
import cn.mibetia.supersdk.open.SuperPlatform;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The sign-in dialog's ways in (sign-up, SMS, QQ, token), the bind-phone prompt, real name. */
@RunWith(AppRunner.class)
public class SignInDialogTest {
    /**
     * Each test instance gets its own game activity and result holders. The one-element arrays let
     * the anonymous listener write into them.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    final SuperLogin[] result = new SuperLogin[1];
    final boolean[] cancelled = new boolean[1];

    /** SuperPlatform.login from a plain game activity; the dialog it opens. */
    SigninActivity login() throws Exception {
        // Stores game id "1001" before login opens the dialog.
        new PreferebceManager(app).setGameId("1001");
        SuperPlatform.getInstance().login(game, new SuperLoginListener() {
            // Only success and cancel are recorded. Failure and switch callbacks are ignored in
            // these tests.
            public void onLoginSuccess(SuperLogin l) { result[0] = l; }
            public void onLoginFail(String msg) { }
            public void onLoginCancel() { cancelled[0] = true; }
            public void onNoticeGameToSwitchAccount() { }
            public void onSwitchAccountSuccess(SuperLogin l) { }
        });
        return dialog();
    }

    static boolean hasImage(View v) {
        // The captcha counts as loaded once ic_verifycode holds a BitmapDrawable.
        return ((ImageView) v.findViewById(R.id.ic_verifycode)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void signUpChecksNameRulesCaptchaThenRegistersAndPromptsToBindAPhone() throws Exception {
        StandInServer.Acct taken = account("secret1");
        SigninActivity s = login();
        View sms = tab(s, "signInByPhone");
        until(() -> hasImage(sms));
        StandInServer.signinFailures = 2; // the server now asks for a captcha
        sms.findViewById(R.id.tv_tosignup).performClick();
        View f = tab(s, "signup");
        // tv_qqsignup goes back to the phone tab, and the next click opens sign-up again with its
        // title shown.
        f.findViewById(R.id.tv_qqsignup).performClick();
        assertNotNull(tab(s, "signInByPhone"));
        sms.findViewById(R.id.tv_tosignup).performClick();
        assertEquals(View.VISIBLE, tab(s, null).findViewById(R.id.tv_title_content).getVisibility());
        assertEquals("用户注册", text(tab(s, null), R.id.tv_title_content));
        until(() -> f.findViewById(R.id.ll_verifycode).getVisibility() == View.VISIBLE && hasImage(f));
        type(f, R.id.et_username, taken.name);
        View pwd = f.findViewById(R.id.et_password);
        // Focusing the password field sends the name check, which must report the name as taken.
        pwd.getOnFocusChangeListener().onFocusChange(pwd, true);
        until(() -> "该用户名已被注册".equals(text(f, R.id.tv_passworderror)));
        // Each row is username, password and the expected error. The errors show at once, without
        // until, so these checks run before any request is sent. "a" is 1 character, under the 2
        // minimum. The 25-letter name is over the 24 maximum. "12345" is too short and the
        // 21-digit password too long. The last row is valid but has no captcha typed.
        String[][] rules = {{"a", "secret1", "最少2个字符 "}, {"abcdefghijklmnopqrstuvwxy", "secret1", "最多24个字符 "},
                {"newname", "12345", "您输入的密码位数过短"}, {"newname", "123456789012345678901", "您输入的密码位数过长"},
                {"newname", "secret2", "请输入验证码"}};
        for (String[] r : rules) {
            type(f, R.id.et_username, r[0]);
            type(f, R.id.et_password, r[1]);
            f.findViewById(R.id.tv_signup).performClick();
            assertEquals(r[2], text(f, R.id.tv_passworderror));
        }
        String name = "new" + taken.name;
        // The wrong captcha is whichever of "0000" and "1111" differs from the current one. The
        // second try uses the real captcha with the taken name.
        String[][] tries = {{name, "0000".equals(StandInServer.captcha()) ? "1111" : "0000", "验证码错误"}, {taken.name, null, "该用户名已被注册"}};
        for (String[] t : tries) {
            Object img = ((ImageView) f.findViewById(R.id.ic_verifycode)).getDrawable();
            type(f, R.id.et_username, t[0]);
            type(f, R.id.et_verifycode, t[1] == null ? StandInServer.captcha() : t[1]);
            f.findViewById(R.id.tv_signup).performClick();
            if (t[1] != null) ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
            until(() -> t[2].equals(text(f, R.id.tv_passworderror)));
            if (t[1] != null) until(() -> ((ImageView) f.findViewById(R.id.ic_verifycode)).getDrawable() != img);
        }
        assertTrue(((CheckBox) f.findViewById(R.id.readcheck)).isChecked());
        type(f, R.id.et_username, name);
        type(f, R.id.et_verifycode, StandInServer.captcha());
        f.findViewById(R.id.tv_signup).performClick();
        // A successful registration moves to the changebindphone tab, stores the new uid as
        // user-info field 2 and sends getGameUserInfo with actionType "1".
        until(() -> tab(s, "changebindphone") != null);
        assertEquals("绑定手机", text(tab(s, null), R.id.tv_title));
        assertEquals(StandInServer.accounts.get(name).uid, Account.getExistedInstance().getUserInfo(2, app));
        assertEquals("1", StandInServer.last("getGameUserInfo").get("actionType"));
        // tv_goto_bind reports login success and starts FloatingActivity with "bindPhone". The
        // loop skips other started activities, and throws if no FloatingActivity was started.
        tab(s, "changebindphone").findViewById(R.id.tv_goto_bind).performClick();
        until(() -> result[0] != null);
        assertEquals(StandInServer.accounts.get(name).uid, result[0].getOpenId());
        Intent bind = shadowOf(app).getNextStartedActivity();
        while (!bind.getComponent().getClassName().equals(FloatingActivity.class.getName())) bind = shadowOf(app).getNextStartedActivity();
        assertEquals("bindPhone", bind.getStringExtra("type"));
        // Clears the failure count so later tests get no captcha.
        StandInServer.signinFailures = 0;
    }

    @Test
    public void signUpNameCheckSendsSpacesAmpersandsAndEqualsIntact() throws Exception {
        // The name contains a space, "&" and "=". The check only reports it taken if the name
        // reaches StandInServer unchanged.
        StandInServer.addAccount("wu jin&x=1", "secret1");
        SigninActivity s = login();
        View sms = tab(s, "signInByPhone");
        until(() -> hasImage(sms));
        sms.findViewById(R.id.tv_tosignup).performClick();
        View f = tab(s, "signup");
        type(f, R.id.et_username, "wu jin&x=1");
        View pwd = f.findViewById(R.id.et_password);
        pwd.getOnFocusChangeListener().onFocusChange(pwd, true);
        until(() -> "该用户名已被注册".equals(text(f, R.id.tv_passworderror)));
    }

    @Test
    public void smsCodeRegistersANewPhoneThenSignsItIn() throws Exception {
        // For a non-negative nanoTime the suffix lies between 10000000 and 18999999, giving an
        // 11-digit "137" number.
        String phone = "137" + (10000000 + (int) (System.nanoTime() % 9000000));
        // Two rounds use the same phone: the first registers through /clientapi/reg/Phone and the
        // second signs in through /clientapi/login/Phone. The preferences are cleared each round
        // so no stored token skips the form.
        for (int round = 0; round < 2; round++) {
            result[0] = null;
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            SigninActivity s = login();
            View f = tab(s, "signInByPhone");
            until(() -> hasImage(f));
            type(f, R.id.et_phonenumber, phone);
            // Asks for an SMS code with a wrong captcha first, which must be refused before the
            // real captcha is tried.
            type(f, R.id.et_verifycode, "0000".equals(StandInServer.captcha()) ? "1111" : "0000");
            Object first = ((ImageView) f.findViewById(R.id.ic_verifycode)).getDrawable();
            f.findViewById(R.id.btn_get_msgcode).performClick();
            until(() -> "验证码错误".equals(text(f, R.id.tv_passworderror)));
            // a new captcha replaces the refused one
            until(() -> f.findViewById(R.id.btn_get_msgcode).isEnabled()
                    && ((ImageView) f.findViewById(R.id.ic_verifycode)).getDrawable() != first);
            type(f, R.id.et_verifycode, StandInServer.captcha());
            f.findViewById(R.id.btn_get_msgcode).performClick();
            // Waits for StandInServer to hold an SMS code for the phone and for the button to turn
            // disabled.
            until(() -> StandInServer.smsCode(phone) != null && !f.findViewById(R.id.btn_get_msgcode).isEnabled());
            type(f, R.id.et_msgcode, StandInServer.smsCode(phone));
            ((CheckBox) f.findViewById(R.id.readcheck)).setChecked(true);
            f.findViewById(R.id.tv_signin).performClick();
            until(() -> result[0] != null);
            // The phone account is kept under "m" plus the phone number.
            assertEquals(StandInServer.accounts.get("m" + phone).uid, result[0].getOpenId());
            assertEquals(round == 0 ? "/clientapi/reg/Phone" : "/clientapi/login/Phone", StandInServer.last("/Phone").get("path"));
            assertEquals("2", Account.getExistedInstance().getUserInfo(7, app));
        }
    }

    @Test
    public void qqSignsInAQqUserAndPromptsToBindAPhone() throws Exception {
        PreferebceManager prefs = new PreferebceManager(app);
        // Waits until PreferebceManager reports QQ login as shown, so the QQ tab is available.
        until(prefs::getShowQQLogin);
        SigninActivity s = login();
        tab(s, null).findViewById(R.id.tv_qq_title).performClick();
        View f = tab(s, "signInByQQ");
        assertEquals(prefs.getTipsForQQLogin(), text(f, R.id.tv_qq_login_tips));
        f.findViewById(R.id.tv_qq_login).performClick();
        until(() -> tab(s, "changebindphone") != null);
        // A QQ sign-in marks the account as a QQ user, with user-info field 1 starting "qq_", and
        // shows the second bind-phone tip.
        assertTrue(Account.getExistedInstance().isQQUser(app));
        assertTrue(Account.getExistedInstance().getUserInfo(1, app).startsWith("qq_"));
        assertEquals(View.VISIBLE, tab(s, "changebindphone").findViewById(R.id.bindphone_tip2).getVisibility());
        // Closing the bind tab still ends in onLoginSuccess.
        tab(s, null).findViewById(R.id.ib_closebutton2).performClick();
        until(() -> result[0] != null);
    }

    @Test
    public void storedTokenSignsInWithPassidAndToken() throws Exception {
        StandInServer.Acct a = account("secret1");
        a.token = "tok" + a.uid;
        // Saves the access token and passid under the keys the dialog reads. Login must then open
        // the autosigninwithtoken tab and send passid and access to /clientapi/login/Token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("useraccesstoken2345", a.token)
                .putString("userpassid2345", a.passid).commit();
        SigninActivity s = login();
        assertNotNull(tab(s, "autosigninwithtoken"));
        until(() -> result[0] != null);
        assertEquals(a.uid, result[0].getOpenId());
        assertEquals(a.passid, StandInServer.last("/clientapi/login/Token").get("passid"));
        assertEquals(a.token, StandInServer.last("/clientapi/login/Token").get("access"));
    }

    @Test
    public void captchaAfterTwoFailuresAndSavedAccountsFillTheForm() throws Exception {
        StandInServer.signinFailures = 0;
        StandInServer.Acct a = account("secret1");
        SigninActivity s = login();
        // Two wrong passwords. Each round waits for the server's failure count to reach i+1 and
        // for fl_main to show again.
        for (int i = 0; i < 2; i++) {
            password(s, a.name, "bad" + i + "bad");
            int k = i;
            until(() -> StandInServer.signinFailures == k + 1 && tab(s, null).findViewById(R.id.fl_main).isShown());
        }
        View f = tab(s, "signin");
        until(() -> f.findViewById(R.id.ll_verifycode).getVisibility() == View.VISIBLE && hasImage(f));
        // After two failures, the correct password without a captcha shows the captcha error.
        // Typing the captcha then lets sign-in succeed.
        password(s, a.name, "secret1");
        assertEquals("请输入验证码", text(f, R.id.tv_passworderror));
        type(f, R.id.et_verifycode, StandInServer.captcha());
        f.findViewById(R.id.tv_signin).performClick();
        until(() -> result[0] != null);
        // the saved account fills the form; deleting it empties the list
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SigninActivity s2 = login();
        tab(s2, null).findViewById(R.id.tv_password_title).performClick();
        View g = tab(s2, "signin");
        g.findViewById(R.id.ib_down).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        // The first row of the saved-account popup: tv_user fills name and password, and
        // ib_userdelete empties the form and hides ib_down.
        LinearLayout row = (LinearLayout) ((LinearLayout) pop.getContentView()).getChildAt(0);
        row.findViewById(R.id.tv_user).performClick();
        assertEquals(a.name, text(g, R.id.et_username));
        assertEquals("secret1", text(g, R.id.et_password));
        g.findViewById(R.id.ib_down).performClick();
        row.findViewById(R.id.ib_userdelete).performClick();
        assertEquals("", text(g, R.id.et_username));
        assertEquals(View.GONE, g.findViewById(R.id.ib_down).getVisibility());
        // Closing the dialog must reach onLoginCancel.
        tab(s2, null).findViewById(R.id.ib_closebutton1).performClick();
        until(() -> cancelled[0]);
    }

    @Test
    public void answersArrivingAfterTheDialogClosedAreDropped() throws Exception {
        StandInServer.signinFailures = 0;
        StandInServer.Acct a = account("secret1");
        String phone = "135" + (10000000 + (int) (System.nanoTime() % 9000000));
        // the SMS code request, a wrong SMS code, a wrong password, a registration
        for (String path : new String[] {"/clientapi/sms/RegCode", "/clientapi/reg/Phone", "/clientapi/login/Username",
                "/clientapi/reg/Username"}) {
            cancelled[0] = false;
            SigninActivity s = login();
            View f = tab(s, "signInByPhone");
            until(() -> hasImage(f));
            // Baseline request count, so the wait below ends only after this round's request was
            // sent.
            int sent = AppRunner.count("path", path);
            type(f, R.id.et_phonenumber, phone);
            type(f, R.id.et_verifycode, StandInServer.captcha());
            type(f, R.id.et_msgcode, "wrong");
            ((CheckBox) f.findViewById(R.id.readcheck)).setChecked(true);
            // Picks the action that sends the path. get-msgcode sends RegCode. tv_signin with the
            // wrong SMS code sends reg/Phone. The password helper sends login/Username. The
            // sign-up form sends reg/Username.
            if (path.endsWith("RegCode")) f.findViewById(R.id.btn_get_msgcode).performClick();
            else if (path.endsWith("Phone")) f.findViewById(R.id.tv_signin).performClick();
            else if (path.contains("login")) password(s, a.name, "wrong12");
            else {
                f.findViewById(R.id.tv_tosignup).performClick();
                View g = tab(s, "signup");
                type(g, R.id.et_username, "new" + a.name);
                type(g, R.id.et_password, "secret2");
                ((CheckBox) g.findViewById(R.id.readcheck)).setChecked(true);
                g.findViewById(R.id.tv_signup).performClick();
            }
            until(() -> AppRunner.count("path", path) > sent);
            tab(s, null).findViewById(R.id.ib_closebutton1).performClick();
            // Runs the dialog's removal at once, before any answer is handled.
            s.getSupportFragmentManager().executePendingTransactions();
            until(() -> cancelled[0]);
        }
        // the late registration still saves its account
        until(() -> app.getSharedPreferences("passwordFile", 0).contains("new" + a.name));
        StandInServer.signinFailures = 0;
    }

    @Test
    public void forcedRealNameValidatesSubmitsAndClosesTheDialog() throws Exception {
        // Forces the real-name step. The finally block sets it back even when an assert fails.
        StandInServer.forceRealName = true;
        StandInServer.signinFailures = 0;
        try {
            StandInServer.Acct a = account("secret1");
            SigninActivity s = login();
            password(s, a.name, "secret1");
            Intent[] in = new Intent[1];
            // Signing in starts an activity whose intent carries FORCE_REAL_NAME true, while the
            // dialog's fl_main is hidden.
            until(() -> (in[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertTrue(in[0].getBooleanExtra(AuthenticationActivity.FORCE_REAL_NAME, false));
            assertEquals(View.GONE, tab(s, null).findViewById(R.id.fl_main).getVisibility());
            ActivityController<AuthenticationActivity> c = Robolectric.buildActivity(AuthenticationActivity.class, in[0]).setup();
            AuthenticationActivity auth = c.get();
            View root = auth.getWindow().getDecorView();
            // Empty, one-character or malformed input is rejected on the spot with the matching
            // error.
            String[][] bad = {{"", "", "请输入姓名"}, {"王", "", "姓名格式错误"}, {"王五", "", "请输入身份证号码"},
                    {"王五", "1101-0519491231", "身份证号码格式错误"}};
            for (String[] b : bad) {
                type(root, R.id.et_realname, b[0]);
                type(root, R.id.et_identitycard, b[1]);
                root.findViewById(R.id.tv_submit).performClick();
                assertEquals(b[2], text(root, R.id.tv_errormsg));
            }
            // The server refuses this well-formed 18-character number, and submit is enabled again
            // afterwards. The one ending in X is accepted and finishes the activity.
            type(root, R.id.et_identitycard, "110105194912310021");
            root.findViewById(R.id.tv_submit).performClick();
            until(() -> "身份证号码错误".equals(text(root, R.id.tv_errormsg)) && root.findViewById(R.id.tv_submit).isEnabled());
            type(root, R.id.et_identitycard, "11010519491231002X");
            root.findViewById(R.id.tv_submit).performClick();
            until(auth::isFinishing);
            // Only after the real-name activity is destroyed does the dialog report success and
            // finish.
            c.pause().stop().destroy();
            until(() -> result[0] != null);
            assertTrue(s.isFinishing());
            // The birthday comes from characters 7 to 14 of the accepted number, 19491231, which
            // gives 1949-12-31.
            assertEquals("1949-12-31", result[0].getBirthday());
            assertTrue(result[0].isAuthenticated());
            // the info panel shows what was stored
            AuthenticationActivity info = Robolectric.buildActivity(AuthenticationActivity.class,
                    new Intent(app, AuthenticationActivity.class).putExtra(AuthenticationActivity.KEY_SHOW_AUTHEN_INFO, true)).setup().get();
            assertEquals("王五", text(info.getWindow().getDecorView(), R.id.tv_authen_real_name));
            assertEquals(View.VISIBLE, info.findViewById(R.id.ll_authen_info).getVisibility());
            AuthenticationActivity young = Robolectric.buildActivity(AuthenticationActivity.class,
                    new Intent(app, AuthenticationActivity.class).putExtra(AuthenticationActivity.KEY_SHOW_UNDER_AGE_TIP, true)).setup().get();
            assertEquals(View.GONE, young.findViewById(R.id.ll_authentication).getVisibility());
            young.findViewById(R.id.tv_under_age_confirm).performClick();
            assertTrue(young.isFinishing());
        } finally {
            StandInServer.forceRealName = false;
        }
    }
}
