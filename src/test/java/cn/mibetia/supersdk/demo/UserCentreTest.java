/*
 * Robolectric tests of the demo's user-centre entry points: the two reward buttons, the
 * user-centre button and floating ball, the timed event banner, the event page opened from the pay
 * notice, and switching account from the user centre. The static helpers create an account with
 * StandInServer and sign it in by calling SignInController through reflection. Tests then launch
 * MainActivity, click its views and check three things: the queue of started activities, the
 * latest toast, and the views added through the window manager. signIn empties that queue, and
 * most tests empty it again after launch, so next() sees only the intent the tested click caused.
 */
package cn.mibetia.supersdk.demo;

import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.view.WindowManager;

import com.drareria.pay.utils.MD5Utils;
import com.drareria.user.UserClient;
import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.BaseController;
import com.elnezo.account.floating.EventActivity;
import com.elnezo.account.floating.EventDialogManager;
import com.elnezo.account.floating.FloatView;
import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.elnezo.util.Game2345SDK;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/** From the demo: user centre, floating ball, rewards, switch account from the user centre. */
@RunWith(AppRunner.class)
public class UserCentreTest {
    /**
     * Suffix counter for generated names, so two calls that land on the same clock value still get
     * different names.
     */
    static int n;

    /** A fresh account on the stand-in, signed in through the SDK's own sign-in controller. */
    public static String signIn() throws Exception {
        // For example, a nanoTime ending in 123456789 with n at 0 gives "uc1234567890". The
        // post-increment makes the next call's suffix 1.
        String name = "uc" + System.nanoTime() % 1000000000L + n++;
        StandInServer.addAccount(name, "secret1");
        signIn(name);
        return name;
    }

    /** Signs in an account made on the stand-in with the password "secret1". */
    public static void signIn(String name) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Resets the failure count and the real-name flag so this sign-in takes the plain password
        // path. A value left by another test could otherwise demand a captcha or a real-name step.
        StandInServer.signinFailures = 0;
        StandInServer.forceRealName = false;
        // Loads the controller's Context constructor by name and opens its access, so the test
        // makes the same sign-in call the dialog makes without showing any dialog UI.
        Constructor<?> k = Class.forName("com.elnezo.account.SignInController").getDeclaredConstructor(Context.class);
        k.setAccessible(true);
        Object c = k.newInstance(app);
        Method m = c.getClass().getMethod("signIn", String.class, String.class, String.class, BaseController.SigninCallBack.class);
        m.setAccessible(true);
        // Passes the password as its MD5 from MD5Utils, an empty third argument and a null
        // callback. The outcome is therefore seen only through Account state.
        m.invoke(c, name, MD5Utils.string2MD5("secret1"), "", null);
        // The sign-in finishes asynchronously, so until polls until the local account reports that
        // it is signed in.
        until(() -> Account.getExistedInstance().isLocalAccountSignin(app));
        // Removes whatever activities the sign-in started, so they cannot be mistaken for a test's
        // own intent.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Pops the next started activity and asserts its component class. If nothing was started, i is
     * null and the call throws NullPointerException.
     */
    static Intent next(Class<?> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Lists the views the activity added through its WindowManager, as recorded by Robolectric's
     * shadow. The ball and the banners are found here, not in the activity's layout.
     */
    static List<View> windows(MainActivity a) {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first window view that is a FloatView, or null while no ball is shown.
     */
    static View ball(MainActivity a) {
        for (View v : windows(a)) if (v instanceof FloatView) return v;
        return null;
    }

    /**
     * A window counts as a banner when it contains a tv_notice_title view.
     */
    static List<View> banners(MainActivity a) {
        List<View> l = new ArrayList<View>();
        for (View v : windows(a)) if (v.findViewById(R.id.tv_notice_title) != null) l.add(v);
        return l;
    }

    @Test
    public void rewardsUnsignedFail() {
        // The app is launched without signing in first, so both buttons must fail with a toast,
        // start nothing and show no ball.
        MainActivity a = StartTest.launch("9527");
        a.findViewById(R.id.clip_horizontal).performClick();
        assertEquals("绑定失败: 未登录", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.expanded_menu).performClick();
        assertEquals("认证失败: 未登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ball(a));
    }

    @Test
    public void rewardsSignedOpenBindPageAndRealNameThenComplete() throws Exception {
        signIn();
        MainActivity a = StartTest.launch("9527");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        a.findViewById(R.id.clip_horizontal).performClick();
        // While signed in, clip_horizontal opens FloatingActivity with type "bindPhone", and
        // expanded_menu opens AuthenticationActivity.
        assertEquals("bindPhone", next(FloatingActivity.class).getStringExtra("type"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("绑定完成"));
        a.findViewById(R.id.expanded_menu).performClick();
        next(AuthenticationActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("认证完成"));
        Account.getExistedInstance().setUserInfo(8, "1", a); // as the bind page stores a bound phone
        // With user-info field 8 now set, the same button must start no activity at all.
        a.findViewById(R.id.clip_horizontal).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void userCentreButtonAndFloatingBallOpenThePersonalTab() throws Exception {
        signIn();
        // The activity is built through a controller, so it can be paused and resumed later.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.KEY_APP_ID, "9527")).setup();
        MainActivity a = ctl.get();
        // The account was signed in before launch, so setup already adds the ball window.
        assertNotNull(ball(a));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        a.findViewById(R.id.ewan_supersdk_activity_switch_accout_btn).performClick();
        assertEquals("个人中心", next(FloatingActivity.class).getStringExtra("type"));
        // A plain click on the ball must open the same tab as the button.
        for (View v : windows(a)) if (v instanceof FloatView) v.performClick();
        assertEquals("个人中心", next(FloatingActivity.class).getStringExtra("type"));
        View ball = ball(a);
        // A drag from (10,10) to (110,210) moves the ball by 100 and 200. After the pause removes
        // the ball and the resume adds it back, its layout position must read x 100 and y 200, so
        // the dragged position survives the pause.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 210, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 210, 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // a drag is no tap
        ctl.pause();
        assertNull(ball(a));
        ctl.resume();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball(a).getLayoutParams();
        assertEquals(100, lp.x);
        assertEquals(200, lp.y);
    }

    @Test
    public void eventBannerOverTheGameAtMostThreeTimesADay() throws Exception {
        signIn();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.KEY_APP_ID, "9527")).setup();
        MainActivity a = ctl.get();
        // No banner appears at launch; it only shows after two seconds of main-looper time.
        assertEquals(0, banners(a).size());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, banners(a).size());
        View b = banners(a).get(0);
        assertEquals("新服活动火热进行中", ((TextView) b.findViewById(R.id.tv_notice_title)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        b.findViewById(R.id.btn_notice).performClick();
        // Tapping the banner's button opens FloatingActivity with the event type and removes the
        // banner.
        assertEquals("活动", next(FloatingActivity.class).getStringExtra("type"));
        assertEquals(0, banners(a).size());
        for (int i = 2; i <= 4; i++) {
            // Each round gives the banner new content. Counting the first show, the i <= 3 check
            // allows banners in rounds 2 and 3 and expects none in round 4, for three shows in
            // all.
            EventDialogManager.eventContent = "第" + i + "次";
            // Pausing and resuming starts the banner's two-second delay again.
            ctl.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            assertEquals(i <= 3 ? 1 : 0, banners(a).size());
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS); // it goes by itself
            assertEquals(0, banners(a).size());
        }
    }

    @Test
    public void eventPageOpensOnceFromThePayNotice() throws Exception {
        signIn();
        MainActivity a = StartTest.launch("9527");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The first call starts EventActivity asynchronously. peekNextStartedActivity waits
        // without taking the intent off the queue, so next() can still check it.
        Game2345SDK.checkUpdateOrShowEventDialog(a, false, "1001", 1);
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = next(EventActivity.class);
        EventActivity e = Robolectric.buildActivity(EventActivity.class, i).setup().get();
        // EventActivity must load the intent's contentUrl in its wv_event WebView.
        assertEquals(i.getStringExtra("contentUrl"), shadowOf((WebView) e.findViewById(R.id.wv_event)).getLastLoadedUrl());
        assertTrue(i.getStringExtra("contentUrl").contains("eventPage"));
        // Records AppRunner's count for "d" and "getPayNotice" before the second call. until can
        // then wait for a new request rather than one already counted.
        int asked = AppRunner.count("d", "getPayNotice");
        Game2345SDK.checkUpdateOrShowEventDialog(a, false, "1001", 1);
        until(() -> AppRunner.count("d", "getPayNotice") > asked);
        // Runs the main looper until it is idle, so an activity start posted after the answer
        // would have happened before the check that nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void switchAccountInTheUserCentreTellsTheGame() throws Exception {
        // The demo is launched signed out and end_padder is clicked before signIn. The wait below
        // lets the demo see the signed-in state.
        final MainActivity a = StartTest.launch("9527");
        a.findViewById(R.id.end_padder).performClick();
        signIn();
        // Each poll wakes the threads waiting on UserClient.sLock. Polling stops once end_padder
        // is gone.
        until(() -> {
            synchronized (UserClient.sLock) {
                UserClient.sLock.notifyAll(); // what the sign-in dialog does when it closes
            }
            return a.findViewById(R.id.end_padder).getVisibility() == View.GONE;
        });
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        a.findViewById(R.id.ewan_supersdk_activity_switch_accout_btn).performClick();
        // Builds the FloatingActivity from the intent the switch button started. Clicking
        // tv_switch must finish it, show the demo's toast, show end_padder again and remove the
        // local account.
        FloatingActivity f = Robolectric.buildActivity(FloatingActivity.class, next(FloatingActivity.class)).setup().get();
        f.findViewById(R.id.tv_switch).performClick();
        assertTrue(f.isFinishing());
        assertEquals("Demo:游戏弹出登入页面", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.end_padder).getVisibility());
        assertFalse(Account.getExistedInstance().isLocalExisted(a));
    }
}
