/*
 * Signs in through the demo's login view, with helpers that find the sign-in dialog's started
 * activity, pick its child tabs, fill the password form and wait for toasts. Tests cover a
 * password sign-in, a wrong password, switching accounts, cookie sign-in on the next start with
 * its fallback, sign-out from the user centre and from UserClient, and a login with no game id.
 * Accounts are made fresh on StandInServer with names from a shared counter, and signedIn is the
 * common path: launch, click, password, then wait for the signed-in toast.
 */
package cn.mibetia.supersdk.demo;

import static com.zykj.wujin.AppRunner.count;
import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drareria.user.UserClient;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The demo's Login and Switch account through the sign-in dialog, the stored session, sign-out. */
@RunWith(AppRunner.class)
public class LoginTest {
    /**
     * Seeded from the clock modulo 90000 and bumped by each account call, so names and phones
     * differ between tests.
     */
    static int n = (int) (System.nanoTime() % 90000);

    /** A fresh account with a bound phone on the stand-in. */
    public static StandInServer.Acct account(String pwd) {
        StandInServer.Acct a = StandInServer.addAccount("u" + (++n), pwd);
        // Eight digits follow 139: for n = 42 the phone is 13910000042.
        a.phone = "139" + (10000000 + n);
        return a;
    }

    /** The sign-in dialog the code started, built as the phone would. */
    public static SigninActivity dialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each getNextStartedActivity call consumes that start, so screens skipped here cannot be
        // found again later.
        Intent[] in = new Intent[1];
        // other screens (the event dialog after a sign-in) are passed over
        until(() -> (in[0] = shadowOf(app).getNextStartedActivity()) != null
                && in[0].getComponent().getClassName().equals(SigninActivity.class.getName()));
        return Robolectric.buildActivity(SigninActivity.class, in[0]).setup().get();
    }

    /** The dialog's view (tag null) or the view of its child screen with this tag (null if none). */
    public static View tab(SigninActivity a, String tag) {
        // Running the main looper first lets pending fragment transactions finish, so the lookups
        // see the current tabs.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        if (tag == null) return d.getView();
        Fragment f = d.getChildFragmentManager().findFragmentByTag(tag);
        // A hidden child tab counts as absent, which lets tests tell which tab is on show.
        return f == null || f.isHidden() ? null : f.getView();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void password(SigninActivity s, String name, String pwd) {
        // Switches the dialog to the password tab before filling it; the form fields live in the
        // child tab tagged signin.
        tab(s, null).findViewById(R.id.tv_password_title).performClick();
        View f = tab(s, "signin");
        type(f, R.id.et_username, name);
        type(f, R.id.et_password, pwd);
        f.findViewById(R.id.tv_signin).performClick();
    }

    public static void toast(String text) throws Exception {
        // showedToast looks at every toast since the last ShadowToast.reset, not just the latest,
        // so tests reset first when an earlier identical toast must not count.
        until(() -> ShadowToast.showedToast(text));
    }

    static final String SIGNED_IN = "Demo:登入成功\n加载数据角色！";

    static String info(MainActivity m) {
        // Runs the main looper two seconds ahead so delayed updates to the edit_query field have
        // landed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return text(m.getWindow().getDecorView(), R.id.edit_query);
    }

    static MainActivity signedIn(StandInServer.Acct a) throws Exception {
        // Zeroed here, as the wrong-password test also does, so a value left by another test does
        // not change this sign-in.
        StandInServer.signinFailures = 0;
        MainActivity m = StartTest.launch("9527");
        // end_padder is the view these tests click to start login.
        m.findViewById(R.id.end_padder).performClick();
        SigninActivity s = dialog();
        // The password is fixed, so only accounts made with account("secret1") sign in through
        // this helper.
        password(s, a.name, "secret1");
        toast(SIGNED_IN);
        // A successful sign-in finishes the dialog.
        assertTrue(s.isFinishing());
        return m;
    }

    @Test
    public void loginWithPasswordReachesTheGame() throws Exception {
        StandInServer.Acct a = account("secret1");
        MainActivity m = signedIn(a);
        // An account with no id number shows isAuth false and an empty AreaId.
        assertTrue(info(m).contains("OpenId: " + a.uid + "\nAreaId: \nisAuth: false"));
        // Indices 1 and 5 of getUserInfo give the account's name and passid.
        assertEquals(a.name, Account.getExistedInstance().getUserInfo(1, m));
        assertEquals(a.passid, Account.getExistedInstance().getUserInfo(5, m));
        assertEquals("1", Account.getExistedInstance().getUserInfo(9, m));
        // A password sign-in reports actionType 2; the cookie test expects 3 for a cookie sign-in.
        assertEquals("2", StandInServer.last("getGameUserInfo").get("actionType"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndClosingCancels() throws Exception {
        StandInServer.signinFailures = 0;
        StandInServer.Acct a = account("secret1");
        MainActivity m = StartTest.launch("9527");
        m.findViewById(R.id.end_padder).performClick();
        SigninActivity s = dialog();
        password(s, a.name, "wrong12");
        // The server's message shows both as a toast and under the password field, and the dialog
        // stays open.
        toast("用户名或密码错误");
        assertEquals("用户名或密码错误", text(tab(s, "signin"), R.id.tv_passworderror));
        assertEquals(View.VISIBLE, tab(s, null).findViewById(R.id.fl_main).getVisibility());
        tab(s, null).findViewById(R.id.ib_closebutton1).performClick();
        toast("Demo:取消登入");
        assertTrue(s.isFinishing());
        // Closing leaves no local account behind.
        assertFalse(Account.getExistedInstance().isLocalExisted(m));
    }

    @Test
    public void switchAccountSignsInAnotherUser() throws Exception {
        StandInServer.Acct a = account("secret1"), b = account("secret1");
        // Only the first account gets an id number and birthday, and the test expects isAuth true
        // for it.
        a.idNo = "11010519491231002X";
        a.birthDay = "1949-12-31";
        MainActivity m = signedIn(a);
        assertTrue(info(m).contains("isAuth: true\nBirthday: 1949-12-31"));
        // This button id opens the switch dialog, which starts on the phone tab rather than auto
        // sign-in.
        m.findViewById(R.id.ewan_supersdk_activity_login_username_et).performClick();
        SigninActivity s = dialog();
        assertNotNull(tab(s, "signInByPhone"));
        assertNull(tab(s, "autosignin"));
        password(s, b.name, "secret1");
        toast("切换帐号成功\n先释放旧角色，再重新加载游戏角色！");
        // nothing of the real-named first user stays with the second
        assertTrue(info(m).contains("OpenId: " + b.uid + "\nAreaId: \nisAuth: false\nBirthday: null"));
        // closing the switch dialog keeps the same user: still a switch success
        m.findViewById(R.id.ewan_supersdk_activity_login_username_et).performClick();
        // Cleared so the wait below is not met by the first switch's identical toast.
        ShadowToast.reset();
        tab(dialog(), null).findViewById(R.id.ib_closebutton1).performClick();
        toast("切换帐号成功\n先释放旧角色，再重新加载游戏角色！");
    }

    @Test
    public void nextStartSignsInWithTheStoredCookieElseFallsBackToPassword() throws Exception {
        StandInServer.Acct a = account("secret1");
        signedIn(a);
        // Cookie logins so far, to check that exactly one more happens below.
        int cookieLogins = count("path", "/clientapi/login/Cookie");
        MainActivity m = StartTest.launch("9527"); // the game's next start
        // Reset so get(0) below is the toast of this sign-in.
        ShadowToast.reset();
        m.findViewById(R.id.end_padder).performClick();
        SigninActivity s = dialog();
        // The stored cookie makes the dialog open on the autosignin tab with no typing.
        assertNotNull(tab(s, "autosignin"));
        toast(SIGNED_IN);
        assertEquals(cookieLogins + 1, count("path", "/clientapi/login/Cookie"));
        Toast signed = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(0);
        assertEquals(a.name, text(signed.getView(), R.id.tv_toast_name));
        assertEquals("3", StandInServer.last("getGameUserInfo").get("actionType"));
        // a cookie the server no longer knows: the password tab
        PreferenceManager.getDefaultSharedPreferences(m).edit().putString("signincookie", "I=gone;HttpOnly").commit();
        m.findViewById(R.id.end_padder).performClick();
        SigninActivity s2 = dialog();
        // The password tab appears only after the cookie attempt fails, so the test polls for it.
        until(() -> tab(s2, "signin") != null);
        assertEquals(View.VISIBLE, tab(s2, null).findViewById(R.id.fl_main).getVisibility());
        tab(s2, null).findViewById(R.id.ib_closebutton1).performClick();
        toast("Demo:取消登入");
    }

    @Test
    public void signOutFromTheUserCentreClearsTheSession() throws Exception {
        MainActivity m = signedIn(account("secret1"));
        // switch_accout_btn opens the user centre, FloatingActivity; other started screens are
        // skipped.
        m.findViewById(R.id.ewan_supersdk_activity_switch_accout_btn).performClick();
        Intent[] in = new Intent[1];
        until(() -> (in[0] = shadowOf(m).getNextStartedActivity()) != null
                && in[0].getComponent().getClassName().equals(FloatingActivity.class.getName()));
        FloatingActivity centre = Robolectric.buildActivity(FloatingActivity.class, in[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // tv_switch in the user centre signs out, and the game is told to show its login.
        centre.findViewById(R.id.tv_switch).performClick();
        toast("Demo:游戏弹出登入页面");
        assertFalse(Account.getExistedInstance().isLocalExisted(m));
        // Index 2 of getUserInfo is empty after sign-out.
        assertEquals("", Account.getExistedInstance().getUserInfo(2, m));
        m.findViewById(R.id.end_padder).performClick();
        SigninActivity s = dialog();
        // After sign-out the next login opens on the phone tab.
        assertNotNull(tab(s, "signInByPhone"));
        tab(s, null).findViewById(R.id.ib_closebutton1).performClick();
        toast("Demo:取消登入");
    }

    @Test
    public void signOutWithNoListenerRegisteredStillSignsOut() throws Exception {
        MainActivity m = signedIn(account("secret1"));
        // Clearing the listener first shows that sign-out does not depend on one.
        new UserClient().registSignoutCallbackListener(null);
        new UserClient().signOutAccount(m, "9527");
        assertFalse(Account.getExistedInstance().isLocalExisted(m));
        // Sign-out also stores hassignedout in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(m).getBoolean("hassignedout", false));
    }

    @Test
    public void loginWithoutAGameIdIsNotASignIn() throws Exception {
        MainActivity m = signedIn(account("secret1"));
        // An empty game id makes login answer with a cancel toast.
        new PreferebceManager(m).setGameId("");
        m.findViewById(R.id.end_padder).performClick();
        toast("Demo:取消登入");
        // Drains every recorded start and fails if any of them is the sign-in dialog.
        for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent().getClassName().equals(SigninActivity.class.getName()));
    }
}
