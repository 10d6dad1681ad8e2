/*
 * Parses a reply into code, msg and an event text, and on success builds a UserInfo from the
 * nested "userInfo" object; any failure sets code 404.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class UserInfoCallResult extends BaseRequestResult {

    public UserInfo userInfo = null;
    public String eventContent = null;

    @Override
    public void fill(String jsonString) throws Exception {


        try {
            JSONObject json = new JSONObject(jsonString);
            code = json.optInt("code");
            msg = json.optString("msg");

            // contents is read before the ok check, so it is filled even on an error reply.
            eventContent = json.optString("contents");
            if (isOk()) {

                // A missing "userInfo" throws here. The catch then sets code 404 and userInfo
                // stays null, because the assignment comes after this line.
                JSONObject userJson = json.getJSONObject("userInfo");
                userInfo = new UserInfo();
                userInfo.parseObject(userJson);
            }

        } catch (Exception e) {
            code = 404;
            msg = "返回解析出错";
        }


    }
}
