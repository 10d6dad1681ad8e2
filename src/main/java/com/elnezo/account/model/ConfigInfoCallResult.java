/*
 * Reads the code and, on success, the fields of a nested sdkConfig object: agreement and privacy
 * links, tip texts, contact details and a QQ-login switch. Any failure sets code -1 and an error
 * message.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class ConfigInfoCallResult extends BaseRequestResult {
    public String agreementUrl;
    public String privacyUrl;

    public String tipsForQQLogin;
    public String tipsAuthen;

    public String contactTel;
    public String contactQQ;

    /**
     * Stays 1 when the reply fails, is not ok, or lacks the key.
     */
    public int showQQLogin = 1;

    @Override
    public void fill(String jsonString) throws Exception {

        try {
            JSONObject json = new JSONObject(jsonString);
            // msg is not read on this path, so a successful parse leaves it as it was.
            code = json.optInt("code");

            if (isOk()) {
                // If sdkConfig is missing, optJSONObject returns null and the next line throws;
                // the catch turns that into code -1.
                JSONObject sdkConfig = json.optJSONObject("sdkConfig");
                agreementUrl = sdkConfig.optString("agreementUrl");
                privacyUrl = sdkConfig.optString("privacyUrl");
                tipsForQQLogin = sdkConfig.optString("tipsForQQLogin");
                tipsAuthen = sdkConfig.optString("tipsAuthen");
                contactTel = sdkConfig.optString("contactTel");
                contactQQ = sdkConfig.optString("contactQQ");
                showQQLogin = sdkConfig.optInt("showQQLogin", 1);
            }

        } catch (Exception e) {
            // This class uses -1 for a parse failure, where its sibling results use 404.
            code = -1;
            msg = "返回解析出错";
        }

    }

}
