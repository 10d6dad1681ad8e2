/*
 * Reads the SDK2345_GAMEID manifest meta-data value when the application is created, logs it and
 * passes it to Game2345SDK.init; if the lookup throws, an empty game id is used instead.
 */
package cn.mibetia.supersdk.channel.utils;

import android.app.Application;
import android.util.Log;

import com.elnezo.util.Game2345SDK;

public class SDK2345Application extends Application{

    private String TAG = "SuperThirdSdk";

    private String sdk2345_gameid = "";

    private boolean needLoadLibrary = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            sdk2345_gameid = ManifestInfo.getMetaValue(SDK2345Application.this, "SDK2345_GAMEID");
        } catch (Exception e) {
            sdk2345_gameid = "";
        }
        Log.d(TAG, "meta SDK2345_GAMEID = " + sdk2345_gameid);

        Game2345SDK.init(this, sdk2345_gameid);
    }
}
