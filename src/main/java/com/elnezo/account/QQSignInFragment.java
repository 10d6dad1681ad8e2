/*
 * Lets the user sign in with QQ or open a phone-binding page in the browser, and shows any failure
 * message inline. Tapping sign-in posts a ProgressDialogEvent and runs QQController.signInWithQQ.
 * On the result it posts a MainDialogEvent carrying the success flag, and also a SignInResultEvent
 * when the sign-in succeeded. Other components learn of progress and outcome only through these
 * EventBus posts.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.account.model.event.SignInResultEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * QQ登录
 */
public class QQSignInFragment extends BaseFragment {
    private TextView tvQQLoginError;
    private TextView tvQQBind;
    private TextView tvQQSignIn;
    private TextView tvQQTips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with a null root, so the XML root's layout_ attributes are not
        // applied; the container supplies layout params when the view is attached.
        View view = inflater.inflate(Utils.getLayout(getActivity()
                .getApplicationContext(), "fragment_qq_signin"), null);
        initView(view);
        return view;
    }



    private void initView(View parentView) {
        // With no view there is nothing to bind, and every field stays null.
        if (parentView == null)
            return;
        new PreferebceManager(getActivity());
        tvQQLoginError = (TextView) parentView.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_login_error"));
        tvQQBind = (TextView) parentView.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_qq_bind_phone"));
        tvQQBind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears any earlier error before handing off to the browser.
                showError(null);
                String qbindUrl = "http://zhushou.example/index.php?c=apiGameSdk&d=loginByQq";
                Utils.openUrlWithBrowser(qbindUrl, getActivity().getApplicationContext());
            }
        });

        tvQQTips = (TextView) parentView.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_qq_login_tips"));
        String qqLoginTips = new PreferebceManager(getActivity()).getTipsForQQLogin();
        // Tip text from preferences replaces the layout's text only when non-empty; otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(qqLoginTips))
            tvQQTips.setText(qqLoginTips);

        tvQQSignIn = (TextView) parentView.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_qq_login"));
        tvQQSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("pg","00000");
                showError(null);
                // Posted before the SDK login starts, so listeners can show progress while it
                // runs.
                ProgressDialogEvent event = new ProgressDialogEvent();
                EventBus.getDefault().post(event);
                QQController controller = new QQController();
                controller.signInWithQQ(getActivity(), new BaseController.SigninCallBack() {
                    @Override
                    public void callback(boolean success, String message) {
                        // A MainDialogEvent is posted for both outcomes and carries only the flag;
                        // on failure the message goes to showError instead.
                        MainDialogEvent event = new MainDialogEvent();
                        event.success = success;
                        EventBus.getDefault().post(event);
                        if (success) {
                            SignInResultEvent signInResultEvent = new SignInResultEvent();
                            signInResultEvent.success = success;
                            EventBus.getDefault().post(signInResultEvent);
                        } else {

                            // The message can be null (as on cancel), which clears the error line
                            // rather than showing text.
                            showError(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null or empty text clears the error line. The null check on the view covers calls made
     * before initView has bound it.
     */
    private void showError(String error) {
        if (tvQQLoginError == null)
            return;
        if (TextUtils.isEmpty(error)) {
            tvQQLoginError.setText("");
        } else {
            tvQQLoginError.setText(error);
        }
    }


}
