/*
 * Reports a numbered user action, with an optional order number, to the server log endpoint.
 * commitAction builds a request JSON with the action type, the signed-in user's uid and tradeId,
 * adds sdkInfo, encodes the result with DataUtils.strCode and posts it along with the platform.
 * ActionResult parses the reply's code and message.
 */
package com.elnezo.util;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.account.model.Account;
import com.elnezo.account.model.AccountBaseCallResult;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

import org.json.JSONException;
import org.json.JSONObject;

public class NetActionController {

    public static void commitAction(int type, String orderNo, String gameId,Context context) {
        String data = null;
        try {
            JSONObject jsonRequest = new JSONObject();
            // The type is sent as a string; for example, 3 becomes "3".
            jsonRequest.put("action", "" + type);
            jsonRequest.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID,context));
            // tradeId is left out entirely for a null or empty order number.
            if (!TextUtils.isEmpty(orderNo)) {
                jsonRequest.put("tradeId", orderNo);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("request", jsonRequest);
            jsonObject.put("sdkInfo", DataUtils.getSDKInfo(gameId, context));
            data = DataUtils.strCode(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An encoding failure leaves data null, and nothing is sent.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        new HttpTransactionBuilder(context)
                .setURL("https://api.example/index.php?c=sdkApi&d=saveLog")
                .putParam("data",data)
                .putParam("platform",PhoneData.PLATFORM)
                .setParseTo(ActionResult.class)
                .setCallback(new HttpCallback() {
                    @Override
                    public void callback(int rspCode, ResponseCluster result) {
                        if (NetUtils.isSuccessResponseCode(rspCode)) {
                            ActionResult actionResult = (ActionResult) result;
                            if (actionResult!= null) {
                                int code = actionResult.code;

                            }
                        }
                    }
                }).build().execute();
    }

    public static class ActionResult extends AccountBaseCallResult {
        @Override
        public void fill(String response) throws Exception {
            // Missing fields become 0 and an empty string through optInt and optString; malformed
            // JSON instead sets code to -1 with a parse-error message, so fill does not throw on
            // bad input.
            try {
                JSONObject jsonResponse = new JSONObject(response);
                this.code = jsonResponse.optInt("code");
                this.msg = jsonResponse.optString("msg");
            } catch (Exception e) {
                this.code = -1;
                this.msg = "返回解析出错";
            }
        }
    }
}
