/*
 * Tests what happens after login in Robolectric: the forced-update check, with its dialog,
 * download and install, or otherwise the event dialog. Every test runs against StandInServer,
 * whose latestVersionCode decides whether an update is offered and whether the package can be
 * downloaded. Activities are built through build so tearDown can destroy them. Started intents are
 * drained through started, which polls with until because the update flow starts screens from
 * background answers. space() registers free storage, and the install and download steps need it
 * before they proceed.
 */
package com.elnezo.update;

import static com.zykj.wujin.AppRunner.count;
import static com.zykj.wujin.AppRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mibetia.supersdk.demo.MainActivity;

import com.elnezo.account.floating.EventActivity;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;
import com.pelvivia.util.WlbApkInfoUtils;
import com.zykj.wujin.AppRunner;
import com.zykj.wujin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** After login, the forced update (check, dialog, download, install) or else the event dialog. */
@RunWith(AppRunner.class)
public class UpdateTest {
    /**
     * The application object shared by every helper. Its shadow queues each activity started
     * anywhere in the app.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent taken from the started-activity queue by started, whether or not it matched.
     */
    final List<Intent> seen = new ArrayList<Intent>();
    /**
     * Controllers destroyed in tearDown, so that download screens registered on EventBus do not
     * outlive their test.
     */
    final List<ActivityController<?>> built = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() { // FileProvider keeps its roots in a static cache, but each test has its own data dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() {
        // Resets the server so the next test starts with no newer version on offer.
        StandInServer.latestVersionCode = 1;
        for (ActivityController<?> c : built) c.destroy(); // unregisters the download screens from EventBus
    }

    /**
     * Launches the game's launcher activity with an app id extra. The quit test relies on the SDK
     * being initialised here.
     */
    MainActivity demo() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return build(MainActivity.class, i.putExtra(MainActivity.KEY_APP_ID, "9527"));
    }

    <T extends Activity> T build(Class<T> c, Intent i) {
        // setup() drives the activity to resumed before it is recorded for teardown.
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        built.add(ac);
        return ac.get();
    }

    /** The first activity started (now or soon) that matches; every started one is kept in seen. */
    Intent started(Predicate<Intent> p) throws Exception {
        // A one-element array lets the lambda report the match back to this method.
        final Intent[] hit = new Intent[1];
        until(() -> {
            // Drains queued intents until one matches. Intents after the match stay queued for
            // later calls or direct checks.
            for (Intent i; hit[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                seen.add(i);
                if (p.test(i)) hit[0] = i;
            }
            return hit[0] != null;
        });
        return hit[0];
    }

    Intent started(Class<?> c) throws Exception {
        // Matches by component class name. Intents with no component, such as an install view,
        // never match here.
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()));
    }

    Intent install() throws Exception {
        // The install step is recognised only by its ACTION_VIEW action.
        return started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the server offers to a game of version 1. */
    UpdateInfo offer() throws Exception {
        // Making version 2 the latest means the check for version 1 opens UpdateDialogActivity.
        // Its UpdateInfo extra is returned, and the callback is ignored.
        StandInServer.latestVersionCode = 2;
        UpdateUtils.update(app, "1001", 1, b -> { });
        return (UpdateInfo) started(UpdateDialogActivity.class).getSerializableExtra("update_info");
    }

    /**
     * Places the package under the given directory in the app's files dir, so a test can check or
     * remove that one file.
     */
    Intent download(UpdateInfo info, String dir) {
        return new Intent(app, DownloadDialogActivity.class).putExtra("update_info", info)
                .putExtra("update_path", new File(app.getFilesDir(), dir).getPath());
    }

    static void space() {
        // Registers the data directory in ShadowStatFs with 1000 total, free and available blocks.
        // Without this, starting an update ends in the storage toast seen in the space test.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndInstalled() throws Exception {
        StandInServer.latestVersionCode = 2;
        space();
        MainActivity game = demo();
        // Taken before the check, so the last assertion can show that an update offer asks no
        // getPayNotice.
        int notices = count("d", "getPayNotice");
        Game2345SDK.checkUpdateOrShowEventDialog(game, true, "1001", WlbApkInfoUtils.getAppVersionCode(game, 0));
        Intent i = started(UpdateDialogActivity.class);
        // The check is sent over https and reports the game as version "1".
        assertTrue(StandInServer.last("checkNeedForcedUpdate").get("data").contains("\"versionCode\":\"1\""));
        assertEquals("https", StandInServer.last("checkNeedForcedUpdate").get("scheme"));
        UpdateDialogActivity u = build(UpdateDialogActivity.class, i);
        assertEquals("检测到新版本1.1", text(u, R.id.tv_dialog_message));
        u.findViewById(R.id.tv_update).performClick();
        Intent d = started(DownloadDialogActivity.class);
        assertTrue(u.isFinishing());
        DownloadDialogActivity dl = build(DownloadDialogActivity.class, d);
        Intent inst = install();
        UpdateInfo info = (UpdateInfo) i.getSerializableExtra("update_info");
        // The downloaded package is named after the offered version: wujin_2.apk.
        File apk = new File(d.getStringExtra("update_path"), "wujin_2.apk");
        assertEquals(info.fileMd5, Utils.getLocalFileMd5(apk.getPath()));
        assertEquals(FileProvider.getUriForFile(app, "com.zykj.wujin.fileprovider", apk), inst.getData());
        assertEquals("application/vnd.android.package-archive", inst.getType());
        assertEquals("100%", text(dl, R.id.tv_download_percent));
        assertEquals(100, ((ProgressBar) dl.findViewById(R.id.pb_download_progress)).getProgress());
        // The size line reads the formatted local size, then "/", then the fileLength from the
        // offer.
        assertEquals(Utils.formatFileSizeToString(apk.length()) + "/" + info.fileLength, text(dl, R.id.tv_download_size));
        // The close button stays hidden after a successful download.
        assertEquals(View.GONE, dl.findViewById(R.id.ib_closebutton).getVisibility());
        assertEquals(notices, count("d", "getPayNotice"));
    }

    @Test
    public void noNewerVersionShowsTheEventDialogOnce() throws Exception {
        StandInServer.latestVersionCode = 2;
        MainActivity game = demo();
        File old = new File(game.getFilesDir(), "apk/wujin_1.apk");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // Version 3 is newer than the server's 2, so no update is offered. The event dialog opens
        // and the old wujin_1.apk is removed.
        Game2345SDK.checkUpdateOrShowEventDialog(game, true, "1001", 3);
        Intent e = started(EventActivity.class);
        // Every intent started so far was the event screen, so no update screen slipped in first.
        for (Intent i : seen) assertEquals(EventActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(old.exists());
        assertEquals("新服开启", e.getStringExtra("title"));
        String url = "http://assistant.example/index.php?c=sdkApi&d=eventPage&screen=s";
        assertEquals(url, e.getStringExtra("contentUrl"));
        EventActivity ev = build(EventActivity.class, e);
        assertEquals(url, shadowOf((WebView) ev.findViewById(R.id.wv_event)).getLastLoadedUrl());
        // Shown once: the next check (same version) asks again but opens nothing.
        int notices = count("d", "getPayNotice");
        Game2345SDK.checkUpdateOrShowEventDialog(game, true, "1001", 2);
        until(() -> count("d", "getPayNotice") > notices);
        // On the second check the request tells the server that the event dialog was already
        // shown.
        assertTrue(StandInServer.last("getPayNotice").get("data").contains("\"showEventDialog\":\"0\""));
        long t = System.currentTimeMillis() + 500; // the answer has no visible effect to wait for
        until(() -> System.currentTimeMillis() > t);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateDialogChecksSpaceAndInstallsAKeptPackage() throws Exception {
        UpdateInfo info = offer();
        // A one-byte file stored under the offered filename, with a digest made to match, counts
        // as a complete package, so no download is needed.
        File kept = new File(app.getFilesDir(), "apk/" + info.filename + ".apk");
        kept.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(kept)) {
            o.write(1);
        }
        info.fileMd5 = Utils.getLocalFileMd5(kept.getPath());
        Intent i = new Intent(app, UpdateDialogActivity.class).putExtra("update_info", info);
        UpdateDialogActivity u = build(UpdateDialogActivity.class, i);
        u.findViewById(R.id.tv_update).performClick();
        // Without registered storage the tap shows a toast with the required size, keeps the
        // dialog open and starts nothing.
        assertEquals("存储空间不足，至少需要" + info.fileLength, ShadowToast.getTextOfLatestToast());
        assertFalse(u.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        space();
        u.findViewById(R.id.tv_update).performClick();
        // Once there is space, the kept file is installed straight away through the FileProvider
        // URI.
        assertEquals(FileProvider.getUriForFile(app, "com.zykj.wujin.fileprovider", kept), install().getData());
    }

    @Test
    public void downloadFailsThenRetriesWhenTheNetworkComesBack() throws Exception {
        UpdateInfo info = offer();
        StandInServer.latestVersionCode = 1; // the package is gone: 404
        DownloadDialogActivity dl = build(DownloadDialogActivity.class, download(info, "apk"));
        // The visible close button marks the failed download.
        until(() -> dl.findViewById(R.id.ib_closebutton).getVisibility() == View.VISIBLE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // Losing the network and broadcasting the change shows the network error text.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接异常", text(dl, R.id.tv_download_error));
        // Restoring the package and the network, then broadcasting, makes the screen retry by
        // itself. The download reaches 100% and the error text is cleared.
        StandInServer.latestVersionCode = 2;
        shadowOf(cm).setActiveNetworkInfo(net);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        install();
        assertEquals("100%", text(dl, R.id.tv_download_percent));
        assertEquals("", text(dl, R.id.tv_download_error));
    }

    @Test
    public void badPackageIsDeletedWithItsError() throws Exception {
        UpdateInfo info = offer();
        info.fileMd5 = "00000000000000000000000000000000";
        // The expected digest is replaced so that the downloaded file fails the check.
        DownloadDialogActivity dl = build(DownloadDialogActivity.class, download(info, "bad"));
        String err = "安装包校验失败，请从2345手机助手更新游戏";
        until(() -> err.equals(text(dl, R.id.tv_download_error)));
        assertEquals(err, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dl.findViewById(R.id.ib_closebutton).getVisibility());
        // The failed package is deleted, and no install view is ever started.
        assertFalse(new File(app.getFilesDir(), "bad/" + info.filename + ".apk").exists());
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
    }

    @Test
    public void cancelOrBackOnEitherScreenQuitsTheGame() throws Exception {
        UpdateInfo info = offer();
        StandInServer.latestVersionCode = 1; // no download runs
        // k = 0 taps cancel on the update dialog, k = 1 presses back there, k = 2 taps close on
        // the download screen, and k = 3 presses back there. Each case must finish both the screen
        // and the game.
        for (int k = 0; k < 4; k++) {
            MainActivity game = demo(); // SuperPlatform.init registers the quit listener
            Activity s = k < 2 ? build(UpdateDialogActivity.class, new Intent(app, UpdateDialogActivity.class)
                    .putExtra("update_info", info)) : build(DownloadDialogActivity.class, download(info, "apk"));
            if (k % 2 == 1) s.onBackPressed();
            else s.findViewById(k == 0 ? R.id.tv_cancle : R.id.ib_closebutton).performClick();
            assertTrue(s.isFinishing());
            assertTrue(game.isFinishing());
        }
    }
}
