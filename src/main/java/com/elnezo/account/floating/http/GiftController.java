/*
 * Drives the gift-list and gift-code requests through GiftProxy and reports both through one
 * GiftCallback: giftResult for the list and refreshGiftResult for a code fetch. Each method skips
 * the network when data is empty. The list path reduces the response to success when code is 0,
 * while the refresh path passes the server code through unchanged, so the caller decides what 0, 4
 * or other values mean.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

import java.util.ArrayList;
import java.util.List;

public class GiftController {

    private GiftProxy proxy = new GiftProxy();

    public interface GiftCallback {
        void giftResult(boolean success, String msg, List<GiftInfo> infos);

        void refreshGiftResult(int code, String msg, String giftCode, int giftSend, int giftTotal);
    }

    public void getGift(Context context, String data, final GiftCallback callback) {
        if (!TextUtils.isEmpty(data)) {
            proxy.getGift(data, new HttpCallback() {

                @Override
                public void callback(int status, ResponseCluster result) {
                    // An empty list is sent on network failure; after a good status, the parsed
                    // list is used, which is empty when code was not 0.
                    ArrayList<GiftInfo> infos = new ArrayList<>();
                    boolean success = false;
                    String succMsg = "网络连接失败，请重试";
                    if (NetUtils.isSuccessResponseCode(status)) {
                        GiftCallResult callResult = (GiftCallResult) result;
                        success = callResult.code == 0;
                        succMsg = callResult.msg;
                        infos = callResult.infos;
                    }
                    giftCallBack(callback, success, succMsg, infos);
                }
            }, context, GiftCallResult.class);
        } else {
            // Empty input yields a null list, not an empty one.
            giftCallBack(callback, false, "用户名不存在", null);
        }
    }

    public void refreshGift(Context context, String data, final GiftCallback callback) {
        if (!TextUtils.isEmpty(data)) {
            proxy.refreshGift(data, new HttpCallback() {
                @Override
                public void callback(int status, ResponseCluster result) {
                    // -1 marks network failure for code and for the sent and total counts,
                    // matching the -1 code a parse error produces.
                    int code = -1;
                    int giftSend = -1;
                    int giftTotal = -1;
                    String msg = "网络连接失败，请重试";
                    String giftCode = null;
                    if (NetUtils.isSuccessResponseCode(status)) {
                        RefreshGiftCallResult callResult = (RefreshGiftCallResult) result;
                        code = callResult.code;
                        msg = callResult.msg;
                        giftCode = callResult.giftCode;
                        giftSend = callResult.giftSend;
                        giftTotal = callResult.giftTotal;
                    }
                    refreshCallBack(callback, code, msg, giftCode, giftSend, giftTotal);
                }
            }, context, RefreshGiftCallResult.class);
        } else {
            // Same -1 values and null gift code as a network failure, with a different message.
            refreshCallBack(callback, -1, "用户名或礼包不存在", null, -1, -1);
        }
    }

    private void giftCallBack(GiftCallback callback, boolean success, String msg, List<GiftInfo> infos) {
        if (callback != null) {
            callback.giftResult(success, msg, infos);
        }
    }

    private void refreshCallBack(GiftCallback callback, int code, String msg, String giftCode, int giftSend, int giftTotal) {
        if (callback != null) {
            callback.refreshGiftResult(code, msg, giftCode, giftSend, giftTotal);
        }
    }
}
