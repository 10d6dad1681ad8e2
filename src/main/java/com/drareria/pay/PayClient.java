/*
 * Starts a payment for a game order and reports the outcome once, through a PayCallback on the
 * main thread. pay checks the amount and order fields, then either goes straight to startPay when
 * a local account is signed in, or asks UserClient to sign in first. startPay opens PayActivity
 * with the order as intent extras and parks a background thread on sLock until it is notified,
 * then reads payResult. Because sLock and payResult are static, every instance shares one outcome
 * slot, and pay resets it before each attempt.
 */
package com.drareria.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elnezo.account.model.Account;
import com.drareria.user.SigninCallback;
import com.drareria.user.User;
import com.drareria.user.UserClient;

public class PayClient {

    /**
     * Result text sent as the message object when pay finds an empty game id or order info.
     */
    private static final String NOTSIGN = "3";

    private static final String INCORRECT_AMOUNT = "4";

    public static final String INTENT_LIST = "list";

    public static final String INTENT_MONEY = "money";

    public static final String INTENT_GAMEID = "gameid";

    public static final String INTENT_DEBUG = "debug";

    private static final String PAYSUCCESS = "1";
    private static final String PAYFAIL = "2";

    protected static final Object sLock = new Object();

    /**
     * Outcome slot read after sLock is notified, so whatever calls notify on sLock must set
     * success and info first.
     */
    protected static final PayResult2345 payResult = new PayResult2345();

    public static Activity payActivity = null;

    private Context context;

    private PayCallback payCallback;

    /**
     * success == 1 is turned into PAYSUCCESS and any other value into PAYFAIL; init stores 2 and
     * PAYFAIL, so the default is a failure.
     */
    static class PayResult2345 {
        public int success;
        public String info;

        public void init() {
            success = 2;
            info = PAYFAIL;
        }
    }

    /**
     * Bound to the main looper, so the callback runs on the UI thread even when startPay's worker
     * thread sends the message. Only what == 1 counts as success: the empty-field case (what 2,
     * "3") and the bad-amount case (what 4, "4") both report false.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (payCallback != null)
                payCallback.payResult(msg.what == 1, (String) msg.obj);
        }
    };

    /**
     * 充值功能
     *
     * @param cxt
     *            调用充值功能的activity
     * @param callback
     *            支付回调接口
     * @param gameId
     *            游戏id
     * @param listInfo
     *            从游戏服务器获取的订单信息
     * @param money
     *            充值金额
     * @param debug
     *            是否debug模式
     */
    public void pay(Context cxt, PayCallback callback, String gameId, String listInfo, float money, boolean debug) {
        this.context = cxt;
        this.payCallback = callback;
        // Reset before any early return, so an earlier attempt's outcome never leaks into this
        // one.
        payResult.init();
        // For example, money 0 or -1 gives payResult(false, "4") and opens no page.
        if (money <= 0) {
            Message msg = mHandler.obtainMessage();
            msg.what = 4;
            msg.obj = INCORRECT_AMOUNT;
            mHandler.sendMessage(msg);
            return;
        }

        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(listInfo)) {
            Message msg = mHandler.obtainMessage(2, NOTSIGN);
            mHandler.sendMessage(msg);
            return;
        }
        if (Account.getExistedInstance().isLocalExisted(context)
                && Account.getExistedInstance().isLocalAccountSignin(context)) {
            this.startPay(cxt, callback, gameId, listInfo, money + "", debug);
            return;
        }
        // On failed sign-in nothing has touched payResult since init, so this path reports what 2
        // and PAYFAIL.
        new UserClient().signIn(context, new SigninCallback() {
            @Override
            public void signInResult(boolean success, User user) {
                if (success) {
                    PayClient.this.startPay(cxt, callback, gameId, listInfo, money + "", debug);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = payResult.success;
                    msg.obj = payResult.success == 1 ? PAYSUCCESS : PAYFAIL;
                    mHandler.sendMessage(msg);
                    return;
                }

            }
        }, gameId);
    }

    private void startPay(Context context, PayCallback callback, String gameId, String listInfo, String money,
            boolean debug) {
        // Runs on its own thread because sLock.wait blocks until the pay screen reports back, and
        // doing that on the caller's thread could freeze the UI.
        new Thread(new Runnable() {

            @Override
            public void run() {

                Intent intent = new Intent(PayClient.this.context, PayActivity.class);
                intent.putExtra(PayClient.INTENT_LIST, listInfo);
                intent.putExtra(PayClient.INTENT_MONEY, money);
                intent.putExtra(PayClient.INTENT_GAMEID, gameId);
                intent.putExtra(PayClient.INTENT_DEBUG, debug);
                PayClient.this.context.startActivity(intent);
                synchronized (sLock) {
                    try {
                        // An interrupt also ends the wait, and the code below then reports
                        // whatever payResult holds, which is the failure default unless something
                        // has already set it.
                        sLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                Message msg = mHandler.obtainMessage();
                msg.what = payResult.success;
                msg.obj = payResult.success == 1 ? PAYSUCCESS : PAYFAIL;
                mHandler.sendMessage(msg);

            }
        }).start();
    }

    private void pay(Context context, String gameId, PayCallback callback, String listInfo, boolean debug) {
        pay(context, callback, gameId, listInfo, 0, debug);
    }

}
