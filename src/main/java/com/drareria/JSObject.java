/*
 * Exposes methods to script in a WebView: a timed hold on the back key, closing the host activity,
 * and opening a link through an ACTION_VIEW intent. holdBack starts a hold that isHolden ends
 * after 5000 ms, and closePage clears it before finishing. startLoading and stopLoading show and
 * hide one spinner dialog, built on first use.
 */
package com.drareria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JSObject {
    public Activity activity;
    ProgressDialog pDialog;
    protected boolean isHolden = false;
    protected long holdTime = 0;
    protected static long holdTimeLimit = 5000;

    public JSObject(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void holdBack() {
        isHolden = true;
        holdTime = System.currentTimeMillis();
    }

    @JavascriptInterface
    public void releaseBack() {
        isHolden = false;
    }

    @JavascriptInterface
    public boolean isHolden() {
        // Example: holdBack at 1000 ms and isHolden at 7000 ms give 6000 >= 5000, so the hold is
        // cleared and false is returned. With holdTime at 0, as before any holdBack, the gap is
        // the whole clock value, so the result is false.
        boolean over = System.currentTimeMillis() - holdTime >= holdTimeLimit;
        if (over) {
            releaseBack();
            holdTime = 0;
        }
        return isHolden;
    }

    @JavascriptInterface
    public void closePage() {
        if (activity != null && !activity.isFinishing()) {
            releaseBack();
            activity.finish();
        }
    }

    @JavascriptInterface
    public void openLink(String url) {
        if (activity != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    public void startLoading() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(activity);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    public void stopLoading() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
