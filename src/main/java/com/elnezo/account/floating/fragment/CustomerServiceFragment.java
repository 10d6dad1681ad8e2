/*
 * Shows a customer-service page in a WebView, picking a landscape or portrait address, each with a
 * VIP variant used when ChannelUtil reports a VIP channel. showView switches between three states:
 * progress, web page and no-data. The page loads at once when the network is available and the
 * no-data view shows otherwise; the retry button shows progress, waits 200 ms and repeats that
 * check. Page script can call bindPhone.returnToUserCenter to go back, as the close icon does.
 */
package com.elnezo.account.floating.fragment;

import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnezo.util.ChannelUtil;
import com.elnezo.util.Utils;

public class CustomerServiceFragment extends BackHandledFragment {
    private WebView web;
    private LinearLayout progressbar;
    /**
     * Static, so every instance shares it; onCreateView sets it from the orientation, and an
     * orientation that is neither landscape nor portrait leaves the previous value, or "" before
     * any assignment.
     */
    public static String URL = "";
    public static final String HURL = "https://assistant.example/index.php?c=pay&d=kefuH";//客服横版
    public static final String SURL = "https://assistant.example/index.php?c=pay&d=kefuS";//客服竖版
    public static final String HURL_VIP = "https://assistant.example/index.php?c=pay&d=kefuVipH";//客服横版
    public static final String SURL_VIP = "https://assistant.example/index.php?c=pay&d=kefuVipS";//客服竖版
    private ImageView iv_cancleButton;
    private LinearLayout ll_no_data;
    private Button no_data_retry;
    /**
     * Used only for postDelayed; created on the main thread, so the posted retry runs there, and
     * handleMessage receives no messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null root, the layout parameters of the inflated root element are not applied.
        View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(),
                "fragment_mainweb_landscape"), null);
        progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "progressbar"));
        ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "no_data"));
        no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(), "no_data_retry"));
        no_data_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(true, false, false);
                // The progress view stays up for 200 ms before the network is checked again.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            showView(false, true, false);
                            web.loadUrl(URL);
                        } else {
                            showView(false, false, true);
                        }
                    }
                }, 200);
            }
        });

        // Orientation is read each time the view is created, so a view rebuilt after rotation
        // picks the other address.
        Configuration mConfiguration = this.getActivity().getResources().getConfiguration();
        int orientation = mConfiguration.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            URL = ChannelUtil.isVipChannel(getActivity().getApplicationContext()) ? HURL_VIP : HURL;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            URL = ChannelUtil.isVipChannel(getActivity().getApplicationContext()) ? SURL_VIP : SURL;
        }

        web = (WebView) view.findViewById(Utils.getId(
                getActivity().getApplicationContext(), "web"));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // cancel aborts the load on any certificate error.
                handler.cancel();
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
                // Only a progress value of 100 changes the views here; lower values leave the
                // current state.
                if (progress == 100) {
                    showView(false, true, false);

                }
            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.setBackgroundDrawable(getResources().getDrawable(Utils.getDrawable(getActivity().getApplicationContext(), "dialog_bg")));
        // Page script reaches JSObjectLocal under the name "bindPhone"; only methods annotated
        // with JavascriptInterface are callable from script.
        web.addJavascriptInterface(new JSObjectLocal(), "bindPhone");
        iv_cancleButton = (ImageView) view.findViewById(Utils.getId(
                getActivity().getApplicationContext(), "ib_closebutton2"));
        iv_cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        if (Utils.isNetworkAvailable(getActivity())) {
            showView(false, true, false);
            web.loadUrl(URL);
        } else {
            showView(false, false, true);
        }
        return view;
    }

    /**
     * Every call in this class passes exactly one true flag, so one of the three views is visible
     * at a time.
     */
    private void showView(boolean flag_progress, boolean flag_web, boolean flag_no_data) {
        progressbar.setVisibility(flag_progress ? View.VISIBLE : View.GONE);
        web.setVisibility(flag_web ? View.VISIBLE : View.GONE);
        ll_no_data.setVisibility(flag_no_data ? View.VISIBLE : View.GONE);
    }

    private class JSObjectLocal {
        /**
         * Called from page script as bindPhone.returnToUserCenter() and closes the page the same
         * way as the close icon.
         */
        @JavascriptInterface
        public void returnToUserCenter() {
            CustomerServiceFragment.this.getActivity().onBackPressed();
        }
    }


}
