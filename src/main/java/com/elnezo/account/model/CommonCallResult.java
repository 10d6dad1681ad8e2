/*
 * Parses a reply into code and msg, plus birthday, real name and ID number when the result is ok;
 * a parse failure becomes code 404.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class CommonCallResult extends BaseRequestResult {

    public String idNo;
    public String realName;
    public String birthday;

    @Override
    public void fill(String jsonString) throws Exception {
        try {
            JSONObject json = new JSONObject(jsonString);
            code = json.optInt("code");
            msg = json.optString("msg");
            // When the result is not ok, the three identity fields stay null rather than "".
            if (isOk()) {
                birthday = json.optString("birthDay");
                realName = json.optString("realName");
                idNo = json.optString("idNo");
            }

        } catch (Exception e) {
            code = 404;
            msg = "返回解析出错";
        }
    }
}
