// Stand-in for the Tencent QQ SDK (com.tencent.connect.auth.QQToken): the session of the signed-in QQ user.
package com.tencent.connect.auth;

public class QQToken {
    private String accessToken;

    public QQToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
