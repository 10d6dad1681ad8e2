/*
 * Shows the coupon list page in a WebView. getURL builds a JSON payload from the user id, a screen
 * flag and SDK info, passes it through DataUtils.strCode, URL-encodes it, and loads it with the
 * platform parameter. If building the payload fails, the error panel shows and the retry button
 * calls getURL again. onBackPressed steps back through web history before finishing the host
 * activity.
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

public class VoucherFragment extends BackHandledFragment {
	private WebView web;
	private ImageView iv_cancleButton;
	private LinearLayout progressbar;
	private LinearLayout ll_no_data;
	private PreferebceManager preferebceManager;
	private Button no_data_retry;
	private PayJSObject jsObject;
	/**
	 * Base address that getURL appends the data and platform parameters to.
	 */
	private String URL = "https://pay.example/index.php?c=apiGameSdk&d=getCouponList";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(),
				"fragment_mainweb_landscape"), null);
		progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(),"progressbar"));
		ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(),"no_data"));
		no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(),"no_data_retry"));

		no_data_retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getURL();
			}
		});

		web = (WebView) view.findViewById(Utils.getId(getActivity().getApplicationContext(),"web"));
		// Exposed to page script as "pay". Unlike in PayFragment, no handler or game id is set on
		// it.
		jsObject= new PayJSObject(getActivity());
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling makes pages with certificate errors fail to load.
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
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (getActivity() == null || getActivity().isFinishing()) {// 先判断下，参数
					return;
				}
				// No load-error flag is kept here, so at 100 only network availability decides
				// between the web view and the error panel.
				if (newProgress != 100) {
					showView(true, false, false);
				} else {
					if (Utils.isNetworkAvailable(getActivity())) {
						showView(false, true, false);
					} else {
						showView(false, false, true);
					}
				}
			}
		});

		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web.addJavascriptInterface(jsObject, "pay");
		iv_cancleButton = (ImageView) view.findViewById(Utils.getId(getActivity().getApplicationContext(),"ib_closebutton2"));
		// The close button is hidden, so leaving the screen goes through onBackPressed.
		iv_cancleButton.setVisibility(View.GONE);// 去掉返回键
		// Must be assigned before getURL, which reads the game id from it.
		preferebceManager=new PreferebceManager(getActivity());
		getURL();
		return view;
	}

	private void showView(boolean progress, boolean web, boolean error) {
		
		progressbar.setVisibility(progress ? View.VISIBLE : View.GONE);
		this.web.setVisibility(web ? View.VISIBLE : View.GONE);
		ll_no_data.setVisibility(error ? View.VISIBLE : View.GONE);
	}
	public void getURL()
	{
		// The spinner shows while the payload is built. Either branch below then replaces it.
		showView(true,false,false);
		String data=null;
		try {
			Object screenType;
			JSONObject requestJson = new JSONObject();
			requestJson.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, getActivity()));
			int orientation = getActivity().getResources().getConfiguration().orientation;
			// Portrait sends the integer 1. Every other orientation sends the string "0", so the
			// JSON value type depends on orientation.
			if(orientation == Configuration.ORIENTATION_PORTRAIT){//竖屏
				screenType=Integer.valueOf(1);
			}else{
				screenType="0";
			}
			requestJson.put("screen", screenType); // 组装screen参数
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("request", requestJson);
			jsonObject.put("sdkInfo", DataUtils.getSDKInfo(preferebceManager.getGameId(),getActivity().getApplicationContext()));
			// Any exception in the try block leaves data null, which leads to the error panel.
			data= URLEncoder.encode(DataUtils.strCode(jsonObject.toString()),"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	
		if(!TextUtils.isEmpty(data))
		{
			// The result is URL, then "&data=" with the encoded payload, then "&platform=" with
			// PhoneData.PLATFORM.
			String url = URL + "&data=" + data;
			url += "&platform=" + PhoneData.PLATFORM;
			showView(false, true, false);
			web.loadUrl(url);
		}else{//数据为空
			
			showView(false, false, true);
		}
	}

	public void onBackPressed() {
		// Goes back one page while the WebView has history. Otherwise it finishes the host
		// activity.
		if (web != null && web.canGoBack()) {
			web.goBack();
		} else {
			getActivity().finish();
		}
	}
}
