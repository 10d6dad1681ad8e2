/*
 * Parses code and msg and, on success, a status from "data"; phoneHasRegister reads that status,
 * and any parse failure sets code 404.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class VerifyPhoneNumberResult extends BaseRequestResult {

    public int status;

    @Override
    public void fill(String jsonString) throws Exception {


        try {
            JSONObject json = new JSONObject(jsonString);
            code = json.optInt("code");
            msg = json.optString("msg");

            if (isOk()) {
                // A missing "data" makes getJSONObject throw, which the catch records as code 404.
                JSONObject jObj = json.getJSONObject("data");
                if(jObj != null) {
                    status = jObj.optInt("status");
                }

            }

        } catch (Exception e) {
            code = 404;
            msg = "返回解析出错";
        }
    }

    //手机号已经被注册
    public boolean phoneHasRegister () {
        // Any status other than 1 gives false, including 0 when the reply was not ok or had no
        // status.
        return status == 1;
    }

}
