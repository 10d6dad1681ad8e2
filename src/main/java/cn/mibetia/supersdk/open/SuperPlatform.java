/*
 * Singleton facade between the game and the channel SDK. init stores the InitInfo and registers
 * the quit-game and sign-out callbacks, and login keeps the SuperLoginListener that later sign-out
 * and switch-account events are routed to. login, switchAccount, pay and collectData each create a
 * new client and pass it the game id read from PreferebceManager. Shared state is the application
 * Context from onCreate, the InitInfo from init and the last login listener; onCreate and init
 * must run first, since getSdkUUID, getTpUid, getAppId and pay read that state. Of the lifecycle
 * forwards, only resume and pause reach Game2345SDK.
 */
package cn.mibetia.supersdk.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.drareria.pay.PayCallback;
import com.drareria.pay.PayClient;
import com.drareria.user.ChangeCallback;
import com.drareria.user.SigninCallback;
import com.drareria.user.SignoutCallback;
import com.drareria.user.User;
import com.drareria.user.UserClient;
import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.update.QuitGameCallback;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.OAIDUtils;
import com.pelvivia.util.TJDeviceInfoUtil;
import com.pelvivia.util.WlbApkInfoUtils;

/**
 * The game's only door to the channel SDK: joins the demo's calls to UserClient, PayClient, the
 * SDK's update/float entry and its screens.
 */
public class SuperPlatform {
    /**
     * Created eagerly and shared by every caller, so a second init or login replaces the stored
     * InitInfo or listener.
     */
    private static final SuperPlatform INSTANCE = new SuperPlatform();

    /**
     * Application context taken in onCreate; it stays null until then, and getSdkUUID and getTpUid
     * pass it on as is.
     */
    private Context mContext;
    private InitInfo mInitInfo;
    /**
     * Set by login and read by the sign-out and switch-account callbacks; while it is null those
     * events are dropped.
     */
    private SuperLoginListener mLoginListener;

    public static SuperPlatform getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    /**
     * Both callbacks are registered before appId is checked, so they stay in place even when init
     * reports failure.
     */
    public void init(final Activity activity, InitInfo info, SuperInitListener listener) {
        mInitInfo = info;
        // Refusing a forced update quits the game.
        Game2345SDK.registQuitGameListener(new QuitGameCallback() {
            @Override
            public void quitGame() {
                // Finishes the activity given to init, which this callback holds on to.
                activity.finish();
            }
        });
        // "Switch account" in the user centre signs out: the game goes back to its login screen.
        new UserClient().registSignoutCallbackListener(new SignoutCallback() {
            @Override
            public void signOutResult(boolean success) {
                // If success is false, or no login has happened yet, the game is told nothing.
                if (success && mLoginListener != null) {
                    mLoginListener.onNoticeGameToSwitchAccount();
                }
            }
        });
        // TextUtils.isEmpty treats null and "" alike, so either one fails init.
        if (TextUtils.isEmpty(info.appId)) {
            listener.onFail("appId is empty");
        } else {
            listener.onSuccess();
        }
    }

    public String getAppId(Context context) {
        return mInitInfo.appId;
    }

    public void login(final Activity activity, final SuperLoginListener listener) {
        mLoginListener = listener;
        // The game id is read once before sign-in and reused by the update check inside the
        // callback.
        final String gameId = new PreferebceManager(activity).getGameId();
        new UserClient().signIn(activity, new SigninCallback() {
            @Override
            public void signInResult(boolean isSignin, User user) {
                // A false isSignin always ends in onLoginCancel.
                if (isSignin) {
                    listener.onLoginSuccess(toLogin(user));
                    // The update or event dialog check runs only after a sign-in succeeds, and
                    // after the game has already received onLoginSuccess.
                    Game2345SDK.checkUpdateOrShowEventDialog(activity, true, gameId,
                            WlbApkInfoUtils.getAppVersionCode(activity, 0));
                } else {
                    listener.onLoginCancel();
                }
            }
        }, gameId);
    }

    public void switchAccount(Activity activity) {
        new UserClient().changeAccount(activity, new ChangeCallback() {
            @Override
            public void changeResult(int status, User user) {
                // Without an earlier login there is no listener, so the result is ignored.
                if (mLoginListener == null) {
                    return;
                }
                // 1: another account, 3: the same one kept, 2: none signed in any more
                if (status == 2) {
                    mLoginListener.onNoticeGameToSwitchAccount();
                } else {
                    mLoginListener.onSwitchAccountSuccess(toLogin(user));
                }
            }
        }, new PreferebceManager(activity).getGameId());
    }

    public void pay(Activity activity, PayInfo info, final SuperPayListener listener) {
        // Passes the game id, the game's cutsomInfo, the price and debugMode == 1 as a flag;
        // mInitInfo must already be set by init. Only code picks the listener method.
        new PayClient().pay(activity, new PayCallback() {
            @Override
            public void payResult(boolean success, String code) {
                // "1" paid, "2" unpaid (page closed or sign-in refused), "3"/"4" refused before the page opened
                if ("1".equals(code)) {
                    listener.onComplete();
                } else if ("2".equals(code)) {
                    listener.onCancel();
                } else {
                    // The raw code becomes the failure message, for example "3" or "4".
                    listener.onFail(code);
                }
            }
        }, new PreferebceManager(activity).getGameId(), info.cutsomInfo, info.price, mInitInfo.debugMode == 1);
    }

    public void collectData(Activity activity, CollectInfo info) {
        // dataType is sent as its decimal string, so 3 becomes "3", and the application context is
        // passed rather than the activity.
        new UserClient().collectGameData(activity.getApplicationContext(), new PreferebceManager(activity).getGameId(),
                String.valueOf(info.dataType), info.serverId, info.serverName, info.roleId, info.roleName,
                info.roleLevel, info.extend);
    }

    public void enterPlatform(Activity activity) {
        // Opens the user centre page; FloatView's tap opens it with the same extra.
        activity.startActivity(new Intent(activity, FloatingActivity.class).putExtra("type", "个人中心"));
    }

    public void checkBindReward(Activity activity, String roleId, String serverId, SuperRewardListener listener) {
        // Sign-in is checked against local Account state only, and both the stored account and its
        // signed-in flag must be present.
        if (!isSignedIn(activity)) {
            listener.onFail("未登录");
            return;
        }
        boolean done = Account.getExistedInstance().hasPhone(activity);
        // The bind page opens only when no phone is bound; onCompleted follows either way, and its
        // message tells the two cases apart.
        if (!done) {
            activity.startActivity(new Intent(activity, FloatingActivity.class).putExtra("type", "bindPhone"));
        }
        listener.onCompleted("bindPhone", done ? "已绑定手机" : "已打开绑定手机页面");
    }

    public void checkAuthReward(Activity activity, String roleId, String serverId, SuperRewardListener listener) {
        if (!isSignedIn(activity)) {
            listener.onFail("未登录");
            return;
        }
        // Same flow as checkBindReward, using the real-name check and AuthenticationActivity.
        boolean done = Account.getExistedInstance().isRealName(activity);
        if (!done) {
            activity.startActivity(new Intent(activity, AuthenticationActivity.class));
        }
        listener.onCompleted("realName", done ? "已实名认证" : "已打开实名认证页面");
    }

    public String getSdkUUID() {
        // Reads from mContext, so onCreate must have run first.
        return TJDeviceInfoUtil.getUuid(mContext);
    }

    public String getOAID(Context context) {
        return OAIDUtils.getOaid();
    }

    public String getTpUid() {
        // The user id that Account stores locally for the application context.
        return Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, mContext);
    }

    public void onResume(Activity activity) {
        Game2345SDK.onResume(activity);
    }

    public void onPause(Activity activity) {
        Game2345SDK.onPause(activity);
    }

    // The other lifecycle forwards have nothing to do in this channel.
    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /** This channel has no exit dialog of its own. */
    public void logout(Activity activity, SuperLogoutListener listener) {
        // Always hands the exit dialog to the game; onGameExit is not called here.
        listener.onGamePopExitDialog();
    }

    public void exit(Activity activity) {
        // Removes the floating ball from this activity as the game exits.
        Game2345SDK.removeFloat(activity);
    }

    private static boolean isSignedIn(Context context) {
        return Account.getExistedInstance().isLocalExisted(context)
                && Account.getExistedInstance().isLocalAccountSignin(context);
    }

    /**
     * A null user gives a null SuperLogin, which the listeners receive as is.
     */
    private static SuperLogin toLogin(User user) {
        // areaId has no source in this channel.
        return user == null ? null : new SuperLogin(user.uId, "", user.isAuthenticated, user.birthday);
    }
}
