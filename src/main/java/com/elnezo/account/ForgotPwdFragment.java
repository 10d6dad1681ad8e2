/*
 * Fragment whose whole view is a WebView built in code, with JavaScript enabled and a plain
 * WebViewClient so that links load inside it, opened on the password-recovery page.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 找回密码页：在登录框内打开找回密码页面，返回按钮由MainDialogFragment的标题栏提供
 */
public class ForgotPwdFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = new WebView(getActivity());
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl("http://login.example/find?type=password");
        return web;
    }
}
