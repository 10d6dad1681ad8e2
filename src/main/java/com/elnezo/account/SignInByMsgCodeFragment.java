/*
 * Runs a sign-in screen where the user enters a phone number and an image captcha, asks for an SMS
 * code, then signs in with that code. Every tap goes through one shared click listener. A code
 * request runs verifyPhoneNumber, then fetchMsgCode from its success callback, then a countdown
 * driven by mHandler; a sign-in tap runs signIn, then login. The phone and captcha text are copied
 * into fields at each attempt, and the hasRegister flag from the check step is reused when the
 * code is sent and at login. Results go out as EventBus events, and controller callbacks check
 * isAdded before touching views.
 */
package com.elnezo.account;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.account.model.event.SignInResultEvent;
import com.elnezo.account.model.event.ToSignupEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class SignInByMsgCodeFragment extends BaseFragment {

    /**
     * Start value of the countdown: startTimer shows it, and each handler tick takes one off, so
     * the button stays locked for about 60 one-second ticks.
     */
    private static final int GET_MSGCODE_LIMIT = 60;
    /**
     * The Message.what code that mHandler matches; only messages with this code move the
     * countdown.
     */
    private static final int GET_MSGCODE_TIMER = 1;
    // 是否有注册过的标志位
    private boolean hasRegister = false;
    private LinearLayout layout_phonenumber;
    private LinearLayout layout_phonenumber_show;
    private EditText et_phonenumber;
    private LinearLayout layout_msgcode;
    private EditText et_msgcode;
    private TextView btnGetMsgCode;
    private LinearLayout layout_Verifycode;
    private ImageView ic_verifycode;
    private EditText et_Verifycode;
    private TextView tv_signin;
    private ImageButton ib_phonenumberCancel;
    private TextView tv_agreementContent;
    private TextView tv_privacyContent;
    private TextView tv_passwordError;
    private TextView tv_passwordErrorBlank;
    private CheckBox readCheck;

    private TextView tv_tosignup;
    private Dialog checkDialog;
    /**
     * Seconds left in the countdown; startTimer sets it to GET_MSGCODE_LIMIT and only mHandler
     * lowers it.
     */
    private int mSec;
    /**
     * Created in onActivityCreated before initView and getCapCode run, because getCapCode calls it
     * straight away.
     */
    private SignInByMsgCodeController mMsgCodeController;
    /**
     * Supplies the agreement and privacy URLs opened from the two links and from the warning
     * dialog.
     */
    private PreferebceManager manager;

    // 图形验证码
    private String captchaCodeEdit;

    // 手机号
    private String phonenumberEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is found by name through Utils.getLayout rather than a generated id; initView
        // looks up every view inside it the same way.
        View view = inflater.inflate(Utils.getLayout(getActivity()
                .getApplicationContext(), "fragment_msgcode_signin_landscape"), null);
        return view;
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the controller must exist before getCapCode fetches the first captcha
        // image, and initView needs getView(), which is only set once onCreateView has returned.
        mMsgCodeController = new SignInByMsgCodeController(
                getActivity().getApplicationContext());
        initView();
        getCapCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes an agreement dialog that is still open so it is not left showing after the
        // fragment is destroyed.
        if (checkDialog != null) {
            checkDialog.dismiss();
        }
    }

    /**
     * Finds each view by name, wires the focus, text and click listeners, and hides the clear
     * button until text is typed.
     */
    private void initView() {
        manager = new PreferebceManager(getActivity());
        layout_msgcode = (LinearLayout) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "ll_msgcode"));
        layout_phonenumber_show = (LinearLayout) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(),
                        "ll_phonenumber_show"));
        et_msgcode = (EditText) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "et_msgcode"));
        btnGetMsgCode = (TextView) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "btn_get_msgcode"));
        layout_phonenumber = (LinearLayout) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "ll_phonenumber"));
        et_phonenumber = (EditText) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "et_phonenumber"));
        et_phonenumber.clearFocus();
        layout_Verifycode = (LinearLayout) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "ll_verifycode"));
        et_Verifycode = (EditText) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "et_verifycode"));
        ic_verifycode = (ImageView) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "ic_verifycode"));
        // Copies the phone field's focus onto its container's selected state, so the container's
        // drawable can highlight it.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.getId() == et_phonenumber.getId()) {
                    layout_phonenumber.setSelected(hasFocus);
                }
            }
        };
        et_phonenumber.setOnFocusChangeListener(listener);
        tv_signin = (TextView) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "tv_signin"));
        tv_passwordError = (TextView) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "tv_passworderror"));
        tv_passwordErrorBlank = (TextView) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "tv_passworderror_blank"));
        ib_phonenumberCancel = (ImageButton) getView().findViewById(Utils
                .getId(getActivity().getApplicationContext(), "ib_usercancel"));
        et_phonenumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button whenever there is text; an empty field makes it
                // INVISIBLE, which keeps its space, unlike the GONE set at start.
                if (s != null && s.length() > 0) {
                    ib_phonenumberCancel.setVisibility(View.VISIBLE);
                } else {
                    ib_phonenumberCancel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        tv_agreementContent = (TextView) getView().findViewById(
                Utils.getId(this.getActivity().getApplicationContext(), "tv_agreement"));
        tv_agreementContent
                .setOnClickListener(onClickListener);
        tv_privacyContent = (TextView) getView().findViewById(
                Utils.getId(this.getActivity().getApplicationContext(), "tv_privacy"));
        tv_privacyContent
                .setOnClickListener(onClickListener);

        readCheck = (CheckBox) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "readcheck"));
        tv_tosignup = (TextView) getView().findViewById(Utils.getId(
                getActivity().getApplicationContext(), "tv_tosignup"));
        tv_tosignup.setOnClickListener(onClickListener);
        // Starts hidden because the phone field is empty at this point; the text watcher takes
        // over after the first edit.
        ib_phonenumberCancel.setVisibility(View.GONE);
        btnGetMsgCode.setOnClickListener(onClickListener);
        ib_phonenumberCancel.setOnClickListener(onClickListener);
        tv_signin.setOnClickListener(onClickListener);
        ic_verifycode.setOnClickListener(onClickListener);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getBoolean("canBack", false);
        }
    }

    /**
     * One listener serves every clickable view and picks the action by comparing the tapped view's
     * id with each field's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ib_phonenumberCancel.getId()) {
                et_phonenumber.setText("");
            } else if (id == ic_verifycode.getId()) {
                // Tapping the captcha image asks the controller for a fresh one.
                getCapCode();
            } else if (id == tv_signin.getId()) {
                signIn();
            } else if (id == btnGetMsgCode.getId()) {
                verifyPhoneNumber();
            } else if (id == tv_tosignup.getId()) {
                ToSignupEvent toSignupEvent = new ToSignupEvent();
                // Marks the sign-up request with SignUpFragment.FROM_CODE_MSG as its origin before
                // posting it on the default bus.
                toSignupEvent.from = SignUpFragment.FROM_CODE_MSG;
                EventBus.getDefault().post(toSignupEvent);
            } else if (id == tv_agreementContent.getId()) {
                Utils.openUrlWithBrowser(manager.getAgreementUrl(),
                        getActivity().getApplicationContext());
            } else if (id == tv_privacyContent.getId()) {
                Utils.openUrlWithBrowser(manager.getPrivacyUrl(), getActivity()
                        .getApplicationContext());
            }
        }
    };

    /**
     * 验证手机号码，验证通过后获取短信验证码
     */
    private void verifyPhoneNumber() {
        // Keeps copies of the phone and captcha text. fetchMsgCode reads these copies later, and
        // they still match the screen because both fields stay disabled until the answer arrives.
        phonenumberEdit = et_phonenumber.getText().toString();
        captchaCodeEdit = et_Verifycode.getText().toString();
        if (TextUtils.isEmpty(phonenumberEdit)) {
            showError("请输入手机号");
        } else if ((layout_Verifycode.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(captchaCodeEdit)) {
            showError("请输入验证码");
        } else {
            // Locks input and the button while the check runs, so a second tap cannot start
            // another request.
            setEnableEdit(false);
            showError(null);
            btnGetMsgCode.setEnabled(false);
            btnGetMsgCode.setText("发送中");
            mMsgCodeController.verifyPhoneNumber(phonenumberEdit, captchaCodeEdit,
                    new SignInByMsgCodeController.VerifyPhoneNumberCallBack() {
                        @Override public void callback(boolean success, String msg, boolean hasExists) {
                            // The answer may arrive after the fragment is detached; it is then
                            // dropped and no view is touched.
                            if (isAdded()) {
                                if (success) {
                                    // Remembers whether the number already exists; sendMsgCode and
                                    // loginByMsgCode both receive this flag. If sign-in happens
                                    // without a check in this session, it stays false.
                                    hasRegister = hasExists;
                                    fetchMsgCode();
                                } else {
                                    // On a failed check, the typed captcha is cleared and a new
                                    // image is requested, then input unlocks and the button gets
                                    // its normal label back.
                                    et_Verifycode.setText("");
                                    showError(msg);
                                    getCapCode();
                                    setEnableEdit(true);
                                    btnGetMsgCode.setEnabled(true);
                                    btnGetMsgCode.setText(Utils.getString(getActivity().getApplicationContext(),
                                            "forgot_security_code"));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Only the phone and captcha fields are toggled; the SMS code field stays editable throughout.
     */
    private void setEnableEdit(boolean enable) {
        et_phonenumber.setEnabled(enable);
        et_Verifycode.setEnabled(enable);
    }

    /**
     * Example: mSec becomes 60 and the button shows the tip formatted with 60; one second later
     * the handler shows 59, and so on down to 0.
     */
    private void startTimer() {
        mSec = GET_MSGCODE_LIMIT;
        btnGetMsgCode.setEnabled(false);
        btnGetMsgCode.setText(getString(Utils.getString(getActivity()
                .getApplicationContext(), "fetch_msgcode_tip"), mSec));
        mHandler.sendEmptyMessageDelayed(GET_MSGCODE_TIMER, 1000);
    }

    /**
     * Ends the countdown by unlocking the button and restoring its normal label; the handler calls
     * it when mSec reaches 0.
     */
    private void stopTimer() {
        btnGetMsgCode.setEnabled(true);
        btnGetMsgCode.setText(Utils.getString(getActivity()
                .getApplicationContext(), "forgot_security_code"));
    }

    /**
     * 获取短信验证码
     */
    private void fetchMsgCode() {
        // Uses the phone, captcha and hasRegister values saved by verifyPhoneNumber, whose success
        // callback is where this method is called.
        mMsgCodeController.sendMsgCode(phonenumberEdit, captchaCodeEdit, hasRegister,
                new Request2345CallBack() {
                    @Override public void callback(boolean success, String msg) {
                        // The answer may come after the fragment is detached, as in verifyPhoneNumber.
                        if (!isAdded()) {
                            return;
                        }
                        if (success) {
                            // On success the countdown starts and input unlocks; the button stays
                            // disabled until the countdown ends.
                            startTimer();
                            setEnableEdit(true);
                        } else {
                            // On failure it does the same reset as a failed number check: new
                            // captcha, unlocked input and button, and the message shown.
                            et_Verifycode.setText("");
                            getCapCode();
                            setEnableEdit(true);
                            btnGetMsgCode.setEnabled(true);
                            btnGetMsgCode.setText(Utils.getString(getActivity()
                                    .getApplicationContext(), "forgot_security_code"));
                            showError(msg);
                        }
                    }
                });
    }

    /**
     * Checks the phone, then the SMS code, then the agreement box, and the first failure decides.
     * With the box unchecked, the typed code is handed to the warning dialog instead of logging
     * in.
     */
    private void signIn() {
        phonenumberEdit = et_phonenumber.getText().toString();
        captchaCodeEdit = et_Verifycode.getText().toString();
        String userMsgCode = et_msgcode.getText().toString();
        if (TextUtils.isEmpty(phonenumberEdit)) {
            // The SMS code field is cleared on these errors too, so the user enters it again.
            et_msgcode.setText("");
            showError("请输入手机号");
        } else if (TextUtils.isEmpty(userMsgCode)) {
            et_msgcode.setText("");
            showError("请输入短信验证码");
        } else if (!readCheck.isChecked()) {
            createWarningDialog(userMsgCode);
        } else {
            // The code is already copied into userMsgCode, so clearing the field does not change
            // what login receives.
            et_msgcode.setText("");
            showProgress();
            login(userMsgCode);
        }
    }

    /**
     * Posts the progress event and hides any earlier error before the login request goes out.
     */
    private void showProgress() {
        ProgressDialogEvent event = new ProgressDialogEvent();
        EventBus.getDefault().post(event);
        showError(null);
    }

    private void login(String code) {
        // Does nothing when there is no phone copy or the code is empty; both paths that reach
        // here run signIn first, which sets phonenumberEdit.
        if (mMsgCodeController != null && phonenumberEdit != null && !TextUtils.isEmpty(code)) {
            mMsgCodeController
                    .loginByMsgCode(phonenumberEdit, code, hasRegister, new BaseController.SigninCallBack() {
                        @Override public void callback(boolean success, String msg) {
                            // MainDialogEvent is posted for every answer, carrying success or
                            // failure, before the result is handled.
                            MainDialogEvent event = new MainDialogEvent();
                            event.success = success;
                            EventBus.getDefault().post(event);

                            if (success) {
                                // The success branch touches no views, so it posts
                                // SignInResultEvent without the isAdded check that guards the
                                // failure branch.
                                SignInResultEvent signInResultEvent = new SignInResultEvent();
                                signInResultEvent.success = success;
                                EventBus.getDefault().post(signInResultEvent);
                            } else if (isAdded()) {
                                // A failed login also renews the image code, as the SMS paths do,
                                // while the fragment is still added.
                                et_Verifycode.setText("");
                                getCapCode();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                showError(msg);
                            }
                        }
                    });
        }
    }

    /**
     * Requests a captcha image; if the fragment is gone or no bitmap comes back, the current image
     * is left as it is.
     */
    private void getCapCode() {
        mMsgCodeController.getVerifyCode(new SignUpController.GetCapCodeCallBack() {
            @Override
            public void callback(Bitmap bitmap) {
                if (isAdded()) {
                    if (ic_verifycode != null && bitmap != null) {
                        ic_verifycode.setImageBitmap(bitmap);
                    }
                }
            }
        });
    }

    /**
     * A null or empty message clears the error. The blank view is shown whenever the error line is
     * hidden and hidden whenever it is shown, and the phone row's pressed state marks the error.
     */
    private void showError(String info) {
        if (!TextUtils.isEmpty(info)) {
            tv_passwordError.setText(info);
            tv_passwordError.setVisibility(View.VISIBLE);
            tv_passwordErrorBlank.setVisibility(View.GONE);
            layout_phonenumber.setPressed(true);
        } else {
            tv_passwordError.setText("");
            tv_passwordError.setVisibility(View.GONE);
            tv_passwordErrorBlank.setVisibility(View.VISIBLE);
            layout_phonenumber.setPressed(false);
        }
    }

    protected void showToast(String content) {
        // Ignores empty text, so callers can pass a message without checking it first.
        if (!TextUtils.isEmpty(content)) {
            Toast.makeText(getActivity().getApplicationContext(), content, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the agreement warning. Agreeing ticks the box and logs in with msgCode, the code typed
     * before the dialog opened; disagree and close only dismiss it.
     */
    private void createWarningDialog(final String msgCode) {
        // Any earlier dialog is dismissed first, so checkDialog holds only the one on screen,
        // which onDestroy can then dismiss.
        if (checkDialog != null) {
            checkDialog.dismiss();
        }
        checkDialog = new Dialog(getActivity(), Utils.getStyle(getActivity(),
                "dialog_belongto2345"));
        View view = LayoutInflater.from(getActivity()).inflate(
                Utils.getLayout(getActivity(), "dialog_agree_warning"), null);
        view.findViewById(Utils.getId(getActivity(), "tv_disagree"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkDialog.dismiss();
                    }
                });

        TextView textView = (TextView) view.findViewById(Utils.getId(getActivity(),
                "tv_agree_tips"));
        SpannableStringBuilder spanText = new SpannableStringBuilder();
        spanText.append("在您注册登录账号之前，请仔细阅读并同意《服务协议》、《隐私声明》，我们将严格按照您统一的各项条款使用您的信息，并提供更好的服务。");

        ClickableSpan clickableSpanAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.openUrlWithBrowser(manager.getAgreementUrl(),
                        getActivity().getApplicationContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                if (ds != null) {
                    // Removes the default link underline, leaving the colour spans as the only
                    // link styling.
                    ds.setUnderlineText(false);
                }
            }
        };
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.openUrlWithBrowser(manager.getPrivacyUrl(), getActivity()
                        .getApplicationContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                if (ds != null) {
                    ds.setUnderlineText(false);
                }
            }
        };

        // Offsets index the sentence above: 19 to 25 (end exclusive) covers the six characters of
        // 《服务协议》 and 26 to 32 those of 《隐私声明》. Changing the sentence means recounting them.
        spanText.setSpan(clickableSpanAgreement, 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(clickableSpanPrivacy, 26, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same ranges get a colour so the two titles stand out as links.
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#3097fd")), 19, 25,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#3097fd")), 26, 32,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanText);
        // LinkMovementMethod routes taps to the ClickableSpans; without it, tapping the titles
        // opens nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(Utils.getId(getActivity(), "ib_closebutton"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkDialog.dismiss();
                    }
                });

        view.findViewById(Utils.getId(getActivity(), "tv_agree"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkDialog.dismiss();
                        // Ticking the box here means a later signIn skips this dialog.
                        readCheck.setChecked(true);
                        if (et_msgcode != null) {
                            et_msgcode.setText("");
                        }
                        showProgress();
                        login(msgCode);
                    }
                });
        checkDialog.setContentView(view);
        checkDialog.show();
    }

    /**
     * Runs the countdown: each message lowers mSec, updates the label and schedules the next tick
     * one second later until it reaches 0.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment is no longer added, the tick is dropped and no new one is
            // scheduled, so the chain stops.
            if (msg.what == GET_MSGCODE_TIMER && isAdded() && btnGetMsgCode != null) {
                mSec--;
                btnGetMsgCode.setText(getString(Utils.getString(getActivity()
                        .getApplicationContext(), "fetch_msgcode_tip"), mSec));
                // Example: at mSec 1 the tick shows 0 and calls stopTimer, which replaces the
                // label at once.
                if (mSec > 0) {
                    mHandler.sendEmptyMessageDelayed(GET_MSGCODE_TIMER, 1000);
                } else {
                    stopTimer();
                }
            }
        }

    };

}
