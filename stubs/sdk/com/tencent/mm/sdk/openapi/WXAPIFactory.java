// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): a billing service that pays
// nothing. No WeChat app is on the device, so getWXAppSupportAPI answers 0 and nothing is registered or sent;
// the caller reports that WeChat is missing.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
