/*
 * Drives a screen that binds a phone number to the current account or replaces the bound one,
 * moving through the three states held in status. Taps on send-code and Next are dispatched by
 * status to BindTelController requests, whose callbacks update the views. A successful bind or
 * change goes through bindSuccess, which saves the number in Account, posts BindPhoneSuccessEvent
 * and starts a short countdown that ends in a back press. One Handler runs both countdowns, the
 * resend-code one and the return one, and each can be stopped by its own flag. initStatus rebuilds
 * the screen from Account whenever the view is created or the fragment is shown again, so initView
 * must run before it.
 */
package com.elnezo.account.floating.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.BaseController;
import com.elnezo.account.floating.BindTelController;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.BindPhoneSuccessEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class BindTelFragment extends BackHandledFragment implements View.OnClickListener {

    private EditText editTel, editCode;
    private TextView btnSendCode, btnNextStep, tvTitle, tvbindTel, tvErrorHint, tvBackTime, tvBackBtn;
    private ScrollView operationLayout;
    private ImageView ivClose;
    private LinearLayout llEditTelLayout, llShowTelLayout, llSuccessLayout;
    private int status; //状态，绑定手机为1；已绑定显示电话号码为2;编辑绑定的手机号为3。
    private TextView tvBindSuccess;
    /**
     * Seconds left before the send-code button is enabled again. Each GET_CODE_CONSTANTS tick
     * shows the value and then decrements it, and it goes back to 60 when the count ends or
     * initStatus runs.
     */
    private int resendSeconds = 60;
    /**
     * Seconds shown before the success screen returns by back press. It follows the same tick
     * pattern as resendSeconds, and initStatus resets it to 2.
     */
    private int timeback = 2;
    /**
     * The phone number in use. In state 2 it is the stored bound number set by initStatus;
     * otherwise it is the last text checkTel read from editTel, which happens only on a send-code
     * tap in states 1 and 3.
     */
    private String telStr;
    /**
     * The code typed in editCode, read again on each Next tap.
     */
    private String verifyCode;
    private String checkedCode; // the code accepted in state 2, sent with the new number in state 3
    /**
     * Set by the Close and back buttons, so a queued tick ends its countdown without reposting.
     * initStatus clears both flags.
     */
    private boolean stopBackTimer = false;
    private boolean stopCodeTimer = false;

    /**
     * Created in onCreateView, so send-code and Next taps can only work after the view has been
     * created.
     */
    private BindTelController controller = null;
    private final static int GET_CODE_CONSTANTS = 1;
    private final static int SUCCESS_BACK = 2;

    /**
     * No Looper is passed, so the handler is bound to the thread that builds the fragment, and
     * both the self-reposting ticks and the view updates run there. Each tick reposts itself one
     * second later until its counter reaches zero or its stop flag is set.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            // Ticks can outlive the fragment. Once it is detached, getActivity and the views are
            // not usable, so the chain stops here without reposting.
            if (!isAdded()){
                return;
            }

            switch (msg.what) {
                case GET_CODE_CONSTANTS:
                    // With the stop flag set, the message is consumed without reposting, which
                    // ends the chain.
                    if (!stopCodeTimer) {
                        // Starting from 60, the button shows 60 first and 59 a second later, down
                        // to 1 at about 59 s. The tick at about 60 s finds 0 and restores the
                        // button.
                        if (resendSeconds > 0) {
                            btnSendCode.setText("重新发送" + resendSeconds + "秒");
                            mHandler.sendEmptyMessageDelayed(GET_CODE_CONSTANTS, 1000);
                            resendSeconds--;
                        } else {
                            btnSendCode.setEnabled(true);
                            btnSendCode.setText(Utils.getString(getActivity(), "forgot_security_code"));
                            btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                            // Reset so the next successful send starts a fresh 60-second count.
                            resendSeconds = 60;
                        }
                    }
                    break;
                case SUCCESS_BACK:
                    if (!stopBackTimer) {
                        // With timeback at 2, this shows 2 and then 1. The third tick, about two
                        // seconds after bindSuccess, presses back.
                        if (timeback > 0) {
                            tvBackTime.setText(timeback + "秒后");
                            mHandler.sendEmptyMessageDelayed(SUCCESS_BACK, 1000);
                            timeback--;
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getLayout(getActivity(), "fragment_binding_tel"), container, false);
        initView(view);
        // Sets the state and the view contents from Account, so a newly created view starts from
        // the stored phone state.
        initStatus();
        controller = new BindTelController(getActivity());
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again after being hidden does not get onCreateView, so the screen is
        // reset here: status, layouts, buttons, timers and inputs.
        if (!hidden) {
            initStatus();
        }
    }

    @Override
    public void onStart() {
        // Calls through to BackHandledFragment, which registers this fragment with the activity
        // when it is not hidden.
        super.onStart();
    }

    /**
     * 很多参数需要初始化
     */
    private void initStatus() {
        // A stored phone starts state 2 with telStr set to that number. Otherwise the state is 1,
        // and telStr keeps whatever it held before.
        if (Account.getExistedInstance().hasPhone(getActivity())) {
            status = 2;
            telStr = Account.getExistedInstance().getUserInfo(Account.INFOKEY_PHONENUMBER, getActivity());
        } else {
            status = 1;
        }


        if (status == 1) {
            llEditTelLayout.setVisibility(View.VISIBLE);
            llShowTelLayout.setVisibility(View.GONE);
            tvTitle.setText(Utils.getString(getActivity(), "title_bind_tel"));
        } else {
            llEditTelLayout.setVisibility(View.GONE);
            llShowTelLayout.setVisibility(View.VISIBLE);
            tvTitle.setText(Utils.getString(getActivity(), "title_edit_tel"));
            // Shows the number masked by getTelNoStr when it has at least 11 characters.
            tvbindTel.setText(getTelNoStr(telStr));
        }

        //初始化的控件
        tvTitle.setVisibility(View.VISIBLE);
        // A pending request or countdown may have left the buttons disabled or showing the loading
        // text, so they are set back to their idle look.
        btnNextStep.setEnabled(true);
        btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
        btnNextStep.setText("下一步");

        btnSendCode.setEnabled(true);
        btnSendCode.setText(Utils.getString(getActivity(), "forgot_security_code"));
        btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));

        llSuccessLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.VISIBLE);
        tvErrorHint.setVisibility(View.GONE);

        // Close sets both stop flags, so clearing them and the counters here lets the timers run
        // again the next time the screen is shown. Ticks still queued from before are dropped,
        // also when the screen was left some other way.
        mHandler.removeCallbacksAndMessages(null);
        stopBackTimer = false;
        stopCodeTimer = false;
        timeback = 2;
        resendSeconds = 60;


        // Clearing the inputs does not clear telStr; checkTel refreshes it on the next send-code
        // tap.
        editCode.setText("");
        editTel.setText("");
    }

    private void initView(View view) {
        editTel = (EditText) view.findViewById(Utils.getId(getActivity(), "et_tel"));
        editCode = (EditText) view.findViewById(Utils.getId(getActivity(), "et_code"));
        btnSendCode = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_send_code"));
        btnNextStep = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_next_step"));
        tvTitle = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_title"));
        tvbindTel = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_bind_tel"));
        tvErrorHint = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_error_hint"));
        ivClose = (ImageView) view.findViewById(Utils.getId(getActivity(), "close_bind"));
        llEditTelLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "ll_edit_tel"));
        llShowTelLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "ll_show_tel"));
        llSuccessLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "bind_success_layout"));
        operationLayout = (ScrollView) view.findViewById(Utils.getId(getActivity(), "operation_layout"));
        tvBindSuccess = (TextView) view.findViewById(Utils.getId(getActivity(), "bind_success_tip"));
        tvBackTime = (TextView) view.findViewById(Utils.getId(getActivity(), "time_back"));
        tvBackBtn = (TextView) view.findViewById(Utils.getId(getActivity(), "btn_back"));
        PreferebceManager manager = new PreferebceManager(getActivity());
        String callCenterTel = manager.getContactTel();
        // The contact line is filled only when a number is stored in preferences; otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(callCenterTel)){
            TextView textView = (TextView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_contact_tel"));
            textView.setText("客服电话"+callCenterTel);
        }

        btnSendCode.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by name through Utils.getId, so the clicked view's id is compared
        // against each looked-up value in turn.
        if (v.getId() == Utils.getId(getActivity(), "tv_send_code")) {
            handlerSendCodeEvent();

        } else if (v.getId() == Utils.getId(getActivity(), "tv_next_step")) {
            handlerNextStepEvent();

        } else if (v.getId() == Utils.getId(getActivity(), "btn_back") || v.getId() == Utils.getId(getActivity(), "close_bind")) {
            // Both flags are raised so that ticks still queued stop, instead of updating views or
            // pressing back again after the screen is left.
            stopCodeTimer = true;
            stopBackTimer = true;
            getActivity().onBackPressed();
        }
    }

    private void handlerSendCodeEvent() {
        // State 1 sends a code to the typed number for a first bind. State 2 asks for a code
        // without passing a number, for the currently bound one. State 3 sends a code to the new
        // number.
        switch (status) {
            case 1:
                // checkTel also stores the typed text in telStr, which Next later uses. It rejects
                // only an empty field.
                if (checkTel()) {
                    controller.sendBindCode(telStr, new BaseController.SigninCallBack() {
                        @Override
                        public void callback(final boolean success, final String msg) {
                            // Callbacks may arrive after the fragment is detached. They are
                            // dropped then, since getActivity and the views would not be usable.
                            if (!isAdded()){
                                return;
                            }
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            if (success) {
                                // The button stays disabled until the countdown started below
                                // reaches zero, which spaces out resend requests.
                                btnSendCode.setEnabled(false);
                                btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                                tvErrorHint.setVisibility(View.GONE);
                                mHandler.sendEmptyMessage(GET_CODE_CONSTANTS);
                            } else {
                                tvErrorHint.setText(msg);
                                tvErrorHint.setVisibility(View.VISIBLE);
                            }
                        }

                    });
                } else{
                    tvErrorHint.setText("手机号错误");
                    tvErrorHint.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                controller.sendVerifyCode(new BaseController.SigninCallBack() {
                    @Override
                    public void callback(final boolean success, final String msg) {
                        if (!isAdded()){
                            return;
                        }
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        if (success) {
                            btnSendCode.setEnabled(false);
                            btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                            tvErrorHint.setVisibility(View.GONE);
                            mHandler.sendEmptyMessage(GET_CODE_CONSTANTS);
                        } else {
                            tvErrorHint.setText(msg);
                            tvErrorHint.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case 3:
                if (checkTel()) {
                    // checkedCode holds the code accepted in state 2; a Next tap in state 3
                    // reassigns only verifyCode. The new number is sent together with it.
                    controller.sendEditCode(telStr, checkedCode, new BaseController.SigninCallBack() {
                        @Override
                        public void callback(final boolean success, final String msg) {
                            if (!isAdded()){
                                return;
                            }
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            if (success) {
                                btnSendCode.setEnabled(false);
                                btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                                tvErrorHint.setVisibility(View.GONE);
                                mHandler.sendEmptyMessage(GET_CODE_CONSTANTS);
                            } else {
                                tvErrorHint.setText(msg);
                                tvErrorHint.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    tvErrorHint.setText("手机号错误");
                    tvErrorHint.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    private void handlerNextStepEvent() {
        // Read before the switch so every state sees the current code. telStr is not reread here,
        // so it holds the number the last code was sent to.
        verifyCode = editCode.getText().toString();
        switch (status) {
            case 1:
                // telStr is empty when checkTel has read an empty field or has not run, for
                // example when no code was requested. That case gets the same code-missing hint.
                if (!TextUtils.isEmpty(telStr) && !TextUtils.isEmpty(verifyCode)) {
                    // 进入绑定步骤
                    btnNextStep.setEnabled(false);
                    btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                    btnNextStep.setText("正在加载...");
                    // The button was disabled above so a second tap cannot resend the request.
                    // Only the failure path restores it, because on success bindSuccess replaces
                    // the screen.
                    controller.bindTel(telStr, verifyCode, new BaseController.SigninCallBack() {
                        @Override
                        public void callback(boolean success, String msg) {
                            if (!isAdded()){
                                return;
                            }
                            if (success) {
                                bindSuccess();
                            } else {
                                tvErrorHint.setText(msg);
                                tvErrorHint.setVisibility(View.VISIBLE);
                                btnNextStep.setEnabled(true);
                                btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                                btnNextStep.setText("下一步");
                            }
                        }
                    });
                } else {
                    tvErrorHint.setText("请输入验证码");
                    tvErrorHint.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (!TextUtils.isEmpty(verifyCode)) {
                    // 验证更换手机号的验证码
                    btnNextStep.setEnabled(false);
                    btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                    btnNextStep.setText("正在加载...");
                    controller.checkVerifyCode(verifyCode, new BaseController.SigninCallBack() {
                        @Override
                        public void callback(boolean success, String msg) {
                            if (!isAdded()){
                                return;
                            }
                            // Restored on both outcomes, because after success in state 2 the
                            // screen stays in place and Next is used again for state 3.
                            btnNextStep.setEnabled(true);
                            btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                            btnNextStep.setText("下一步");
                            if (success) {
                                // 进入编辑绑定手机号
                                status = 3;
                                checkedCode = verifyCode;
                                // While a countdown runs, zeroing the counter makes its next tick
                                // end it, so a code for the new number can be requested at
                                // once.
                                if (!btnSendCode.isEnabled()) {
                                    resendSeconds = 0;
                                }
                                llShowTelLayout.setVisibility(View.GONE);
                                llEditTelLayout.setVisibility(View.VISIBLE);
                                editTel.setText("");
                                editCode.setText("");
                                tvErrorHint.setVisibility(View.GONE);
                            } else {
                                tvErrorHint.setText(msg);
                                tvErrorHint.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    tvErrorHint.setText("请输入验证码");
                    tvErrorHint.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                // telStr is the number read by the last send-code tap in state 3, or the stored
                // bound number set by initStatus if no code has been sent yet.
                if (!TextUtils.isEmpty(telStr) && !TextUtils.isEmpty(verifyCode)) {
                    // 更换绑定的手机号
                    btnNextStep.setEnabled(false);
                    btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                    btnNextStep.setText("正在加载...");
                    // verifyCode is the code newly typed in state 3, while checkedCode went with
                    // the earlier sendEditCode request.
                    controller.editTel(telStr, verifyCode, new BaseController.SigninCallBack() {
                        @Override
                        public void callback(boolean success, String msg) {
                            if (!isAdded()){
                                return;
                            }
                            if (success) {
                                bindSuccess();
                            } else {
                                tvErrorHint.setText(msg);
                                tvErrorHint.setVisibility(View.VISIBLE);
                                btnNextStep.setEnabled(true);
                                btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                                btnNextStep.setText("下一步");
                            }
                        }
                    });

                } else {
                    tvErrorHint.setText("请输入验证码");
                    tvErrorHint.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Reached only from states 1 and 3, so a success text is set just for those. The stored phone
     * info is written so the next initStatus opens in state 2 with the new number.
     */
    private void bindSuccess() {
        operationLayout.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        llSuccessLayout.setVisibility(View.VISIBLE);
        if (status == 1) {
            tvBindSuccess.setText(Utils.getString(getActivity(), "success_bind_tel"));
        } else if (status == 3) {
            tvBindSuccess.setText(Utils.getString(getActivity(), "success_edit_tel"));
        }
        Account.getExistedInstance().setUserInfo(Account.INFOKEY_HASPHONE, "1", getActivity());
        Account.getExistedInstance().setUserInfo(Account.INFOKEY_PHONENUMBER, telStr, getActivity());
        // Any subscriber to BindPhoneSuccessEvent on the default EventBus is told of the change.
        EventBus.getDefault().post(new BindPhoneSuccessEvent());
        // Starts the two-second return countdown; Close stops it through stopBackTimer.
        mHandler.sendEmptyMessage(SUCCESS_BACK);
    }

    private String getTelNoStr(String telNoStr) {
        // For 13812345678 this returns 138****5678, keeping the first three characters and
        // everything from index 7. Longer strings keep their whole tail after index 7. Shorter or
        // empty ones are returned unmasked.
        if (!TextUtils.isEmpty(telNoStr) && telNoStr.length() >= 11) {
            return (telNoStr.subSequence(0, 3) + "****" + telNoStr.substring(7));
        } else {
            return telNoStr;
        }
    }

    private boolean checkTel() {
        boolean canGo = false;

        // Overwrites telStr with the field's text even when it is empty, so Next in states 1 and 3
        // then sees an empty number.
        telStr = editTel.getText().toString();
        // Only emptiness is checked, so any non-empty text, of any length or characters, is passed
        // to the controller.
        if (!TextUtils.isEmpty(telStr)) {
            canGo = true;
        }
        return canGo;
    }
}
