// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): a billing service that pays
// nothing. No WeChat app is on the device, so getWXAppSupportAPI answers 0 and requests are not sent;
// the caller reports that WeChat is missing. Only a test (same package) can set supportApi.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    static int supportApi = 0;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                if (supportApi <= 0) {
                    return false;
                }
                registered = id;
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return supportApi;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return supportApi > 0 && registered != null && registered.equals(req.appId);
            }
        };
    }
}
