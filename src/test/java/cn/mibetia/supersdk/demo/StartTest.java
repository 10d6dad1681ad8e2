/*
 * Covers the app's own start and the demo: the config fetch done once a day, init with and without
 * an app id, the uuid and OAID dialogs, and the exit dialog. It then drives the statistics
 * receiver by broadcasting its alarm action with preferences set back in time, and checks that a
 * request to a silent socket ends in a timeout code. launch builds MainActivity from the launcher
 * intent and is shared with the other demo tests.
 */
package cn.mibetia.supersdk.demo;

import static com.zykj.wujin.AppRunner.count;
import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.ResponseCluster;
import com.elnezo.update.UpdateCallResult;
import com.elnezo.util.Game2345SDK;
import com.pelvivia.service.InCommingReceiver;
import com.pelvivia.util.PrefsUtil;
import com.pelvivia.util.TJDeviceInfoUtil;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The app's start, the demo's init, its id dialogs, its exit, the statistics receiver, and the request timeout. */
@RunWith(AppRunner.class)
public class StartTest {

    static MainActivity launch(String appId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null appId leaves the extra out, which the init-failure test relies on.
        if (appId != null) launcher.putExtra(MainActivity.KEY_APP_ID, appId);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void appStartFetchesConfigOncePerDay() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PreferebceManager prefs = new PreferebceManager(app);
        // The app's start fetches the config in the background; a save time above 0 shows it has
        // been stored.
        until(() -> prefs.getSaveConfigTime() > 0);
        assertEquals("1001", prefs.getGameId());
        assertTrue(StandInServer.last("getSdkConfig").get("data").contains("1001"));
        assertFalse(prefs.getAgreementUrl().isEmpty());
        // A second init on the same day must make no new getSdkConfig request; the 300 ms sleep
        // gives a stray background request time to show.
        int fetches = count("d", "getSdkConfig");
        Game2345SDK.init(app, "1001");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(fetches, count("d", "getSdkConfig"));
        until(() -> !TJDeviceInfoUtil.getUuid(app).isEmpty());
    }

    @Test
    public void demoInitsAndShowsLogin() {
        MainActivity a = launch("9527");
        // The init toast carries the app id passed to launch.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("初始化成功！AppId: 9527"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.end_padder).getVisibility());
    }

    @Test
    public void demoInitFailsWithoutAppId() {
        launch(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Demo:初始化失败: "));
    }

    @Test
    public void uuidAndOaidDialogsShowTheSdkValues() throws Exception {
        final MainActivity a = launch("9527");
        // This button id opens the uuid dialog, whose message must equal TJDeviceInfoUtil's uuid.
        a.findViewById(R.id.expand_activities_button).performClick();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(TJDeviceInfoUtil.getUuid(a), d.getMessage().toString());
        assertFalse(d.getMessage().toString().isEmpty());
        // The OAID arrives asynchronously, so the test waits for it before opening its dialog.
        until(() -> !com.elnezo.util.OAIDUtils.getOaid().isEmpty());
        a.findViewById(R.id.ewan_supersdk_activity_login_areaid_tv).performClick();
        assertEquals(com.elnezo.util.OAIDUtils.getOaid(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void exitAsksTheGameDialogCancelStaysOkExits() {
        MainActivity a = launch("9527");
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏自带退出框", shadowOf(d).getTitle().toString());
        // Cancel closes the dialog and leaves the activity running.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        // disableHome reopens the exit dialog, and OK then finishes the activity.
        a.findViewById(R.id.disableHome).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void arriveReportIsSentOnceAfterAnHourOnline() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Lets the app's start work finish before the preferences are changed.
        shadowOf(Looper.getMainLooper()).idle();
        // An open time two hours back puts the device past the hour online that the report waits
        // for.
        PrefsUtil.getPreferences(app).edit().putLong("open_network_time", System.currentTimeMillis() - 2 * 3600000L).commit();
        int before = count("action", "session");
        // The statistics alarm's action is com.pelvivia. followed by the package name.
        Intent alarm = new Intent("com.pelvivia." + app.getPackageName());
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // With a wrong app_key in the manifest metadata the report is sent but the sent flag is
        // stored false.
        meta.putString("app_key", "wrong-key");
        app.sendBroadcast(alarm);
        // Waits until the flag is written at all, since reading its value alone could not tell a
        // failed send from none yet.
        until(() -> PrefsUtil.getPreferences(app).contains(InCommingReceiver.IS_SYS_DATA_SENDED_STRING));
        assertFalse(PrefsUtil.getPreferences(app).getBoolean(InCommingReceiver.IS_SYS_DATA_SENDED_STRING, true));
        meta.putString("app_key", "wujin-stats-key");
        app.sendBroadcast(alarm);
        until(() -> PrefsUtil.getPreferences(app).getBoolean(InCommingReceiver.IS_SYS_DATA_SENDED_STRING, false));
        // One session request per attempt, the failed one included.
        assertEquals(before + 2, count("action", "session"));
        assertNotNull(StandInServer.last("session").get("data"));
        // Once the flag is true, a further alarm sends nothing.
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(before + 2, count("action", "session"));
    }

    @Test
    public void onlineTimeIsCountedOnceOverAlarmsAndADisconnect() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // Twenty minutes, 1,200,000 ms, of online time.
        long span = 20 * 60000L;
        PrefsUtil.getPreferences(app).edit().putLong("open_network_time", System.currentTimeMillis() - span).commit();
        Intent alarm = new Intent("com.pelvivia." + app.getPackageName());
        // Two alarms and then a disconnect must still add the span once, not two or three times.
        app.sendBroadcast(alarm);
        app.sendBroadcast(alarm);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Turns the active network into a disconnected one before the connectivity broadcast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        long sum = PrefsUtil.getPreferences(app).getLong("send_time_sum", 0L);
        // The sum must fall in [1,200,000, 1,260,000) ms, leaving up to a minute for the test's
        // own run time.
        assertTrue("counted " + sum, sum >= span && sum < span + 60000);
    }

    @Test
    public void aServerThatStopsAnsweringTimesOut() throws Exception {
        // Port 0 picks a free loopback port, and the socket never answers, so the request waits
        // past its 300 ms timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final int[] code = new int[1];
            new HttpTransactionBuilder(RuntimeEnvironment.getApplication()).setURL("http://localhost:" + silent.getLocalPort() + "/")
                    .setTimeOut(300).setParseTo(UpdateCallResult.class).setCallback(new HttpCallback() {
                        public void callback(int c, ResponseCluster r) { code[0] = c; }
                    }).build().execute();
            until(() -> code[0] != 0);
            // 600104 is the callback code this test expects when the server stops answering.
            assertEquals(600104, code[0]);
        }
    }
}
