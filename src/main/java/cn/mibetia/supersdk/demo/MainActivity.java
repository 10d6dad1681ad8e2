/*
 * Demo screen that drives the SuperPlatform SDK end to end: startup values come from saved state
 * or the launching intent, the SDK is created and initialized, and successful initialization
 * reveals the login button. Login results store a text summary and run a simulated one-second role
 * load before showing that summary, while a switch-account notice returns to the login state.
 * Buttons route through a single click handler to payment, data collection, reward checks, account
 * switching and info dialogs. Each lifecycle and result callback shown is forwarded to the SDK
 * after the framework call, and back presses go through the SDK logout flow.
 */
package cn.mibetia.supersdk.demo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.mibetia.supersdk.demo.utils.BaseActivity;
import cn.mibetia.supersdk.open.CollectInfo;
import cn.mibetia.supersdk.open.InitInfo;
import cn.mibetia.supersdk.open.PayInfo;
import cn.mibetia.supersdk.open.SuperInitListener;
import cn.mibetia.supersdk.open.SuperLogin;
import cn.mibetia.supersdk.open.SuperLoginListener;
import cn.mibetia.supersdk.open.SuperLogoutListener;
import cn.mibetia.supersdk.open.SuperPayListener;
import cn.mibetia.supersdk.open.SuperPlatform;
import cn.mibetia.supersdk.open.SuperRewardListener;

import com.zykj.wujin.R;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "Ewan_Demo_MainActivity";

    /**
     * Keys shared by the launching intent extras and the saved-instance bundle, so initData reads
     * both sources with the same names.
     */
    public static final String KEY_APP_ID = "APP_ID";
    public static final String KEY_SIGN_KEY = "SIGN_KEY";
    public static final String KEY_PACKET_ID = "PACKET_ID";
    public static final String KEY_DEBUG_MODE = "DEBUG_MODE";

    private String mAppId; // appId
    private String mSignKey; // signKey
    private String mPacketId; // 渠道编号
    private int mDebugMode; // 调试模式
    private String mInfo; // 记录登录信息

    private TextView titleTv;
    private TextView infoTv;
    private EditText priceEt;
    private Button loginBtn;

    private View containerView;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abc_action_menu_layout);
        // initData must run before initEvents, because SDK initialization copies mAppId, mSignKey,
        // mPacketId and mDebugMode into its InitInfo.
        initData(savedInstanceState);
        initViews();
        initEvents();
    }

    /**
     * Saved state takes priority over the intent, so a recreated activity reuses what
     * onSaveInstanceState wrote; string values are null when the key is absent, and debug mode
     * falls back to 1.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAppId = savedInstanceState.getString(KEY_APP_ID);
            mSignKey = savedInstanceState.getString(KEY_SIGN_KEY);
            mPacketId = savedInstanceState.getString(KEY_PACKET_ID);
            mDebugMode = savedInstanceState.getInt(KEY_DEBUG_MODE, 1);
        } else {
            mAppId = getIntent().getStringExtra(KEY_APP_ID);
            mSignKey = getIntent().getStringExtra(KEY_SIGN_KEY);
            mPacketId = getIntent().getStringExtra(KEY_PACKET_ID);
            mDebugMode = getIntent().getIntExtra(KEY_DEBUG_MODE, 1);
        }
    }

    /**
     * Writes the same four keys that initData reads back; mInfo is not saved, so a recreated
     * activity starts without the login summary.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_APP_ID, mAppId);
        outState.putString(KEY_SIGN_KEY, mSignKey);
        outState.putString(KEY_PACKET_ID, mPacketId);
        outState.putInt(KEY_DEBUG_MODE, mDebugMode);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        containerView = findViewById(R.id.custom);
        loadingView = findViewById(R.id.end);
        titleTv = (TextView) findViewById(R.id.ewan_supersdk_activity_sdkversion);
        infoTv = (TextView) findViewById(R.id.edit_query);
        infoTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // While a finger is down or moving, the parent is told not to intercept touches, so the
        // info text can scroll inside a scrolling parent; lifting the finger gives control back.
        // Returning false leaves the event to the view's own handling, which performs the scroll.
        infoTv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                return false;
            }
        });
        priceEt = (EditText) findViewById(R.id.ewan_supersdk_activity_login_tip_layout);

        // The login button is kept as a field because showLoginViews and showUserView toggle its
        // visibility; all registered views share onClick as their listener.
        loginBtn = (Button) findViewById(R.id.end_padder);
        loginBtn.setOnClickListener(this);
        findViewById(R.id.ewan_supersdk_activity_switch_accout_btn).setOnClickListener(this);
        findViewById(R.id.ewan_supersdk_activity_login_username_et).setOnClickListener(this);
        findViewById(R.id.ewan_supersdk_activity_login_pwd_et).setOnClickListener(this);
        findViewById(R.id.clip_vertical).setOnClickListener(this);
        findViewById(R.id.collapseActionView).setOnClickListener(this);
        findViewById(R.id.contentPanel).setOnClickListener(this);
        findViewById(R.id.content).setOnClickListener(this);
        findViewById(R.id.clip_horizontal).setOnClickListener(this);
        findViewById(R.id.expanded_menu).setOnClickListener(this);
        findViewById(R.id.disableHome).setOnClickListener(this);
        findViewById(R.id.expand_activities_button).setOnClickListener(this);
        findViewById(R.id.ewan_supersdk_activity_login_areaid_tv).setOnClickListener(this);
    }

    private void initEvents() {
        // The SDK's onCreate hook is called before init, so lifecycle registration comes before
        // initialization.
        SuperPlatform.getInstance().onCreate(this);
        doSDKInit();
    }

    /** 初始化 */
    private void doSDKInit() {
        // Only onSuccess reveals the login button through showLoginViews; onFail shows a toast and
        // changes no views.
        InitInfo initInfo = new InitInfo();
        initInfo.setAppId(mAppId);
        initInfo.setSignKey(mSignKey);
        initInfo.setPacketId(mPacketId);
        initInfo.setDebugMode(mDebugMode);

        SuperPlatform.getInstance().init(this, initInfo, new SuperInitListener() {

            @Override
            public void onSuccess() {
                // The toast reads the app id back from the SDK instead of from mAppId.
                showToast("Demo:初始化成功！AppId: " + SuperPlatform.getInstance().getAppId(MainActivity.this));
                showLoginViews();
            }

            @Override
            public void onFail(String msg) {
                showToast("Demo:初始化失败: " + msg);
            }
        });
    }

    /** 登录 */
    protected void doSDKLogin() {
        // Success and switch-account success both rebuild mInfo from the returned SuperLogin
        // before starting the simulated role load, so showInfoView later prints the new account;
        // the switch notice clears mInfo and goes back to the login button.
        SuperPlatform.getInstance().login(this, new SuperLoginListener() {
            @Override
            public void onLoginSuccess(SuperLogin login) {
                mInfo = getInfoContent(login);
                String msg = "Demo:登入成功\n加载数据角色！";
                showToast(msg);
                showUserView(false);
            }

            @Override
            public void onLoginFail(String msg) {
                showToast("Demo:登入失败 msg = " + msg);
            }

            @Override
            public void onLoginCancel() {
                showToast("Demo:取消登入");
            }

            @Override
            public void onNoticeGameToSwitchAccount() {
                mInfo = null;
                showToast("Demo:游戏弹出登入页面");
                showLoginViews();
            }

            @Override
            public void onSwitchAccountSuccess(SuperLogin login) {
                mInfo = getInfoContent(login);
                String msg = "切换帐号成功\n先释放旧角色，再重新加载游戏角色！";
                showToast(msg);
                showUserView(true);
            }
        });
    }

    /** 支付 */
    private void doSDKPay() {
        // Empty, non-numeric or out-of-range text makes parseInt throw, which is swallowed and
        // leaves price at 0; the check below then rejects it along with negatives, so "abc" or
        // "-5" shows a toast and never reaches pay.
        int price = 0;
        try {
            price = Integer.parseInt(priceEt.getText().toString());
        } catch (Exception e) {
        }

        if (price <= 0) {
            showToast("支付金额");
            return;
        }

        PayInfo payInfo = getPayInfo(price);
        SuperPlatform.getInstance().pay(this, payInfo, new SuperPayListener() {
            @Override
            public void onComplete() {
                showToast("Demo:支付完成！");
            }

            @Override
            public void onCancel() {
                showToast("Demo:取消支付！");
            }

            @Override
            public void onFail(String msg) {
                showToast("Demo:支付失败！");
            }
        });
    }

    private PayInfo getPayInfo(int price) {
        // The product count is ten times the price, so a price of 6 orders 60; the server id and
        // custom info are fixed strings.
        PayInfo info = new PayInfo();
        info.setPrice(price);
        info.setServerId("1");
        info.setProductName("元宝");
        info.setProductNumber(price * 10);
        info.setCutsomInfo("20130412191122-001-001");
        return info;
    }

    /**
     * 统计
     *
     * @param id - 1:角色登入 2:角色创建 3:角色升级 4:角色退出
     */
    private CollectInfo getCollectInfo(int id) {
        CollectInfo info;
        // Only the level-up case puts anything in extras, a lvuptime entry holding the current
        // time in milliseconds; every other case sends the empty map.
        Map<String, String> extras = new HashMap<String, String>();

        // The sixth argument differs by case: 0 for creation, 120 for level-up and exit, 119 for
        // login; the server and role strings are the same in all four.
        switch (id) {
        case 2:
            info = new CollectInfo(2, "1", "益玩测试服", "12000", "superSdkDemo测试", 0, "role create", extras);
            break;
        case 3:
            extras.put("lvuptime", String.valueOf(System.currentTimeMillis()));
            info = new CollectInfo(3, "1", "益玩测试服", "12000", "superSdkDemo测试", 120, "role level up", extras);
            break;
        case 4:
            info = new CollectInfo(4, "1", "益玩测试服", "12000", "superSdkDemo测试", 120, "role exit", extras);
            break;
        // Id 1 and any id outside 2 to 4 fall through to the role-login record, so
        // getCollectInfo(9) behaves like getCollectInfo(1).
        case 1:
        default:
            info = new CollectInfo(1, "1", "益玩测试服", "12000", "superSdkDemo测试", 119, "role login", extras);
            break;
        }
        return info;
    }

    @Override
    public void onClick(View v) {
        // Each view registered in initViews maps to one SDK action here; the four collection
        // buttons pass ids 1 to 4 to getCollectInfo.
        switch (v.getId()) {
        case R.id.collapseActionView:
            SuperPlatform.getInstance().collectData(this, getCollectInfo(1));
            break;

        case R.id.clip_vertical:
            SuperPlatform.getInstance().collectData(this, getCollectInfo(2));
            break;
        case R.id.contentPanel:
            SuperPlatform.getInstance().collectData(this, getCollectInfo(3));
            break;
        case R.id.content:
            SuperPlatform.getInstance().collectData(this, getCollectInfo(4));
            break;

        case R.id.ewan_supersdk_activity_switch_accout_btn:
            SuperPlatform.getInstance().enterPlatform(this);
            break;

        case R.id.end_padder:
            doSDKLogin();
            break;

        case R.id.clip_horizontal:
            doSDKBindReward();
            break;

        case R.id.expanded_menu:
            doSDKVerifyReward();
            break;

        case R.id.ewan_supersdk_activity_login_username_et:
            SuperPlatform.getInstance().switchAccount(this);
            break;

        case R.id.ewan_supersdk_activity_login_pwd_et:
            doSDKPay();
            break;

        case R.id.disableHome:
            showExitDialog();
            break;

        case R.id.expand_activities_button:
            // Both info dialogs show a single button that only dismisses.
            showOneBtnDialog("UUID", SuperPlatform.getInstance().getSdkUUID(), "确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            break;
        case R.id.ewan_supersdk_activity_login_areaid_tv:
            // 显示OAID
            showOneBtnDialog("OAID", SuperPlatform.getInstance().getOAID(this), "确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            break;
        default:
            break;
        }
    }

    private void doSDKBindReward() {
        // onCompleted ignores type and msg and always shows the same toast, whose text says the
        // final result is decided by the server notification; the authorization check below
        // follows the same pattern.
        SuperPlatform.getInstance().checkBindReward(this, "角色Id", "服务器Id", new SuperRewardListener() {

            @Override
            public void onCompleted(String type, String msg) {
                showToast("绑定完成: 具体结果请以服务端通知为准");
            }

            @Override
            public void onFail(String msg) {
                showToast("绑定失败: " + msg);
            }
        });
    }

    private void doSDKVerifyReward() {
        SuperPlatform.getInstance().checkAuthReward(this, "角色Id", "服务器Id", new SuperRewardListener() {

            @Override
            public void onCompleted(String type, String msg) {
                showToast("认证完成: 具体结果请以服务端通知为准");
            }

            @Override
            public void onFail(String msg) {
                showToast("认证失败: " + msg);
            }
        });
    }

    @Override
    protected void onStart() {
        // This and the following lifecycle, intent, result, permission and focus callbacks call
        // the framework method first and then forward the event to the SDK.
        super.onStart();
        SuperPlatform.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SuperPlatform.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SuperPlatform.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SuperPlatform.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SuperPlatform.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SuperPlatform.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SuperPlatform.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the other hooks, the activity itself is not passed here, only the request and
        // result codes with the data intent.
        SuperPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SuperPlatform.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Left empty and without a super call, so pointer capture changes are neither handled nor
     * forwarded to the SDK.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SuperPlatform.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * The framework's default is not called, so back never finishes the activity directly; it
     * always starts the SDK logout flow in showExitDialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    public void showExitDialog() {
        // The SDK picks the path: onGamePopExitDialog asks the game to show its own non-cancelable
        // confirmation, while onGameExit exits at once. Both paths call the SDK exit before
        // exitGame, and cancelling the game dialog only dismisses it.
        SuperPlatform.getInstance().logout(MainActivity.this, new SuperLogoutListener() {

            @Override
            public void onGamePopExitDialog() {
                new AlertDialog.Builder(MainActivity.this).setTitle("游戏自带退出框").setCancelable(false).setMessage("您确定要退出游戏吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                SuperPlatform.getInstance().exit(MainActivity.this);
                                exitGame();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }

            @Override
            public void onGameExit() {
                SuperPlatform.getInstance().exit(MainActivity.this);
                exitGame();
            }
        });
    }

    private void showLoginViews() {
        // runOnUiThread lets SDK callbacks call this from any thread; clearing the info view here
        // keeps a previous account's summary from showing after a switch notice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginBtn.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                containerView.setVisibility(View.GONE);
                hideInfoView();
            }
        });
    }

    /**
     * Shows the loading view with a title chosen by isSwitchAccount, then after 1000 ms on the
     * main looper swaps it for the container and the stored mInfo text, simulating a role load.
     */
    private void showUserView(final boolean isSwitchAccount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginBtn.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                containerView.setVisibility(View.GONE);
                if (isSwitchAccount) {
                    titleTv.setText("模拟重新加载数据角色中，请稍候...");
                } else {
                    titleTv.setText("模拟加载数据角色中，请稍候...");
                }

                // [因为demo中角色数据是直接加载。等待一秒后。显示已加载数据角色]
                Handler handler = new Handler(Looper.getMainLooper());
                // The delayed task sets views directly because it is already posted to the main
                // looper, while showInfoView still wraps its own work in runOnUiThread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginBtn.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        containerView.setVisibility(View.VISIBLE);
                        showInfoView();
                    }

                }, 1000);
            }
        });
    }

    /**
     * Returns an empty string for a null login; otherwise builds one line per field, SDK-wide
     * values first and then the login's own, with the debug mode from initData in between.
     */
    private String getInfoContent(SuperLogin login) {
        if (login == null) {
            return "";
        }
        String str = "";
        str += "OAID: " + SuperPlatform.getInstance().getOAID(this);
        str += "\nUUID: " + SuperPlatform.getInstance().getSdkUUID();
        str += "\nAppId: " + SuperPlatform.getInstance().getAppId(this);
        str += "\nTpUid: " + SuperPlatform.getInstance().getTpUid();
        str += "\nMode: " + mDebugMode;
        str += "\nOpenId: " + login.getOpenId();
        str += "\nAreaId: " + login.getAreaId();
        str += "\nisAuth: " + login.isAuthenticated();
        str += "\nBirthday: " + login.getBirthday();
        return str;
    }

    private void showInfoView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads mInfo at run time, so it shows whatever the latest login callback stored.
                infoTv.setText(mInfo);
                infoTv.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideInfoView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoTv.setText("");
                infoTv.setVisibility(View.GONE);
            }
        });
    }
}
