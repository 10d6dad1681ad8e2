// Stand-in for the Shengpay SMC SDK (com.shengpay.smc.sdk.pay.SMCPaymentClient): a billing service that
// pays nothing. performPay answers the callback on the main thread with {"code":6001,...} (the user
// cancelled).
package com.shengpay.smc.sdk.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.shengpay.smc.sdk.callback.IDispatcherCallback;
import com.shengpay.smc.sdk.common.enums.Stage;

import org.json.JSONObject;

public class SMCPaymentClient {
    public static void performPay(Activity activity, final IDispatcherCallback callback, JSONObject order, Stage stage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished("{\"code\":6001,\"msg\":\"用户取消支付\"}");
            }
        });
    }
}
