// Stand-in for the Shengpay SMC SDK's helper (com.shengpay.smc.sdk.SMCHelper): verifyAPKCert tells
// whether the app's package carries a signing certificate.
package com.shengpay.smc.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SMCHelper {
    private final Context context;

    private SMCHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SMCHelper getInstance(Context context) {
        return new SMCHelper(context);
    }

    public boolean verifyAPKCert() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return info.signatures != null && info.signatures.length > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
