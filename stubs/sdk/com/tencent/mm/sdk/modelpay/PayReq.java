// Stand-in for the WeChat open SDK's pay request (com.tencent.mm.sdk.modelpay.PayReq): plain data.
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public Options options;

    public static class Options {
        public String callbackClassName;
        public int callbackFlags;
    }
}
