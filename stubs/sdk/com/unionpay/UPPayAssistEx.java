// Stand-in for the UnionPay client SDK (com.unionpay.UPPayAssistEx): a billing service that pays nothing.
// startPay opens UPPayStandInActivity for a result; it answers the caller's onActivityResult with
// extra "pay_result" = "cancel" (the user left unpaid).
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    /** mode "00" production, "01" test; returns 0 when the pay screen was started. */
    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(activity, UPPayStandInActivity.class).putExtra("tn", tn).putExtra("mode", mode);
        activity.startActivityForResult(intent, 10);
        return 0;
    }
}
