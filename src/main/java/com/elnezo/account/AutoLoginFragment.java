/*
 * Runs an automatic sign-in once the fragment's activity exists. It first posts a
 * ProgressDialogEvent, then signs in through SignInController, either with the stored cookie or
 * with a token and passid taken from the fragment arguments. When the controller calls back, it
 * records the result and posts an AutoSigninEvent carrying the success flag on the default
 * EventBus.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnezo.account.model.event.AutoSigninEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * Description:
 * 自动登录过程中的fragment
 */

public class AutoLoginFragment extends BaseFragment {
    private boolean isMinTimeGone = false;
    private boolean isSigninOver = false;
    private boolean isSigninSuccess = false;
    private int minTime = 3000;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            isMinTimeGone = true;
            autoSigninOver();
        }
    };
    // 当前登录账号
    private TextView tv_account_name;
    private LinearLayout tv_switch_account;
    /**
     * Created anew on each onActivityCreated, using the application context.
     */
    private SignInController controller;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 显示进度框
        ProgressDialogEvent progressDialogEvent = new ProgressDialogEvent();
        EventBus.getDefault().post(progressDialogEvent);

        // 自动登录请求
        controller = new SignInController(getActivity().getApplicationContext());

        // 登录
        boolean isCookieLogin = true;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Cookie login is used when there are no arguments or the key is absent.
            isCookieLogin = bundle.getBoolean("isCookieLogin", true);
        }

        if (isCookieLogin) {
            controller.signInAuto(new BaseController.SigninCallBack() {
                @Override
                public void callback(boolean isSuccess, String information) {
                    // Both callbacks record that sign-in is over and whether it succeeded, then
                    // report through autoSigninOver.
                    isSigninOver = true;
                    isSigninSuccess = isSuccess;
                    autoSigninOver();
                }
            });
        } else {
            // This branch runs only when arguments were given with isCookieLogin false, so bundle
            // is non-null here; a missing token or passid arrives as null.
            String token = bundle.getString("token");
            String passid = bundle.getString("passid");
            controller.signInAutoWithToken(token, passid, new BaseController.SigninCallBack() {
                @Override
                public void callback(boolean isSuccess, String information) {
                    isSigninOver = true;
                    isSigninSuccess = isSuccess;
                    autoSigninOver();
                }
            });
        }
    }

    private void autoSigninOver() {
        // The event is posted only after a sign-in callback has set isSigninOver.
        if (isSigninOver) {
            // 登录请求结束
            AutoSigninEvent event = new AutoSigninEvent();
            event.success = isSigninSuccess;
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is resolved by name through Utils.getLayout.
        return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_auto_login"), container, false);
    }
}
