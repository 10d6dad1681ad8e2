package cn.mibetia.supersdk.demo;

import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.drareria.pay.utils.MD5Utils;
import com.drareria.user.UserClient;
import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.BaseController;
import com.elnezo.account.floating.FloatView;
import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/** Issue 5 from the demo: user centre, floating ball, rewards, switch account from the user centre. */
@RunWith(AppRunner.class)
public class UserCentreTest {
    static int n;

    /** A fresh account on the stand-in, signed in through the SDK's own sign-in controller. */
    public static String signIn() throws Exception {
        String name = "uc" + System.nanoTime() % 1000000000L + n++;
        StandInServer.addAccount(name, "secret1");
        signIn(name);
        return name;
    }

    /** Signs in an account made on the stand-in with the password "secret1". */
    public static void signIn(String name) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StandInServer.signinFailures = 0;
        Constructor<?> k = Class.forName("com.elnezo.account.SignInController").getDeclaredConstructor(Context.class);
        k.setAccessible(true);
        Object c = k.newInstance(app);
        Method m = c.getClass().getMethod("signIn", String.class, String.class, String.class, BaseController.SigninCallBack.class);
        m.setAccessible(true);
        m.invoke(c, name, MD5Utils.string2MD5("secret1"), "", null);
        until(() -> Account.getExistedInstance().isLocalAccountSignin(app));
    }

    static Intent next(Class<?> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static List<View> windows(MainActivity a) {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static boolean hasBall(MainActivity a) {
        for (View v : windows(a)) if (v instanceof FloatView) return true;
        return false;
    }

    @Test
    public void rewardsUnsignedFail() {
        MainActivity a = StartTest.launch("9527");
        a.findViewById(R.id.clip_horizontal).performClick();
        assertEquals("绑定失败: 未登录", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.expanded_menu).performClick();
        assertEquals("认证失败: 未登录", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertFalse(hasBall(a));
    }

    @Test
    public void rewardsSignedOpenBindPageAndRealNameThenComplete() throws Exception {
        signIn();
        MainActivity a = StartTest.launch("9527");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        a.findViewById(R.id.clip_horizontal).performClick();
        assertEquals("bindPhone", next(FloatingActivity.class).getStringExtra("type"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("绑定完成"));
        a.findViewById(R.id.expanded_menu).performClick();
        next(AuthenticationActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("认证完成"));
    }

    @Test
    public void userCentreButtonAndFloatingBallOpenThePersonalTab() throws Exception {
        signIn();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.KEY_APP_ID, "9527")).setup();
        MainActivity a = ctl.get();
        assertTrue(hasBall(a));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        a.findViewById(R.id.ewan_supersdk_activity_switch_accout_btn).performClick();
        assertEquals("个人中心", next(FloatingActivity.class).getStringExtra("type"));
        for (View v : windows(a)) if (v instanceof FloatView) v.performClick();
        assertEquals("个人中心", next(FloatingActivity.class).getStringExtra("type"));
        ctl.pause();
        assertFalse(hasBall(a));
        ctl.resume();
        assertTrue(hasBall(a));
    }

    @Test
    public void switchAccountInTheUserCentreTellsTheGame() throws Exception {
        final MainActivity a = StartTest.launch("9527");
        a.findViewById(R.id.end_padder).performClick();
        signIn();
        until(() -> {
            synchronized (UserClient.sLock) {
                UserClient.sLock.notifyAll(); // what the sign-in dialog does when it closes
            }
            return a.findViewById(R.id.end_padder).getVisibility() == View.GONE;
        });
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        a.findViewById(R.id.ewan_supersdk_activity_switch_accout_btn).performClick();
        FloatingActivity f = Robolectric.buildActivity(FloatingActivity.class, next(FloatingActivity.class)).setup().get();
        f.findViewById(R.id.tv_switch).performClick();
        assertTrue(f.isFinishing());
        assertEquals("Demo:游戏弹出登入页面", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.end_padder).getVisibility());
        assertFalse(Account.getExistedInstance().isLocalExisted(a));
    }
}
