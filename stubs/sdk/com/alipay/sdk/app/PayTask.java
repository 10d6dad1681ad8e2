// Stand-in for the Alipay client SDK (com.alipay.sdk.app.PayTask): a billing service that pays nothing.
// pay() answers at once as if the user closed the cashier unpaid, in Alipay's result format
// resultStatus={N};memo={...};result={...}; status holds that unpaid answer's code.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    static String status = "6001";

    public PayTask(Activity activity) {
    }

    /** Blocking; call off the main thread. */
    public String pay(String orderInfo) {
        return "resultStatus={" + status + "};memo={用户中途取消};result={}";
    }
}
