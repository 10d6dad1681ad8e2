// Stand-in for the Shengpay SMC SDK's payment callback (com.shengpay.smc.sdk.callback.AbstractPaymentCallback).
package com.shengpay.smc.sdk.callback;

import org.json.JSONObject;

/**
 * Records success (code 0 only; unreadable JSON counts as failure) before onPaymentFinished runs.
 */
public abstract class AbstractPaymentCallback implements IDispatcherCallback {
    private boolean success;

    @Override
    public void onFinished(String data) {
        try {
            success = new JSONObject(data).optInt("code", -1) == 0;
        } catch (Exception e) {
            success = false;
        }
        onPaymentFinished(data);
    }

    protected boolean isSuccess() {
        return success;
    }

    protected abstract void onPaymentFinished(String content);
}
