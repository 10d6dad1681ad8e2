/*
 * Shows a list of pay activities in a WebView. getActURL builds an encoded request from the user
 * id, screen orientation and SDK info, appends it to a fixed endpoint and loads it; it runs on
 * creation and on each retry tap. A PayJSObject is exposed to page script as "pay", and the close
 * icon is hidden. showView's three states (progress, page, no-data) are set by getActURL and again
 * by load progress.
 */
package com.elnezo.account.floating.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.http.DataUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.util.Utils;
import com.drareria.pay.PayJSObject;

import java.net.URLEncoder;

import org.json.JSONObject;

public class EventFragment extends BackHandledFragment {
    private WebView web;
    private LinearLayout progressbar;
    private ImageView iv_cancleButton;
    /**
     * Instance field holding a fixed query; getActURL appends "&data=" and "&platform=" to it.
     */
    private String URL = "https://assistant.example/index.php?c=apiGameSdk&d=getPayActivityList";
    private LinearLayout ll_no_data;
    private Button no_data_retry;
    private PayJSObject jsObject;
    private PreferebceManager preferebceManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(),
                "fragment_mainweb_landscape"), null);
        progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "progressbar"));
        ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "no_data"));
        no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(), "no_data_retry"));
        no_data_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActURL();
            }
        });
        web = (WebView) view.findViewById(Utils.getId(
                getActivity().getApplicationContext(), "web"));
        // Both objects are created before getActURL runs at the end of onCreateView, which reads
        // the game id from preferebceManager.
        jsObject = new PayJSObject(getActivity());
        preferebceManager = new PreferebceManager(getActivity());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // cancel aborts the load on any certificate error.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress callbacks can arrive after the fragment detaches or the activity
                // finishes; this guard skips the view update then, because getActivity would be
                // null or closing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // For example, progress 30 shows the spinner, 100 with a network shows the
                    // page, and 100 without one shows no-data even though loading finished.
                    if (progress != 100) {
                        showView(true, false, false);
                    } else {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            showView(false, true, false);
                        } else {
                            showView(false, false, true);
                        }
                    }
                }

            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // PayJSObject's methods become callable from page script under the name "pay".
        web.addJavascriptInterface(jsObject, "pay");

        iv_cancleButton = (ImageView) view.findViewById(Utils.getId(
                getActivity().getApplicationContext(), "ib_closebutton2"));
        // GONE also removes the icon from the layout; no click listener is set on it in this
        // class.
        iv_cancleButton.setVisibility(View.GONE);
        getActURL();
        return view;
    }


    private void showView(boolean flag_progress, boolean flag_web, boolean flag_no_data) {
        progressbar.setVisibility(flag_progress ? View.VISIBLE : View.GONE);
        web.setVisibility(flag_web ? View.VISIBLE : View.GONE);
        ll_no_data.setVisibility(flag_no_data ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds {"request":{"uid","screen"},"sdkInfo"}, passes it through DataUtils.strCode and
     * URL-encodes it as UTF-8. The page loaded is URL with the result as data and the platform.
     * Any exception leaves data null, which leads to the no-data view.
     */
    public void getActURL() {
        showView(true, false, false);
        String data = null;
        try {
            JSONObject requestObject = new JSONObject();

            requestObject.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, getActivity()));
            // Portrait sends 1; landscape or an undefined orientation sends "0".
            requestObject.put("screen", getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : "0");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("request", requestObject);
            jsonObject.put("sdkInfo", DataUtils.getSDKInfo(preferebceManager.getGameId(), getActivity().getApplicationContext()));
            // URL-encoding after strCode keeps reserved characters in its output from splitting
            // the query string.
            data = URLEncoder.encode(DataUtils.strCode(jsonObject.toString()), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // isEmpty covers both null from a caught exception and an empty encoded result.
        if (!TextUtils.isEmpty(data)) {
            // The request is the fixed endpoint followed by "&data=" plus the encoded request and
            // "&platform=" plus PhoneData.PLATFORM.
            String url = URL + "&data=" + data + "&platform=" + PhoneData.PLATFORM;
            showView(false, true, false);
            web.loadUrl(url);
        } else {
            showView(false, false, true);
        }
    }

}
