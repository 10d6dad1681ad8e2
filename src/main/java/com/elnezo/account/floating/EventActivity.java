/*
 * Shows an event page in a WebView, loading the landscape or portrait address from the intent by
 * the current orientation. The back arrow appears only when the WebView has history, and both it
 * and the back key step back through pages before the activity closes. Pages can call
 * active.setTitle, which posts the title through a Handler so the title view is set on the main
 * thread.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.util.Utils;

/**
 * 活动详情页面
 */

public class EventActivity extends Activity {

	private TextView tv_title;
	private TextView tv_content;
	private String contentUrl;
	private String contentUrlLand;
	private ImageView iv_back, iv_close;
	private WebView webView;

	/**
	 * Created during construction on the main thread, so handleMessage runs there; JavaScript
	 * bridge calls arrive on a WebView background thread, so the title view cannot be set
	 * directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String title = (String) msg.obj;
			tv_title.setText(title);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(this, "activity_event_landscape"));
		tv_title = (TextView) findViewById(Utils.getId(this, "tv_title"));
		iv_back = (ImageView) findViewById(Utils.getId(this, "iv_back"));
		iv_close = (ImageView) findViewById(Utils.getId(this, "iv_close"));
		iv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		if (getIntent() != null) {
			contentUrl = getIntent().getStringExtra("contentUrl");
			contentUrlLand = getIntent().getStringExtra("contentUrlLand");

		}
		webView = (WebView) findViewById(Utils.getId(this, "wv_event"));
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Checked at both start and finish of each page so the arrow follows the current
				// history.
				if (webView.canGoBack()) {
					iv_back.setVisibility(View.VISIBLE);
				} else {
					iv_back.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (webView.canGoBack()) {
					iv_back.setVisibility(View.VISIBLE);
				} else {
					iv_back.setVisibility(View.GONE);
				}
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		// An orientation other than landscape or portrait loads nothing.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			webView.loadUrl(contentUrlLand);
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			webView.loadUrl(contentUrl);
		}
		webView.addJavascriptInterface(new JSObjectLocal(), "active");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through page history first; only with no history does the key reach the
			// default handling.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class JSObjectLocal {

		/**
		 * 设置标题
		 * @param title
		 */
		@JavascriptInterface
		public void setTitle(String title){
			// Hands the title to the main-thread handler rather than touching the view from the
			// bridge thread.
			Message message = handler.obtainMessage();
			message.obj = title;
			handler.sendMessage(message);
		}
	}
}
