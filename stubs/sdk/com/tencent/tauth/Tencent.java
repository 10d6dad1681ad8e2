// Stand-in for the Tencent QQ SDK (com.tencent.tauth.Tencent): a sign-in service of its own. login() signs the
// device's QQ user in at once with an access token made here (kept per app id, so the same user comes back) and
// answers on the main thread through IUiListener.onComplete, as the real SDK does after its auth screen.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.Collections;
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
        String token = sp.getString("access_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("access_token", token).commit();
        }
        qqToken = new QQToken(token);
        final JSONObject response = new JSONObject(Collections.singletonMap("access_token", token));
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
