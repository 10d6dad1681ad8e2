// Stand-in for the Shengpay SMC SDK's result callback (com.shengpay.smc.sdk.callback.IDispatcherCallback).
package com.shengpay.smc.sdk.callback;

public interface IDispatcherCallback {
    /** data: JSON {"code":N,"msg":"..."}, code 0 = paid. */
    void onFinished(String data);
}
