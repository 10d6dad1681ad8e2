/*
 * Parses a JSON reply into code, msg and coinNum; any parse failure sets code 404 and a fixed
 * error message instead of throwing.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class CoinCallResult extends BaseRequestResult {

    public int coinNum;

    @Override
    public void fill(String jsonString) throws Exception {
        try {
            JSONObject json = new JSONObject(jsonString);
            // optInt converts quoted numbers such as "200" in the sample; a missing key gives 0.
            code = json.optInt("code");
            msg = json.optString("msg");

            /*
            * {
            *   "code":"200",
            *    "msg":"请求成功",
            *    "coinNum":"1234567890"
            *  }
            * */
            coinNum = json.optInt("coinNum");

        } catch (Exception e) {
            code = 404;
            msg = "返回解析出错";
        }
    }
}
