// Stand-in for the Tencent QQ SDK (com.tencent.tauth.Tencent): a sign-in service of its own. login() signs the
// device's QQ user in at once with an openid and access token made here (kept per app id, so the same user comes
// back) and answers on the main thread through IUiListener.onComplete, as the real SDK does after its auth screen.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String appId;
    private final Context context;
    private QQToken qqToken;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences sp = context.getSharedPreferences("tencent_standin_" + appId, Context.MODE_PRIVATE);
        String openId = sp.getString("openid", null);
        String token = sp.getString("access_token", null);
        if (openId == null || token == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("openid", openId).putString("access_token", token).commit();
        }
        qqToken = new QQToken(token);
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0).put("openid", openId).put("access_token", token)
                    .put("expires_in", 7776000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public QQToken getQQToken() {
        return qqToken;
    }
}
