/*
 * Runs the password sign-in form: it validates the typed username, password and optional captcha,
 * sends an MD5 hash of the password through SignInController, and reports the outcome as EventBus
 * events. On success it stores the password, DES-encrypted and keyed by username, in the
 * "passwordFile" preferences. The username dropdown lists those keys and refills both fields from
 * them. A counter's parity drives the dropdown arrow and popup, and a ConfigurationEvent throws
 * the popup away so it is rebuilt at the new size. Captcha need is asked of the controller on
 * creation and after each failed sign-in.
 */
package com.elnezo.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.DESUtils;
import com.elnezo.account.model.event.ConfigurationEvent;
import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.account.model.event.SignInResultEvent;
import com.elnezo.account.model.event.ToSignupEvent;
import com.elnezo.util.Utils;
import com.drareria.pay.utils.MD5Utils;

import de.greenrobot.event.EventBus;

import java.util.Set;

/**
 * 登录页
 */
public class SignInFragment extends BaseFragment {

    /**
     * 输入框样式
     */
    private LinearLayout layout_Username;
    private LinearLayout layout_Password;
    private LinearLayout layout_Verifycode;
    /**
     * 输入框
     */
    private EditText et_Username;
    private EditText et_Password;
    private EditText et_Verifycode;
    /**
     * Snapshots taken when sign-in is tapped, so the async callback stores the name and password
     * that were actually sent, not what the fields hold later.
     */
    private String userNameEdit;
    private String userPasswordEdit;
    private String captchaCodeEdit;

    /**
     * Captcha image; tapping it fetches a fresh image through getCapCode.
     */
    private ImageView ic_verifycode;

    private ImageButton ib_passwordvisible;
    /**
     * True while the password is masked; flipped by each tap on ib_passwordvisible.
     */
    private boolean isHidden = true;
    /**
     * 登录按钮
     */
    private TextView tv_signin;
    private TextView tv_phonesignin;
    private TextView tv_qqsignin;
    private TextView tv_passwordError;
    private TextView tv_passwordErrorBlank;
    /**
     * 引导视图，登录注册
     */
    private TextView tv_tosignup;
    private TextView tv_toforgetpassword;
    /**
     * 删除按钮
     */
    private ImageButton ib_UsernameCancel;
    private ImageButton ib_PasswordCancel;
    private ImageButton ib_UsernameDown;
    /**
     * 帐号列表弹出框
     **/
    private PopupWindow popView = null;
    /**
     * Saved usernames, rebuilt from the preference keys every time the popup is built.
     */
    private String[] users;
    /**
     * Parity drives the dropdown: odd means open with the up arrow, even means closed with the
     * down arrow; writing 2 forces the closed state.
     */
    private int usernameDownDrawableClickTimes = 0;
    private SignInController controller;
    /**
     * Keys are usernames and values are DES-encrypted passwords; written on successful sign-in,
     * read by the popup rows, removed by a row's delete button.
     */
    private SharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is looked up by name through Utils; it is inflated with no parent.
        return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_signin_landscape"), null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Controller and preferences must exist before initView, which reads saved accounts from
        // sp; initView also needs getView, which only returns a view after onCreateView.
        controller = new SignInController(getActivity().getApplicationContext());
        sp = getActivity().getApplicationContext().getSharedPreferences("passwordFile", Context.MODE_PRIVATE);
        initView();
        EventBus.getDefault().register(this);
        checkHasCode();
    }

    public void onEventMainThread(ConfigurationEvent event) {
        if (popView != null && popView.isShowing()) {// 如果在屏幕旋转时已弹出用户列表，则关闭并丢弃列表，下次展开时重新生成
            usernameDownDrawableClickTimes = 0;
            // Dismissing fires the dismiss listener, which sets the counter to 2 and restores the
            // down arrow; nulling popView makes the next open rebuild the list at the new layout
            // size.
            popView.dismiss();
            popView = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        layout_Username = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_username"));
        et_Username = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_username"));
        et_Username.clearFocus();
        layout_Password = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_password"));
        et_Password = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_password"));
        et_Password.clearFocus();
        layout_Verifycode = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_verifycode"));
        et_Verifycode = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_verifycode"));
        ic_verifycode = (ImageView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ic_verifycode"));
        // Stays hidden until checkHasCode learns a captcha is required.
        layout_Verifycode.setVisibility(View.GONE);
        ic_verifycode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCapCode();
            }
        });
        // One listener for both fields: the focused field's row gets the selected state, and
        // losing focus clears it.
        OnFocusChangeListener listener = new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int id = v.getId();
                if (id == et_Username.getId()) {

                    if (hasFocus) {
                        // 此处为得到焦点时的处理内容
                        layout_Username.setSelected(true);
                    } else {
                        layout_Username.setSelected(false);
                    }
                } else if (id == et_Password.getId()) {
                    if (hasFocus) {
                        // 此处为得到焦点时的处理内容
                        layout_Password.setSelected(true);
                    } else {
                        layout_Password.setSelected(false);
                    }
                }
            }
        };
        et_Username.setOnFocusChangeListener(listener);
        et_Password.setOnFocusChangeListener(listener);
        tv_signin = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_signin"));
        tv_signin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read all three fields before clearing the captcha below.
                userNameEdit = et_Username.getText().toString();
                userPasswordEdit = et_Password.getText().toString();
                captchaCodeEdit = et_Verifycode.getText().toString();
                // The captcha field is emptied on every tap, even when validation below fails and
                // returns early.
                et_Verifycode.setText("");
                // Checks run in order, username, password, then captcha only while its row is
                // visible; the first failure shows one message and stops. The captcha message goes
                // in the username slot of showError.
                if (TextUtils.isEmpty(userNameEdit)) {

                    showError("请输入用户名", null);
                    return;
                } else if (TextUtils.isEmpty(userPasswordEdit)) {

                    showError(null, "请输入密码");
                    return;
                } else if (layout_Verifycode.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaCodeEdit)) {

                    showError("请输入验证码", null);
                    return;
                }
                // The progress dialog is posted only after validation passes; the MainDialogEvent
                // in the callback carries the result.
                ProgressDialogEvent dialogEvent = new ProgressDialogEvent();
                EventBus.getDefault().post(dialogEvent);
                // Clears any earlier error before the request.
                showError(null, null);
                // Only the MD5 hash is sent; the plain text stays in userPasswordEdit so it can be
                // encrypted and saved after success.
                String passwordMd5 = MD5Utils.string2MD5(userPasswordEdit);
                if (!TextUtils.isEmpty(passwordMd5)) {
                    controller.signIn(userNameEdit, passwordMd5, captchaCodeEdit, new BaseController.SigninCallBack() {
                        @Override
                        public void callback(boolean success, String message) {
                            // Posted for every result, success or failure, before the branches
                            // below.
                            MainDialogEvent event = new MainDialogEvent();
                            event.success = success;
                            EventBus.getDefault().post(event);
                            if (success) {
                                try {
                                    DESUtils des = new DESUtils();
                                    // Saving under the username overwrites any earlier entry for
                                    // the same name. An encryption failure is only printed, and
                                    // the success event is still posted.
                                    String encryptStr = des.encrypt(userPasswordEdit);
                                    sp.edit().putString(userNameEdit, encryptStr).commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                SignInResultEvent signInResultEvent = new SignInResultEvent();
                                signInResultEvent.success = success;
                                EventBus.getDefault().post(signInResultEvent);
                            } else if (isAdded()) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                showError(message, null);
                                //query need captcha code every time
                                checkHasCode();
                            }
                        }
                    });
                }

            }
        });

        tv_passwordError = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_passworderror"));
        tv_passwordErrorBlank = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_passworderror_blank"));

        ib_UsernameCancel = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_usercancel"));

        ib_PasswordCancel = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_passwordcancel"));
        // Both password buttons start invisible; the password watcher below shows them once the
        // field has text.
        ib_PasswordCancel.setVisibility(View.INVISIBLE);
        ib_passwordvisible = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_passwordvisible"));
        ib_passwordvisible.setVisibility(View.INVISIBLE);
        ib_passwordvisible.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with isHidden true, the field switches to the visible-password
                // variation and the pressed icon, and isHidden becomes false; the next tap masks
                // it again.
                if (isHidden) {
                    ib_passwordvisible.setImageResource(Utils.getDrawable(getActivity(), "passwordshow_press"));
                    et_Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    ib_passwordvisible.setImageResource(Utils.getDrawable(getActivity(), "passwordnotshow_normal"));
                    et_Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                isHidden = !isHidden;
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                CharSequence charSequence = et_Password.getText();
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
            }
        });

        ib_UsernameDown = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_down"));

        // Saved usernames are the preference keys; whether there are any decides between the
        // dropdown arrow and the clear button.
        String username[] = null;
        if (sp.getAll() != null) {
            username = new String[sp.getAll().size()];
            username = sp.getAll().keySet().toArray(username);
        }

        // The username clear button is driven by text only when no accounts are saved; with saved
        // accounts it is set GONE below and the arrow shows instead.
        if (username != null && username.length == 0) {
            et_Username.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s != null && s.length() > 0) {
                        ib_UsernameCancel.setVisibility(View.VISIBLE);
                    } else {
                        ib_UsernameCancel.setVisibility(View.INVISIBLE);

                    }

                }
            });
        }
        et_Password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    ib_PasswordCancel.setVisibility(View.VISIBLE);
                    ib_passwordvisible.setVisibility(View.VISIBLE);
                } else {
                    ib_PasswordCancel.setVisibility(View.INVISIBLE);
                    ib_passwordvisible.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Example: two saved names show the arrow and hide the clear button; zero saved names hide
        // the arrow and leave the clear button invisible until text is typed.
        if (username != null && username.length > 0) {
            ib_UsernameDown.setVisibility(View.VISIBLE);
            ib_UsernameCancel.setVisibility(View.GONE);
        } else {
            ib_UsernameDown.setVisibility(View.GONE);
            ib_UsernameCancel.setVisibility(View.INVISIBLE);
        }

        tv_tosignup = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_tosignup"));
        tv_toforgetpassword = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_forgetpassword"));
        // One listener serves five views and picks the action by view id.
        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == tv_tosignup.getId()) {
                    ToSignupEvent toSignupEvent = new ToSignupEvent();
                    toSignupEvent.from = SignUpFragment.FROM_PASSWORD;
                    EventBus.getDefault().post(toSignupEvent);

                } else if (viewId == tv_toforgetpassword.getId()) {
                    // Opens the forgotten-password page in the device browser.
                    Utils.openUrlWithBrowser("http://login.example/find?type=password", getActivity().getApplicationContext());
                } else if (viewId == ib_UsernameCancel.getId()) {
                    et_Username.setText("");
                } else if (viewId == ib_PasswordCancel.getId()) {
                    et_Password.setText("");
                } else if (viewId == ib_UsernameDown.getId()) {
                    // Each tap adds one: 0 to 1 opens the list, 1 to 2 closes it.
                    usernameDownDrawableClickTimes += 1;
                    usernameDownToggle();

                }
            }
        };
        tv_tosignup.setOnClickListener(clickListener);
        tv_toforgetpassword.setOnClickListener(clickListener);
        ib_UsernameCancel.setOnClickListener(clickListener);
        ib_PasswordCancel.setOnClickListener(clickListener);
        ib_UsernameDown.setOnClickListener(clickListener);

    }

    /**
     * 生成已登录用户列表
     */
    private void initPopupWindow() {
        // Popup width and row height are taken from the username row as it is measured when the
        // popup is built.
        int loginTabLayoutHeight = layout_Username.getHeight();
        int loginTabLayoutWidth = layout_Username.getWidth();
        final LinearLayout layout = (LinearLayout) getActivity()
                .getLayoutInflater().inflate(Utils.getLayout(getActivity().getApplicationContext(), "poupwindiw_usersdown"), null);
        // Read fresh from preferences, so names added or deleted since the last build are
        // reflected.
        users = new String[sp.getAll().size()];
        Set<String> keySet = sp.getAll().keySet();
        users = keySet.toArray(users);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, loginTabLayoutHeight);
        // Picking a row fills the username and the decrypted password. A missing key gives "" to
        // decrypt, and a decrypt failure leaves the password field as it was. Setting the counter
        // to 2 closes the list.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ((TextView) v).getText().toString();
                et_Username.setText(username);
                String encryptStr = sp.getString(username, "");
                try {
                    DESUtils des = new DESUtils();
                    String decryptStr = des.decrypt(encryptStr);
                    et_Password.setText(decryptStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                usernameDownDrawableClickTimes = 2;
                usernameDownToggle();
            }
        };

        // One inflated row per saved username, each as tall as the username row.
        for (int i = 0; i < users.length; i++) {
            LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(Utils.getLayout(getActivity().getApplicationContext(), "textview_downuser"), null);
            TextView tv = (TextView) ll.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_user"));
            tv.setText(users[i]);
            tv.setOnClickListener(listener);
            ImageButton ib_Delete = (ImageButton) ll.findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_userdelete"));
            ib_Delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting removes the row from the open popup and its key from preferences,
                    // clears both fields if they show that name, and hides the arrow once no rows
                    // remain. The popup itself stays open.
                    layout.removeView((ViewGroup) v.getParent());
                    // The button's parent is the row, whose first child is taken as the name
                    // TextView.
                    String userName = ((TextView) ((ViewGroup) v.getParent()).getChildAt(0)).getText().toString();
                    sp.edit().remove(userName).commit();
                    if (et_Username.getText().toString().equals(userName)) {
                        et_Username.setText("");
                        et_Password.setText("");
                    }
                    if (layout.getChildCount() < 1) {
                        ib_UsernameDown.setVisibility(View.GONE);
                    }
                }
            });
            layout.addView(ll, layoutParams);
        }
        popView = new PopupWindow(layout, loginTabLayoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a tap outside the popup dismisses it.
        popView.setFocusable(true);
        popView.setOutsideTouchable(true);
        // The background is set as a ColorDrawable from a named color resource.
        popView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                Utils.getColor(getActivity().getApplicationContext(), "color_userdown_nomal"))));
        popView.update();
        // Every dismissal, including an outside tap, sets the counter to 2, so the next arrow tap
        // makes it 3 and opens the list again.
        popView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                usernameDownDrawableClickTimes = 2;
                usernameDownToggle();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void usernameDownToggle() {
        // Example: counter 3 is odd, so the up arrow is shown and the popup is built if needed and
        // shown; counter 4 is even, so the down arrow is shown and a showing popup is dismissed.
        if (usernameDownDrawableClickTimes % 2 == 1) {
            ib_UsernameDown.setImageDrawable(getResources().getDrawable(Utils.getDrawable(getActivity().getApplicationContext(), "selector_usereditup")));
            // Built lazily on first open and reused until a ConfigurationEvent discards it.
            if (popView == null) {
                initPopupWindow();
            }
            if (!popView.isShowing()) {
                popView.showAsDropDown(layout_Username);
            }

        } else {
            ib_UsernameDown.setImageDrawable(getResources().getDrawable(Utils.getDrawable(getActivity().getApplicationContext(), "selector_usereditdown")));
            if (popView != null && popView.isShowing()) {
                popView.dismiss();
            }
        }
    }

    private void checkHasCode() {
        // Here success means a captcha is required: the row is shown and a first image is loaded;
        // otherwise the row is hidden. Runs on creation and after each failed sign-in.
        controller.isNeedCaptchacode(new BaseController.SigninCallBack() {
            @Override
            public void callback(boolean success, String message) {
                if (success) {
                    layout_Verifycode.setVisibility(View.VISIBLE);
                    getCapCode();
                } else {
                    layout_Verifycode.setVisibility(View.GONE);
                }
            }
        });
    }



    private void getCapCode() {
        // A null bitmap is ignored, so the previous image stays.
        controller.getVerifyCode(new SignUpController.GetCapCodeCallBack() {
            @Override
            public void callback(Bitmap bitmap) {
                if (ic_verifycode != null && bitmap != null) {
                    ic_verifycode.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * 显示错误信息
     *
     * @param usernameError 显示在用户名处的错误信息
     * @param passworderror 显示在密码处的错误信息
     */
    private void showError(String usernameError, String passworderror) {
        // Only one message is shown, and a username error wins over a password error; both use
        // tv_passwordError, and tv_passwordErrorBlank takes its place when there is no error.
        if (!TextUtils.isEmpty(usernameError)) {
            tv_passwordError.setText(usernameError);
            tv_passwordError.setVisibility(View.VISIBLE);
            tv_passwordErrorBlank.setVisibility(View.GONE);
            // The pressed state marks the row the message refers to and clears the other.
            layout_Username.setPressed(true);
            layout_Password.setPressed(false);
        } else if (!TextUtils.isEmpty(passworderror)) {
            tv_passwordError.setText(passworderror);
            tv_passwordError.setVisibility(View.VISIBLE);
            tv_passwordErrorBlank.setVisibility(View.GONE);
            layout_Password.setPressed(true);
            layout_Username.setPressed(false);
        } else {
            tv_passwordError.setText("");
            tv_passwordError.setVisibility(View.GONE);
            tv_passwordErrorBlank.setVisibility(View.VISIBLE);
            layout_Password.setPressed(false);
            layout_Username.setPressed(false);
        }
    }

    /**
     * Null or empty messages are skipped; the toast uses the application context and the long
     * duration.
     */
    protected void showToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

}
