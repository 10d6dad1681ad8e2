/*
 * Hosts the payment web page in a WebView and links it to native code through a PayJSObject
 * registered as the script object "pay". onCreate builds the static URL from the orientation plus
 * SDK, system and channel query values, and reads the order extras into the script object.
 * initData then sets up the WebView and loads the page or a retry view. Results arrive as Messages
 * to mHandler, which reloads the page on failure. On success it follows a callback cookie, closes
 * with a gold toast, or asks for phone binding. finish wakes a thread waiting on PayClient.sLock.
 */
package com.drareria.pay;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.http.DataUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.util.ActivityUtil;
import com.elnezo.util.ChannelUtil;
import com.elnezo.util.NetActionController;
import com.elnezo.util.Utils;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.drareria.pay.http.GoldController;
import com.drareria.pay.utils.UrlUtils;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayActivity extends FragmentActivity {
    public final static String BASE_URL = "http://pay-center.example/index.php";
    public final static String SURL = BASE_URL + "?c=pay&d=indexS";
    public final static String HURL = BASE_URL + "?c=pay&d=indexH";

    /**
     * Static and rewritten in each onCreate. setCookie, the retry button, mHandler and
     * onPageFinished all read it, so it must be built before initData runs.
     */
    public static String URL = "";

    private LinearLayout no_data;
    private LinearLayout pb;
    private Button no_data_retry;// 没有网络刷新
    private ImageView iv_close;//关闭

    WebView web;
    private PayJSObject jsObject;
    /**
     * Set after a failed or unlaunchable payment. onPageFinished clears it and calls the page's
     * popFail() once the pay page or URL finishes loading.
     */
    private boolean shouldShowDialog = false;
    private String mMoney;
    /**
     * True only for the channel string "mnqduote". It makes shouldOverrideUrlLoading let the
     * WebView load every URL itself.
     */
    private boolean mCanScanPay = false;
    private Dialog bindingTelDialog;

    /**
     * Returns at once on a VIP channel, so no dialog shows and the page stays open. Cancel
     * dismisses the dialog and closes the page. Binding opens FloatingActivity with type bindPhone
     * and leaves this page open, to be closed later by a CloseEvent.
     */
    private void createBindingTelDialog() {
        if (ChannelUtil.isVipChannel(getApplicationContext())) return;
        bindingTelDialog = new Dialog(this, Utils.getStyle(this, "dialog_belongto2345"));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(Utils.getLayout(this, "dialog_pay_binding_tel"), null);
        view.findViewById(Utils.getId(this, "tv_cancle")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingTelDialog.dismiss();
                jsObject.closePage();
            }
        });
        view.findViewById(Utils.getId(this, "tv_binding")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayActivity.this, FloatingActivity.class);
                intent.putExtra("type", "bindPhone");
                startActivity(intent);
                bindingTelDialog.dismiss();
            }
        });
        bindingTelDialog.setContentView(view);
        bindingTelDialog.show();
    }

    /**
     * EventBus calls this on the main thread for a posted CloseEvent, through the onEvent naming
     * that register(this) in onCreate relies on. It drops any binding dialog and closes the page.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(CloseEvent event) {
        if (bindingTelDialog != null && bindingTelDialog.isShowing()) {
            bindingTelDialog.dismiss();
        }
        jsObject.closePage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("TAG", "oncreate调用");
        // Landscape picks HURL and portrait picks SURL. Any other orientation keeps URL's previous
        // value before the query values are appended.
        Configuration cf = PayActivity.this.getResources().getConfiguration();
        int ori = cf.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            URL = HURL;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            URL = SURL;
        }

        URL += "&sdkver=" + PhoneData.SDKVERSIONCODE + "&sysver=" + Build.VERSION.SDK_INT + "&channel=" + DataUtils.getChannelStr(this);
        // Registered here and unregistered in onDestroy, so CloseEvent handling lasts for the life
        // of the activity.
        EventBus.getDefault().register(this);
        IpaynowPlugin.getInstance().init(this);
        setTheme(android.R.style.Theme_NoTitleBar);
        jsObject = new PayJSObject(this);
        Intent intent = getIntent();
        jsObject.setListInfo(intent.getStringExtra("list"));
        mMoney = intent.getStringExtra("money");
        jsObject.setMoney(mMoney);
        jsObject.setGameId(intent.getStringExtra("gameid"));
        jsObject.setDebug(intent.getBooleanExtra("debug", false));
        // The script object posts payment results to mHandler, so the handler must be set before
        // the page can call in.
        jsObject.setHandler(mHandler);
        // The back-key hold starts before the page loads, so onKeyUp consumes back presses while
        // isHolden reports true.
        jsObject.holdBack();
        mCanScanPay = "mnqduote".equals(DataUtils.getChannelStr(this));
        NetActionController.commitAction(4
                , intent.getStringExtra("list")
                , intent.getStringExtra("gameid")
                , getApplicationContext());
        // initData looks up its views in this layout, so it must follow setContentView.
        setContentView(Utils.getLayout(getApplicationContext(), "fragment_mainweb_landscape"));
        initData();
    }

    private void initData() {
        // find
        pb = (LinearLayout) findViewById(Utils.getId(getApplicationContext(), "progressbar"));
        no_data = (LinearLayout) findViewById(Utils.getId(getApplicationContext(), "no_data"));
        no_data_retry = (Button) findViewById(Utils.getId(getApplicationContext(), "no_data_retry"));
        no_data_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows only the progress bar for 200 ms, then checks the network again. With a
                // network, the script object is added again and URL reloaded; without one, the
                // no-data view returns.
                showView(true, false, false);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (Utils.isNetworkAvailable(getApplicationContext())) {
                            showView(false, true, false);
                            web.addJavascriptInterface(jsObject, "pay");
                            web.loadUrl(URL);
                        } else {
                            showView(false, false, true);
                        }
                    }
                }, 200);
            }
        });
        iv_close = (ImageView) findViewById(Utils.getId(getApplicationContext(), "ib_closebutton2"));
        iv_close.setVisibility(View.GONE);
        web = (WebView) findViewById(Utils.getId(getApplicationContext(), "web"));
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of continuing it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An empty URL or a null view is swallowed by returning true, so the WebView loads
                // nothing.
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                if (view == null) {
                    return true;
                }
                // Runs for every non-empty URL before any branch below, including the scan-pay and
                // non-HTTP ones.
                UrlUtils.bridgeFor(view, jsObject, "pay", url, URL);
                // In scan-pay mode the WebView loads every URL itself. The desktop user agent is
                // set only when the authority matches that cashier host, and it stays on the
                // settings for all later loads. If parsing throws, host stays empty and cannot
                // match.
                if (mCanScanPay) {
                    String host = "";
                    try {
                        Uri uri = Uri.parse(url);
                        host = uri.getAuthority();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if ("excashier.alipay.com".equals(host)) {
                        web.getSettings().setUserAgentString("UA: Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36");
                    }
                    return false;
                }
                // Non-HTTP schemes are never loaded by the WebView. True is returned whether an
                // app is launched, a toast is shown or parsing fails.
                if (!UrlUtils.isHttpUrl(url)) {
                    if (ActivityUtil.isDestroyed(PayActivity.this)) {
                        return true;
                    }
                    try {
                        // The URL is parsed as an intent URI. Clearing the component and selector
                        // and adding BROWSABLE means only apps matching its action, data and that
                        // category can receive it.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        boolean canStartActivity = UrlUtils.deviceCanHandleIntent(PayActivity.this, intent);
                        if (canStartActivity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            // When no app can handle that pay scheme, the pay page is reloaded and
                            // a toast asks for the app to be installed. Other unhandled schemes
                            // are dropped silently.
                            if (!TextUtils.isEmpty(url) && url.startsWith("weixin://wap/pay")) {
                                goBackToPayPage();
                                Toast.makeText(getApplicationContext(), "请安装微信", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Throwable e) {
                        // A parse or launch failure returns to the pay page and sets
                        // shouldShowDialog, so popFail() runs when that page finishes loading.
                        goBackToPayPage();
                        shouldShowDialog = true;
                    }
                    return true;
                }
                // When the URL contains the script object's stored pay URL and a referer is known,
                // the URL is reloaded with that Referer header and the original navigation is
                // cancelled.
                if (jsObject != null && !TextUtils.isEmpty(jsObject.mWxpayUrl) && !TextUtils.isEmpty(jsObject.mReferer) && url.contains(jsObject.mWxpayUrl)) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", jsObject.mReferer);
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Either check can fire, and the first match clears the flag, so popFail() runs at
                // most once per failure. Example: mHandler gets what=2, reloads URL and sets the
                // flag; this then fires when URL finishes loading.
                if (shouldShowDialog && !TextUtils.isEmpty(url) && jsObject != null && url.equals(jsObject.mPayPageUrl)) {
                    shouldShowDialog = false;
                    web.loadUrl("javascript:popFail()");
                }
                if (URL.equals(url) && shouldShowDialog) {
                    shouldShowDialog = false;
                    web.loadUrl("javascript:popFail()");
                }
            }

        });

        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 only the progress bar shows and the page is hidden. At 100, the page
                // or the no-data view shows, depending on the network state.
                if (isFinishing()) {
                    return;
                }
                if (newProgress != 100) { // 正在加载
                    PayActivity.this.showView(true, false, false);
                } else {
                    if (Utils.isNetworkAvailable(getApplicationContext())) {
                        PayActivity.this.showView(false, true, false);
                    } else {
                        PayActivity.this.showView(false, false, true);
                    }

                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A window request reuses this same WebView as its target, so any new window's
                // content replaces the current page.
                WebView newWebView = web;
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        // Script is needed for the "pay" bridge. Zoom is off, and wide viewport with overview mode
        // fits the page width to the screen.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(false);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        web.addJavascriptInterface(jsObject, "pay");
        // The cache is cleared and the sign-in cookie set for URL before the first load, so the
        // page request carries the current account cookie.
        web.clearCache(true);
        setCookie();
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            showView(false, true, false);
            web.loadUrl(URL);
        } else {
            showView(false, false, true);

        }
        // Published for PayClient until onDestroy clears it.
        PayClient.payActivity = this;
    }

    /**
     * Every call here passes exactly one true flag. Nothing changes once the activity is
     * finishing.
     */
    private void showView(boolean isProcessBar, boolean isWebView, boolean isNodata) {
        if (!isFinishing()) {
            pb.setVisibility(isProcessBar ? View.VISIBLE : View.GONE);
            web.setVisibility(isWebView ? View.VISIBLE : View.GONE);
            no_data.setVisibility(isNodata ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Skips closeWxRedirect() on the first resume, which follows onCreate.
     */
    private boolean mFirstResume = true;

    @Override
    protected void onPause() {
        super.onPause();
        // Any occurrence of "wx" in the current URL sets backFinish. onResume then finishes the
        // activity on systems before KITKAT.
        if (web != null) {
            String url = web.getUrl();
            if (!TextUtils.isEmpty(url)) {
                if (url.indexOf("wx") >= 0) {
                    backFinish = true;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume after the first asks the page to run closeWxRedirect(), ignoring any error.
        if (!mFirstResume && web != null) {
            try {
                web.loadUrl("javascript:closeWxRedirect()");
            } catch (Throwable throwable) {
            }
        }
        mFirstResume = false;
        if (backFinish) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed while the hold is active. Otherwise the activity finishes, which also
        // wakes the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (jsObject.isHolden()) {
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    boolean backFinish = false;
    /**
     * what carries the result code, with 1 meaning success. obj, if it is a non-empty string,
     * replaces the stored info. endPay runs before either branch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PayClient.payResult.success = msg.what;
            String info = (String) msg.obj;
            if (!TextUtils.isEmpty(info))
                PayClient.payResult.info = info;
            jsObject.endPay();

            // Also sets shouldShowDialog, so popFail() runs once the reloaded URL finishes.
            if (PayClient.payResult.success != 1) { //if payment is failed, return to the payment page.
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    PayActivity.this.showView(false, true, false);
                    web.loadUrl(URL);
                } else {
                    PayActivity.this.showView(false, false, true);
                }
                shouldShowDialog = true;
            }else{
                // The callback address comes URL-encoded from the "chongzhiCallbackUrl" cookie for
                // URL and is decoded before loading.
                String pageUrl = getCookie(URL, "chongzhiCallbackUrl");
                if (!TextUtils.isEmpty(pageUrl)) { //if has callback url, jump to the url
                    if (Utils.isNetworkAvailable(getApplicationContext())) {
                        PayActivity.this.showView(false, true, false);
                        web.loadUrl(URLDecoder.decode(pageUrl));
                    } else {
                        PayActivity.this.showView(false, false, true);
                    }
                } else {//if has not callback url
                    if (Account.getExistedInstance().hasPhone(PayActivity.this)) {//if has bind phone
                        jsObject.closePage();
                        showGoldToast();
                    } else {
                        createBindingTelDialog();
                    }

                }
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without an intent, nothing is posted to mHandler.
        if(null==data){
        	return;
        }
        String msg = data.getStringExtra("pay_result");

        // Maps pay_result: "cancel" to 0, "fail" to 2 and "success" to 1, which also records the
        // pay type and calls GetCoinNum. Any other string, or null, keeps what at 0 from
        // obtainMessage and takes the failure path.
        Message message = mHandler.obtainMessage();
        message.obj = msg;
        if("cancel".equals(msg)){
        	message.what = 0;
        }else if("fail".equals(msg)){
        	message.what = 2;
        }else if("success".equals(msg)){
        	message.what = 1;
        	jsObject.setLastPayType("unionpaysdk");
        	jsObject.GetCoinNum();
        }
        mHandler.sendMessage(message);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void finish() {
    	// Each finish, whether from the back key, onResume or elsewhere, wakes the waiting caller
    	// first.
    	Log.i("PaySdk", "pay:finish");
    	notifyCaller();
        super.finish();
    }
    

    @Override
    protected void onDestroy() {
    	Log.i("PaySdk", "pay:onDestroy");
        // Undoes the registration from onCreate and drops the static reference. WebView destroy
        // errors are printed, and plugin cleanup errors are ignored.
        EventBus.getDefault().unregister(this);
        PayClient.payActivity = null;
        mHandler = null;
        if (web != null) {
            try {
                web.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        try {
            IpaynowPlugin.getInstance().onActivityDestroy();
        } catch (Throwable ignore) {
        }
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Must run after URL is built. It writes the stored sign-in cookie for URL and syncs it, so
     * the WebView's next request sends it.
     */
    public void setCookie() {
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // 覆盖cookie
        String cookie = Account.getExistedInstance().getUserInfo(
                Account.INFOKEY_SIGNINCOOKIE, getApplicationContext());
        cookieManager.setCookie(URL, cookie);
        // 强制同步cookie
        CookieSyncManager.getInstance().sync();

    }

    /**
     * Splits the cookie string on ';'. For each part containing key, it keeps the text between the
     * first and second '='. The last matching part wins, and null is returned if none match.
     * Example: "a=1; chongzhiCallbackUrl=x%3Dy" gives "x%3Dy".
     */
    public String getCookie(String url, String key) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        String[] parts = cookies.split(";");
        String value = null;
        for (String part : parts) {
            if (part.contains(key)) {
                value = part.split("=")[1];
            }
        }
        return value;
    }

    /**
     * Runs only for an account with a phone and a positive mPayment. The request
     * {"request":{"uid","passid","fee"}} is encoded by DataUtils.strCode; a JSON error leaves it
     * null, so nothing is sent. The callback shows the gold count in a centred long toast.
     */
    private void showGoldToast() {
        if (Account.getExistedInstance().hasPhone(this)) {
            if (jsObject.mPayment <= 0) return;
            String jsonStr = null;
            try {
                JSONObject request = new JSONObject();
                request.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, this));
                request.put("passid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_PASSID, this));
                request.put("fee", jsObject.mPayment);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("request", request);
                jsonStr = DataUtils.strCode(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(jsonStr)) return;
            GoldController controller = new GoldController();
            controller.getGoldNum(this, jsonStr, new GoldController.GoldCallback() {
                @Override
                public void showGold(int gold) {
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    View view = inflater.inflate(Utils.getLayout(getApplicationContext(), "toast_gold"), null);
                    TextView tvExp = (TextView) view.findViewById(Utils.getId(getApplicationContext(), "tv_gold"));
                    tvExp.setText(gold + "");
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                    toast.show();
                }
            });
        }
    }

    /**
     * Does nothing unless a pay page URL is known and the WebView exists. The bridge is applied
     * for that URL before it loads.
     */
    private void goBackToPayPage() {
        if (jsObject != null && !TextUtils.isEmpty(jsObject.mPayPageUrl) && web != null) {
            UrlUtils.bridgeFor(web, jsObject, "pay", jsObject.mPayPageUrl, URL);
            web.loadUrl(jsObject.mPayPageUrl);
        }
    }

    /**
     * notify must be called while holding sLock's monitor, hence the synchronized block. It wakes
     * at most one thread waiting on that lock.
     */
    private void notifyCaller() {
        synchronized (PayClient.sLock) {
            try {
                PayClient.sLock.notify();
            } catch (Exception e) {
            }
        }
    }
}
