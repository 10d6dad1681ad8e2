/*
 * Shows the layout named dialog_authentication in one of three modes, chosen by intent extras: an
 * under-age notice, a read-only view of the stored real name and ID number, or the default form
 * for submitting them. A submission is first checked locally. It is then wrapped with the user id
 * and SDK info into an encoded JSON string and handed to AuthenticationController. A success reply
 * marks the account as real-named in Account and closes the screen, while a failure shows the
 * returned message. On destroy the screen clears the shared
 * MainDialogFragment.sIsAuthenticationDialogShown flag and, in forced mode, posts a CloseEvent on
 * the default EventBus.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.account.floating.http.AuthenticationController;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.http.DataUtils;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:
 * 实名认证界面
 */

public class AuthenticationActivity extends FragmentActivity implements View.OnClickListener {

    // 是否显示未成年提示
    public static final String KEY_SHOW_UNDER_AGE_TIP = "key_show_under_age_tip";

    // 是否显示实名信息
    public static final String KEY_SHOW_AUTHEN_INFO = "key_show_authen_info";

    // 是否是强制实名认证
    public static final String FORCE_REAL_NAME = "force_real_name";

    // 输入姓名
    private EditText etUsername;
    // 输入身份证号
    private EditText etCardId;
    // 提交
    private TextView btnCommit;
    // 提交错误提示
    private TextView tvError;
    // 实名认证提示
    private TextView tvTips;
    // 未成年确定按钮
    private TextView btnConfirm;
    // 关闭按钮
    private ImageView ivClose;
    // 显示实名信息页面的确定按钮
    private TextView btnShowInfoConfirm;
    // 显示实名信息页面的关闭按钮
    private ImageView ivShowInfoClose;

    /**
     * Created on the first submit that produces a non-empty payload, then reused for later
     * submits.
     */
    private AuthenticationController controller;
    /**
     * Set in onCreate before initView, because initView reads the tip text from it.
     */
    private PreferebceManager preferebceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by name at runtime, and every view below is also looked up by
        // name through Utils.getId.
        setContentView(Utils.getLayout(getApplicationContext(), "dialog_authentication"));
        preferebceManager = new PreferebceManager(getApplicationContext());
        initView();
    }

    @Override
    public void onBackPressed() {
        // The back key is swallowed without calling super, so the screen closes only through its
        // buttons or a successful submit.
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset on every destroy; BaseController sets this flag to true when it launches this
        // screen in forced mode.
        MainDialogFragment.sIsAuthenticationDialogShown = false;
        if (getIntent() != null) {
            // A missing extra counts as false, so only launches flagged as forced post the
            // CloseEvent.
            if (getIntent().getBooleanExtra(FORCE_REAL_NAME, false))
                EventBus.getDefault().post(new CloseEvent());
        }
    }

    private void initView() {
        if (getIntent() != null) {
            // The under-age extra is checked first, so if both extras are true only the under-age
            // panel is shown.
            if (getIntent().getBooleanExtra(KEY_SHOW_UNDER_AGE_TIP, false)) {
                findViewById(Utils.getId(getApplicationContext(), "ll_authentication")).setVisibility(View.GONE);
                findViewById(Utils.getId(getApplicationContext(), "ll_under_age")).setVisibility(View.VISIBLE);
            } else if (getIntent().getBooleanExtra(KEY_SHOW_AUTHEN_INFO, false)) {
                // The info mode hides both the form and the title and shows the stored name and ID
                // number.
                findViewById(Utils.getId(getApplicationContext(), "ll_authentication")).setVisibility(View.GONE);
                findViewById(Utils.getId(getApplicationContext(), "ll_title_text")).setVisibility(View.GONE);
                findViewById(Utils.getId(getApplicationContext(), "ll_authen_info")).setVisibility(View.VISIBLE);
                TextView name = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_authen_real_name"));
                // 18: 真实姓名
                String reName = Account.getExistedInstance().getUserInfo(Account.INFOKEY_REALNAME, AuthenticationActivity.this);
                // Empty stored values leave the layout's own text in place.
                if (!TextUtils.isEmpty(reName)) {
                    name.setText(reName);
                }

                TextView idNumber = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_authen_id_number"));
                // 19: 身份证号
                String idNumberStr = Account.getExistedInstance().getUserInfo(Account.INFOKEY_IDNO, AuthenticationActivity.this);
                if (!TextUtils.isEmpty(idNumberStr)) {
                    idNumber.setText(idNumberStr);
                }
            }
        }

        // These lookups run in every mode and their results are used without null checks, so the
        // layout must contain all of these views even when their panel is hidden.
        etUsername = (EditText) findViewById(Utils.getId(getApplicationContext(), "et_realname"));
        etCardId = (EditText) findViewById(Utils.getId(getApplicationContext(), "et_identitycard"));
        btnCommit = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_submit"));
        btnCommit.setOnClickListener(this);
        tvError = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_errormsg"));
        tvTips = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_real_name_tip"));
        // Lets a long tip scroll inside its TextView instead of being cut off.
        tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The stored tip replaces the layout text only when it is non-empty.
        if (!TextUtils.isEmpty(preferebceManager.getTipsAuthen())) {
            tvTips.setText(preferebceManager.getTipsAuthen());
        }
        btnConfirm = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_under_age_confirm"));
        btnConfirm.setOnClickListener(this);
        ivClose = (ImageView) findViewById(Utils.getId(getApplicationContext(), "ib_closebutton"));
        ivClose.setOnClickListener(this);

        btnShowInfoConfirm = (TextView) findViewById(Utils.getId(getApplicationContext(), "btn_authen_confirm"));
        btnShowInfoConfirm.setOnClickListener(this);
        ivShowInfoClose = (ImageView) findViewById(Utils.getId(getApplicationContext(), "ib_info_close"));
        ivShowInfoClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The two close icons and the two confirm buttons, spread across the three panels, all
        // simply finish the activity.
        if (v.getId() == ivClose.getId() || v.getId() == btnConfirm.getId() || v.getId() == ivShowInfoClose.getId() ||
                v.getId() == btnShowInfoConfirm.getId()) {
            finish();
        } else if (v.getId() == btnCommit.getId()) {
            // 提交身份证号
            submitCardid();
        }
    }

    private void submitCardid() {
        String username = etUsername.getText().toString();
        String cardId = etCardId.getText().toString();

        // validate also updates tvError, so after a failed check the message is already visible
        // and no request is sent.
        if (validate(username, cardId)) {
            // Stays null if building the JSON throws, and the empty check below then skips the
            // request.
            String strdata = null;
            try {
                JSONObject request = new JSONObject();
                // 2: 用户id
                request.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, getApplicationContext()));
                request.put("realName", username);
                request.put("idNo", cardId);
                // The payload has the shape {"request":{uid, realName, idNo}, "sdkInfo":...}, and
                // it is passed through DataUtils.strCode before sending.
                JSONObject data = new JSONObject();
                data.put("request", request);
                data.put("sdkInfo", DataUtils.getSDKInfo(preferebceManager.getGameId(), getApplicationContext()));
                strdata = DataUtils.strCode(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(strdata)) {
                if (controller == null) {
                    controller = new AuthenticationController();
                }

                // 提交请求
                controller.authentication(getApplicationContext(), strdata, new AuthenticationController.AuthenCallback() {
                    @Override
                    public void authenCallback(boolean success, String information) {
                        // On success the real-name flag is stored as "1" and finish() runs, which
                        // leads to onDestroy resetting the shown flag and posting CloseEvent in
                        // forced mode.
                        if (success) {
                            // 16: 是否已实名
                            Account.getExistedInstance().setUserInfo(Account.INFOKEY_ISREALNAME, "1", AuthenticationActivity.this.getApplicationContext());
                            finish();
                        } else {
                            if (tvError != null) {
                                tvError.setText(information);
                                tvError.setVisibility(View.VISIBLE);
                                // The button is re-enabled only on failure, and only inside the
                                // tvError check.
                                btnCommit.setEnabled(true);
                            }
                        }
                    }
                });

                // The button is disabled once the request has been issued, so repeated taps cannot
                // send it again; only a failure reply enables it again.
                btnCommit.setEnabled(false);
            }
        }
    }

    private boolean validate(String username, String cardId) {
        boolean isValidate = false;
        // The whole string must be 15 to 20 ASCII letters or digits. For example, 14 digits fail,
        // 18 digits pass, and any space or hyphen fails.
        String regex = "^[0-9A-Za-z]{15,20}$";
        Pattern p = null;
        Matcher matcher = null;
        String errorMsg = null;

        // The checks run in order: empty name, name shorter than 2 characters, empty ID, then the
        // ID pattern. The first one that fails sets the message, so a one-letter name with an
        // empty ID reports the name format error.
        if (TextUtils.isEmpty(username)) {
            errorMsg = "请输入姓名";
        } else if (username.length() < 2) {
            errorMsg = "姓名格式错误";
        } else if (TextUtils.isEmpty(cardId)) {
            errorMsg = "请输入身份证号码";
        } else {
            p = Pattern.compile(regex);
            matcher = p.matcher(cardId);
            if (!matcher.matches()) {
                errorMsg = "身份证号码格式错误";
            } else {
                isValidate = true;
            }
        }

        // A failure shows the message, and a pass hides any error left from an earlier attempt.
        if (!isValidate) {
            tvError.setText(errorMsg);
            tvError.setVisibility(View.VISIBLE);
        } else {
            tvError.setVisibility(View.GONE);
        }

        return isValidate;
    }
}
