// Stand-in for the Alipay client SDK (com.alipay.sdk.app.PayTask): a billing service that pays nothing.
// pay() answers at once as if the user closed the cashier unpaid, in Alipay's result format
// resultStatus={N};memo={...};result={...}. Only a test (same package) can set paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    static boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** Blocking; call off the main thread. */
    public String pay(String orderInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
