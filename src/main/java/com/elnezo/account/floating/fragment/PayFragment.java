/*
 * Hosts the pay page in a WebView. It builds the static URL from the current orientation plus SDK
 * and OS version parameters. A PayJSObject is exposed to page script as "pay" and shares mHandler,
 * so script callbacks and posted UnionPayFinishEvent results arrive as handler messages that
 * either reload URL or show the no-network panel. The WebViewClient sends non-http links out as
 * intents and falls back to the stored pay page when that fails, while loadFailed and
 * shouldShowDialog carry state from the error and link callbacks to the progress and page-finished
 * callbacks.
 */
package com.elnezo.account.floating.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.event.UnionPayFinishEvent;
import com.elnezo.http.PhoneData;
import com.elnezo.util.ActivityUtil;
import com.elnezo.util.Utils;
import com.drareria.pay.PayJSObject;
import com.drareria.pay.utils.UrlUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class PayFragment extends BackHandledFragment {
	public static final String HURL = "https://pay.example/index.php?c=pay&d=buyCoin&screenType=h";
	public static final String SURL = "https://pay.example/index.php?c=pay&d=buyCoin&screenType=s";
	/**
	 * Static and empty until onCreateView assigns it. The handler, the retry button,
	 * goBackToPayPage and bridgeFor all read this value.
	 */
	public static String URL = "";
    /**
     * Only non-http links that no installed app can handle are compared with this prefix, to
     * decide whether to reload the pay page and show the install hint.
     */
    public static final String WXPAY_DEEPLINK_PREFIX = "weixin://wap/pay";
	private WebView web;
	private ImageView iv_cancleButton;
	private LinearLayout progressbar;
	private LinearLayout ll_no_data;
	private Button no_data_retry;
	private PayJSObject jsObject;
	// 为true时，支付页加载完成后弹出失败提示
	private boolean shouldShowDialog = false;
	/**
	 * Lets onResume skip the closeWxRedirect script on the first resume, which directly follows
	 * creation.
	 */
	private boolean mFirstResume = true;
	// 为true时，页面加载失败，显示无网络页直到重试
	private boolean loadFailed = false;
	/**
	 * Built with the no-argument Handler, so it runs on the thread that created the fragment. Code
	 * 10 comes from onReceivedError. Every other code, whether sent through PayJSObject or from an
	 * event result, clears loadFailed and reloads URL when the network is up.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Returns before loadFailed is cleared, so when progress reaches 100 the error panel
			// stays instead of the web view.
			if (msg.what == 10) {// 页面加载失败：显示无网络页，由重试按钮重新加载
				showView(false, false, true);
				return;
			}
			// Cleared before reloading so that the progress callback at 100 can show the web view
			// again.
			loadFailed = false;
			if (msg.what == 1) {
				if (Utils.isNetworkAvailable(getActivity())) {
					showView(false, true, false);
					web.loadUrl(URL);
				} else {
					showView(false, false, true);
				}

			} else {
				if (Utils.isNetworkAvailable(getActivity())) {
					showView(false, true, false);
					web.loadUrl(URL);
				} else {
					showView(false, false, true);
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(),
				"fragment_mainweb_landscape"), null);
		Configuration configuration = getActivity().getResources()
				.getConfiguration();
		// If neither orientation matches, URL keeps its earlier value and the version suffix is
		// appended to that.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 是否是横屏的状态
			URL = HURL;
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) { // 是否是竖屏的状态
			URL = SURL;
		}
		// For example, landscape on SDK 28 gives HURL followed by "&sdkver=", SDKVERSIONCODE and
		// "&sysver=28".
		URL = URL + "&sdkver=" + PhoneData.SDKVERSIONCODE + "&sysver="
				+ Build.VERSION.SDK_INT;

		progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(),"progressbar"));
		ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(),"no_data"));
		no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(),"no_data_retry"));

		no_data_retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadFailed = false;
				showView(true, false, false);
				// After a 200 ms pause with the spinner showing, it checks the network again and
				// re-adds the "pay" interface before loading.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (Utils.isNetworkAvailable(getActivity())) {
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

		web = (WebView) view.findViewById(Utils.getId(getActivity().getApplicationContext(),"web"));

		jsObject = new PayJSObject(getActivity());
		jsObject.setHandler(mHandler);
		jsObject.setGameId(new PreferebceManager(getActivity()).getGameId());
		jsObject.holdBack();
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling makes any page with a certificate error fail to load rather than
				// continue.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Sets the flag first, then routes the switch to the error panel through the
				// handler as code 10.
				loadFailed = true;
				Message msg = mHandler.obtainMessage();
				msg.what = 10;
				mHandler.sendMessage(msg);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes the request, so the WebView does not try to load an
                // empty address.
                if (TextUtils.isEmpty(url) || view == null) {
                    return true;
                }
                // A non-http link is parsed as an intent URI. The component and selector are
                // cleared and BROWSABLE is added, so it resolves only to apps that accept
                // browsable links. Every branch returns true, so the WebView never loads the
                // scheme itself.
                if (!UrlUtils.isHttpUrl(url)) {
                    Activity activity = getActivity();
                    if (ActivityUtil.isDestroyed(activity)) {
                        return true;
                    }
                    try {
                        Intent intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // When no app matches, only links starting with WXPAY_DEEPLINK_PREFIX
                        // trigger a reload and a toast. Any other unhandled scheme is dropped
                        // without feedback.
                        if (UrlUtils.deviceCanHandleIntent(activity, intent)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } else {
							// 如果失败显示微信
                        	if (!TextUtils.isEmpty(url)&&url.startsWith(WXPAY_DEEPLINK_PREFIX)) {
								goBackToPayPage();
								Toast.makeText(activity.getApplicationContext(), "请安装微信", Toast.LENGTH_SHORT).show();
							}
                        }
                    } catch (Throwable e) {
						// If parsing or starting the intent throws, the pay page is reloaded and
						// onPageFinished is told to call popFail once that page is back.
						goBackToPayPage();
						shouldShowDialog = true;
                    }
                    return true;

                }
                // http and https links pass through bridgeFor, using the same interface name and
                // base URL, before the Referer check below.
                UrlUtils.bridgeFor(view, jsObject, "pay", url, URL);

                // When page script has stored both mWxpayUrl and mReferer and the link contains
                // mWxpayUrl, the link is loaded here with a Referer header and consumed.
                if (jsObject != null && !TextUtils.isEmpty(jsObject.mWxpayUrl)
                        && !TextUtils.isEmpty(jsObject.mReferer)
                        && url.contains(jsObject.mWxpayUrl)) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Referer", jsObject.mReferer);
                    view.loadUrl(url, params);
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
				if (shouldShowDialog) {
					// The flag stays pending until a finished page equals mPayPageUrl exactly, so
					// popFail runs on the pay page only.
					if (!TextUtils.isEmpty(url) && jsObject != null && url.equals(jsObject.mPayPageUrl)) {
						shouldShowDialog = false;
						web.loadUrl("javascript:popFail()");
					}
				}
			}

		});
		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				if (getActivity() == null || getActivity().isFinishing()) {// 先判断下，参数
					return;
				}
				// Any value below 100 shows the spinner. At 100 the web view is shown only if the
				// network is up and no load error was recorded.
				if (newProgress != 100) {
					showView(true, false, false);
				} else {
					if (Utils.isNetworkAvailable(getActivity()) && !loadFailed) {
						showView(false, true, false);
					} else {
						showView(false, false, true);
					}
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				// 新窗口在当前的webview中打开
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				// A new-window request is served by handing this same WebView to the transport, so
				// the content replaces the current page.
				transport.setWebView(web);
				resultMsg.sendToTarget();
				return true;
			}
		});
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
		iv_cancleButton = (ImageView) view.findViewById(Utils.getId(getActivity().getApplicationContext(),"ib_closebutton2"));
		iv_cancleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// First load, using the same network check as the handler and the retry button.
		if (Utils.isNetworkAvailable(getActivity())) {
			showView(false, true, false);
			web.loadUrl(URL);
		} else {
			showView(false, false, true);
		}

		return view;

	}
	/**
	 * Does nothing when jsObject or web is null or mPayPageUrl is empty. Otherwise it bridges the
	 * pay page address the same way as ordinary links, then loads it.
	 */
	private void goBackToPayPage() {
		if (jsObject != null && !TextUtils.isEmpty(jsObject.mPayPageUrl) && web != null) {
			//处理微信:weixin://deeplink
			UrlUtils.bridgeFor(web, jsObject, "pay", jsObject.mPayPageUrl, URL);
			web.loadUrl(jsObject.mPayPageUrl);
		}
	}

	/**
	 * Returns early once the fragment is no longer added, so late WebView or handler callbacks do
	 * not touch views. The web parameter shadows the field, hence this.web.
	 */
	private void showView(boolean progress, boolean web, boolean error) {

		if(!isAdded())
			return;
		progressbar.setVisibility(progress ? View.VISIBLE : View.GONE);
		this.web.setVisibility(web ? View.VISIBLE : View.GONE);
		ll_no_data.setVisibility(error ? View.VISIBLE : View.GONE);
	}

	/**
	 * EventBus calls this on the main thread. A result of 1 records "unionpaysdk" and requests the
	 * coin count, and every result is then posted to mHandler as the message code.
	 */
	public void onEventMainThread(UnionPayFinishEvent event) {
		if (mHandler != null) {
			if (event.result == 1) {
				jsObject.setLastPayType("unionpaysdk");
				jsObject.GetCoinNum();
			}
			Message msg = mHandler.obtainMessage();
			msg.what = event.result;
			mHandler.sendMessage(msg);
		} else {
			Log.i("GameSdk", "handler为null");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered here and unregistered in onDetach, so events arrive only while the fragment
		// is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Set by onPause when the current address contains "wx", and read by onResume. Nothing resets
	 * it.
	 */
	boolean backFinish = false;

	@Override
	public void onPause() {
		super.onPause();
		//处理微信的回调，再次回到该activity的时候close
		if (web != null) {
			String url = web.getUrl();
			if (!TextUtils.isEmpty(url) && url.contains("wx")) {
				backFinish = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mFirstResume) {
			if (web != null) {
				try {
					// Every resume after the first calls the page's closeWxRedirect. Any throwable
					// is ignored.
					web.loadUrl("javascript:closeWxRedirect()");
				} catch (Throwable t) {
					//ignore
				}
			}
		}
		mFirstResume = false;
		//需要关闭，只针对4.4以下版本：微信处理
		if (backFinish && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}
}
