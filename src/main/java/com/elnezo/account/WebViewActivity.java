/*
 * Shows one page, whose address arrives in the starting intent under KEY_URL, in a WebView with
 * JavaScript on and a PayJSObject exposed to scripts as "login". onCreate runs initView, which
 * wires the views and both clients, then initData, which reads the address, then loadData, which
 * loads the page or shows the no-data panel; the retry button calls loadData again. The chrome
 * client switches between the progress, page and no-data panels as loading advances. The view
 * client decides, per navigation, whether an http(s) page keeps the bridge, or hands another
 * scheme to an outside app.
 */
package com.elnezo.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnezo.util.Utils;
import com.drareria.pay.PayJSObject;

public class WebViewActivity extends FragmentActivity {
	/**
	 * Intent extra key for the page address; it is read once, in initData.
	 */
	public static final String KEY_URL = "key_url";				//链接地址

	private LinearLayout progressbar;
	private WebView web;
	private PayJSObject jsObject;
	
	/**
	 * Address loaded by loadData and used as the base site in bridgeFor; null when the intent
	 * lacks the extra, which makes loadData show the no-data panel.
	 */
	private String mUrl;			//链接地址
	private LinearLayout ll_no_data;
	private Button no_data_retry;
	private ImageView iv_cancleButton;
	
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(getApplicationContext(), "activity_webview"));
		// Order matters: initView must run before loadData, which touches web and the panels, and
		// initData must run before it so mUrl is set.
		this.initView();
		this.initData();
		this.loadData();
	}
	
	private void initData() {
		if(getIntent()!=null){
			mUrl = getIntent().getStringExtra(KEY_URL);
		}
	}
	
	@SuppressLint("JavascriptInterface")
	private void initView() {
		progressbar = (LinearLayout) findViewById(Utils.getId(this, "progressbar"));
		ll_no_data = (LinearLayout) findViewById(Utils.getId(this, "no_data"));
		no_data_retry = (Button) findViewById(Utils.getId(this, "no_data_retry"));
		no_data_retry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		web = (WebView) findViewById(Utils.getId(this, "web"));
		jsObject = new PayJSObject(this);
		web.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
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

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// non-http links are handed to an app that can open them
				if(isHttpUrl(url)) {
					bridgeFor(view, jsObject, "login", url, mUrl);
					return false;
				} else {
					try {
						// Turns an intent:-style or other custom-scheme link into an Intent;
						// clearing component and selector (setSelector exists only from API 15)
						// and adding BROWSABLE leaves the system to choose among apps that accept
						// browsable links.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							intent.setSelector(null);
						}
						// Starts the app only when some activity resolves; returning true stops
						// the WebView from trying the URL.
						if (deviceCanHandleIntent(WebViewActivity.this, intent)) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							return true;
						}
					} catch (NoSuchMethodError e) {
					
					} catch (Throwable e) {
					
					}
					// A parse failure or an unresolved intent ends here, and the WebView is left
					// to handle the URL.
					return false;
				}
			}
		});
		
		web.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Skips view updates once the activity is finishing.
				if (isFinishing()) {
					return;
				}
				// Below 100 only the progress panel shows; at 100 the page shows if the network is
				// up, else the no-data panel, e.g. 40 shows progress and 100 offline shows
				// no-data.
				if (newProgress != 100) {
					showView(true, false, false);
				}else{
					boolean connected = Utils.isNetworkAvailable(getApplicationContext());
					if(connected){
						showView(false, true, false);
					}else{
						showView(false, false, true);
					}
				}
				
				
			}
		});
		
		
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		web.addJavascriptInterface(jsObject, "login");
		
		iv_cancleButton = (ImageView) findViewById(Utils.getId(this, "ib_closebutton2"));
		iv_cancleButton.setVisibility(View.GONE);
	}

	private void loadData() {
		if (!TextUtils.isEmpty(mUrl)) {
			showView(false, true, false);
			// Re-adding before each load restores the bridge if bridgeFor removed it on an earlier
			// navigation to another site.
			web.addJavascriptInterface(jsObject, "login");
			web.loadUrl(mUrl);
		} else {
			showView(false, false, true);
		}
	}
	
	/**
	 * Each flagged view is shown and the rest are GONE; callers pass one true flag.
	 */
	private void showView(boolean isProgress, boolean isWebView, boolean isNoData) {
		progressbar.setVisibility(isProgress? View.VISIBLE:View.GONE);
		web.setVisibility(isWebView? View.VISIBLE:View.GONE);
		ll_no_data.setVisibility(isNoData? View.VISIBLE:View.GONE);
	}
	
	public static boolean isHttpUrl(String url) {
		return (url != null) && (url.startsWith("http:") || url.startsWith("https:"));
	}
	
	/** Keeps the bridge for the pages of base's scheme, host and port; a page of another site loads without it. */
	public static void bridgeFor(WebView web, Object bridge, String name, String url, String base) {
		// A non-http url leaves the bridge as it is.
		if (!isHttpUrl(url)) {
			return;
		}
		Uri u = Uri.parse(url), b = Uri.parse(base);
		if (TextUtils.equals(u.getScheme(), b.getScheme()) && TextUtils.equals(u.getAuthority(), b.getAuthority())) {
			web.addJavascriptInterface(bridge, name);
		} else {
			web.removeJavascriptInterface(name);
		}
	}

	/**
	 * True when at least one activity resolves the intent; any exception from the package manager
	 * reads as false.
	 */
	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		try {
			PackageManager pm = context.getPackageManager();
			return !pm.queryIntentActivities(intent, 0).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}
