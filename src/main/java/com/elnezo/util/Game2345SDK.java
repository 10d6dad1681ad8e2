/*
 * Static entry point a game calls to start the SDK and to drive the floating account view and the
 * event pop-up. init stores the application context and game ID, fetches server config at most
 * once per calendar day, and starts statistics and the OAID lookup. Activity lifecycle calls
 * create and destroy the floating view, while checkUpdateOrShowEventDialog either runs the update
 * check first or goes straight to requesting event pop-up data. That request's result is kept in
 * static fields and handed to the handler, which launches EventActivity; each entry method
 * overwrites mContext, and the handler uses whatever it holds.
 */
package com.elnezo.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elnezo.account.floating.EventActivity;
import com.elnezo.account.floating.EventDialogManager;
import com.elnezo.account.floating.FloatManager;
import com.elnezo.account.floating.FloatView;
import com.elnezo.account.floating.http.EventDialogInfo;
import com.elnezo.account.floating.http.GetEventController;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.ConfigInfoCallResult;
import com.elnezo.http.BaseHttpCallback;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;
import com.elnezo.update.QuitGameCallback;
import com.elnezo.update.UpdateUtils;
import com.pelvivia.WlbStatistic;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Game2345SDK {
    /**
     * Application context saved by init and used inside the config callback, so it does not depend
     * on any single Activity.
     */
    private static Context mApplicationContext;
    private static QuitGameCallback quitGameCallback;
    /**
     * Most recent Activity passed to showFloat, showEventdialog or checkUpdate; the handler starts
     * EventActivity from it and reads its default preferences.
     */
    private static Activity mContext;
    private static final int SHOW_EVENT_ACTIVITY = 1;
    private static final int SHOW_EVENT_TOAST = 2;
    /**
     * Built with the no-argument constructor, so it runs on the looper of whichever thread first
     * initializes this class; both message types act on mContext as it is when the message is
     * handled.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_EVENT_ACTIVITY:
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // Clearing the flag before launching means one successful result opens
                    // EventActivity only once, even though the callback sends this message after
                    // failures too.
                    if (showEventdialog) {
                        showEventdialog = false;
                        Intent intent = new Intent(mContext, EventActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("content", content);
                        intent.putExtra("contentUrl", contentUrl);
                        intent.putExtra("contentUrlLand", contentUrlLand);
                        mContext.startActivity(intent);
                        // Writes "0" under the local event-dialog key with commit, which saves
                        // synchronously.
                        sp.edit().putString(Account.INFOKEY_EVENTDIALOG_LOCAL, "0").commit();
                    }
                    break;
                case SHOW_EVENT_TOAST:
                    EventDialogManager.getInstance(mContext).showEventTip();
                    break;
            }
        }
    };


    public static void showFloat(Activity activity) {
        mContext = activity;
        // The float view and event tip appear only for a signed-in local account; otherwise only
        // mContext is updated.
        if (Account.getExistedInstance().isLocalAccountSignin(activity)){
       FloatManager.getFloatManager(mContext).createView();
         if (!TextUtils.isEmpty(EventDialogManager.eventContent)){
             // Pending event text shows the tip through the handler 2000 ms later rather than
             // immediately.
             handler.sendEmptyMessageDelayed(SHOW_EVENT_TOAST,2000);
         }
        }

    }


    public static void setNavigationHide(boolean isHide){

       // Stored in a static field on FloatView, so it is shared by every float view rather than
       // set per Activity.
       FloatView.sHideNavigantion = isHide;

    }

    public static void removeFloat(Activity activity) {
        FloatManager.getFloatManager(activity).removeView();
    }

    /**
     * Each resume re-runs the sign-in check and float creation in showFloat.
     */
    public static void onResume(Activity activity) {
        Game2345SDK.showFloat(activity);
    }

    /**
     * Pausing destroys rather than merely removes the float view, pairing with its recreation in
     * onResume.
     */
    public static void onPause(Activity activity) {
        Game2345SDK.destoryFloat(activity);
    }

    public static void destoryFloat(Activity activity) {
        FloatManager.getFloatManager(activity).destroyFloat();
    }

    /**
     * Event pop-up data filled by the showEventdialog callback and read by the handler when it
     * builds the EventActivity intent; showEventdialog marks whether that data should be shown.
     */
    private static String title, content, contentUrl, contentUrlLand;
    public static boolean showEventdialog;


    /**
     * With needUpdate true, the event pop-up waits for the update check and is requested only when
     * no update is needed; otherwise it is requested at once.
     */
    public static void checkUpdateOrShowEventDialog(final Activity activity , boolean needUpdate , final String gameid, int flag) {
        if (needUpdate){
            checkUpdate(activity, gameid, flag);
        }else {
            showEventdialog(activity,gameid);
        }
    }

    /**
     * Builds a JSON body with uid, the stored event-dialog state (defaulting to "1" when none is
     * stored) and freqTime "1", wraps it with sdkInfo, encodes it with DataUtils.strCode and
     * passes it to GetEventController. The result arrives in a callback; the boolean returned here
     * is whatever showEventdialog holds when this method returns.
     */
    public static boolean showEventdialog(final Activity context,final String gameid) {
        mContext = context;
        String code = null;
        JSONObject json = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, context));
            String state = Account.getExistedInstance().getUserInfo(Account.INFOKEY_EVENTDIALOG,context);
            if (TextUtils.isEmpty(state)){
                state = "1";
            }
            request.put("showEventDialog",state);
            request.put("freqTime", "1");
            json.put("request", request);
            json.put("sdkInfo", DataUtils.getSDKInfo(gameid, context.getApplicationContext()));
            code = DataUtils.strCode(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If building the JSON threw, code stays null and no request is made.
        if (!TextUtils.isEmpty(code)) {
            GetEventController controller = new GetEventController();
            controller.getEventDialog(context, code, new GetEventController.GetEventDialogCallback() {
                @Override
                public void getEventDialogResult(boolean success, String msg, EventDialogInfo dialogInfo) {
                    // On failure the stored title and URLs are left as they were; the flag is set
                    // only from a successful result, and an empty contentUrl turns it off again so
                    // nothing is launched.
                    if (success) {
                        showEventdialog = success;
                        title = dialogInfo.title;
                        content = dialogInfo.content;
                        contentUrl = dialogInfo.contentUrl;
                        contentUrlLand = dialogInfo.contentUrlLand;
                        if (contentUrl.isEmpty()){
                            showEventdialog=false;
                        }
                    }
                    // Posted whether or not the request succeeded; the handler decides from
                    // showEventdialog.
                    handler.sendEmptyMessage(SHOW_EVENT_ACTIVITY);
                }
            });
        }
        return showEventdialog;
    }

    public static void checkUpdate(Activity activity, final String gameid, int flag) {
        mContext = activity;
        UpdateUtils.update(mContext, gameid, flag, new UpdateUtils.NeedUpdate() {
            @Override
            public void ifUpdate(boolean needUpdate) {
                // The event pop-up is requested only when UpdateUtils reports that no update is
                // needed; when an update is needed nothing more happens here.
                if (!needUpdate) {
                    showEventdialog(mContext,gameid);
                }
            }
        });
    }
    /**
     * Holds a single callback; a later registration replaces the earlier one.
     */
    public static void registQuitGameListener(QuitGameCallback callback) {

        quitGameCallback = callback;

    }

    public static void quitGame() {
        // Forwards to the callback given to registQuitGameListener, which must have been
        // registered first.
        quitGameCallback.quitGame();
    }

    /**
     * 游戏初始化,开业务请先调用Game2345SDK.init初始化,在开其他业务
     *
     * @param application
     * @param gameId  游戏ID
     */
    public static void init(Application application, String gameId) {
        // Without an application nothing is initialized, including statistics and OAID.
        if (application == null) {
            return;
        }
        mApplicationContext = application.getApplicationContext();
        PreferebceManager preManager = new PreferebceManager(mApplicationContext);
        // The game ID is saved before initConfig runs because initConfig reads it back from the
        // same preferences.
        preManager.setGameId(gameId);
        initConfig(mApplicationContext, new HttpCallback() {
            @Override
            public void callback(int responseCode, ResponseCluster result) {
                // Config is saved only for a success response code; a failed fetch leaves the
                // saved time unchanged, so the next init on the same day tries again.
                if (NetUtils.isSuccessResponseCode(responseCode)) {
                    ConfigInfoCallResult callResult = (ConfigInfoCallResult) result;
                    saveConfigInfo(mApplicationContext, callResult);
                }
            }
        });
        WlbStatistic.init(application);
        // Passes maybeCalled as true so OAIDUtils calls JLibrary.InitEntry before starting its
        // SDK.
        initOaid(mApplicationContext, true);
    }

    /**
     * 初始化OAID
     */
    private static void initOaid(final Context context, boolean maybeCalled) {
        // Below API level 29 the OAID lookup is skipped, so this path never sets PhoneData's OAID.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        if (context != null) {
            OAIDUtils.initOaid(context, maybeCalled, new OAIDUtils.OAIDInitListener() {
                @Override
                public void onOaidInited(boolean success, String oaid) {
                    // Only a non-empty OAID is passed on; a failure leaves PhoneData unchanged.
                    if (success && !TextUtils.isEmpty(oaid)) {
                        PhoneData.getInstance(context).setOAID(oaid);
                    }
                }
            });
        }
    }

    /**
     * 存配置信息
     *
     * @param context
     * @param result
     */
    private static void saveConfigInfo(Context context, ConfigInfoCallResult result) {
        if (context == null || result == null) {
            return;
        }
        PreferebceManager preManager = new PreferebceManager(context);
        // The save time recorded here is what initConfig compares against to limit fetches to one
        // per day.
        preManager.setSaveConfigTime();
        preManager.setShowQQLogin(result.showQQLogin);
        preManager.setAgreementUrl(result.agreementUrl);
        preManager.setPrivacyUrl(result.privacyUrl);
        preManager.setTipsAuthen(result.tipsAuthen);
        preManager.setContactTel(result.contactTel);
        preManager.setContactQQ(result.contactQQ);
        preManager.setTipsForQQLogin(result.tipsForQQLogin);
    }

    /**
     * 初始化配置信息
     *
     * @param context
     * @param callback
     */
    private static void initConfig(Context context, BaseHttpCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        PreferebceManager preferebceManager = new PreferebceManager(context);
        // 存储一天只走一次配置相关接口
        long saveConfigTime = preferebceManager.getSaveConfigTime();
        long currentTime = System.currentTimeMillis();
        // A save time of 0 (never saved) makes isSameDay false, so the first run always fetches; a
        // time saved at 23:50 and a current time of 00:10 the next morning fall on different days,
        // so a new fetch happens.
        if (isSameDay(saveConfigTime, currentTime)) {
            return;
        }

        String code = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdkInfo", DataUtils.getSDKInfo(preferebceManager.getGameId(), context));
            code = DataUtils.strCode(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The response is parsed into ConfigInfoCallResult and handed to the caller's callback,
        // which decides whether to save it.
        new HttpTransactionBuilder(context)
                .setURL("https://api.example/index.php?c=apiGameSdk&d=getSdkConfig")
                .putParam("data", code)
                .putParam("platform", PhoneData.PLATFORM)
                .setParseTo(ConfigInfoCallResult.class)
                .setCallback(callback)
                .build()
                .execute();
    }

    private static boolean isSameDay(long previousTime, long currentTime) {
        // Any non-positive time counts as not the same day. Year and day of year are compared in
        // the default time zone; for example, 31 December and 1 January differ in both.
        if (previousTime > 0 && currentTime > 0) {
            Calendar calendarPre = Calendar.getInstance();
            calendarPre.setTimeInMillis(previousTime);
            Calendar calendarCur = Calendar.getInstance();
            calendarCur.setTimeInMillis(currentTime);
            return calendarPre.get(Calendar.YEAR) == calendarCur.get(Calendar.YEAR)
                    && calendarPre.get(Calendar.DAY_OF_YEAR) == calendarCur.get(Calendar.DAY_OF_YEAR);
        }
        return false;
    }

}
