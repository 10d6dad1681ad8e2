/*
 * Lets the user change the password by typing the old password and the new one twice. Three text
 * watchers record whether each field has text, show or hide that field's clear icon, and call
 * changeButtonStatus, so submit is enabled only while all three fields are non-empty. Pressing
 * submit checks that the new entries match and are 6 to 16 characters, then sends the old and new
 * password through ChangePasswordController. On success the server's message is shown and the
 * screen closes; on failure the message is shown and the screen stays open.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.BaseController;
import com.elnezo.account.floating.http.ChangePasswordController;
import com.elnezo.util.Utils;

/**
 * @className：ChangePasswordPortraitActivity
 * @description：<p>修改密码</p>
 */
public class ChangePasswordPortraitActivity extends Activity {

	// 原密码输入框
	private TextView oldPasswordEditText;
	// 新密码输入框
	private EditText newPasswordEditText;
	// 再次输入新密码输入框
	private EditText newPasswordAgainEditText;
	// 原密码是否已输入
	private boolean hasOldPassword = false;
	// 新密码是否已输入
	private boolean hasNewPassword = false;
	// 再次输入的新密码是否已输入
	private boolean hasNewPasswordAgain = false;
	// 提交按钮
	private TextView commitButton;
	// 原密码输入监听
	private TextWatcher oldPasswordWatcher;
	// 新密码输入监听
	private TextWatcher newPasswordWatcher;
	// 再次输入新密码监听
	private TextWatcher newPasswordAgainWathcer;
	// 点击监听
	private View.OnClickListener mClickListener;
	// 返回按钮
	private ImageView iv_back;
	// 清空原密码
	private ImageView iv_clean_old;
	// 清空新密码
	private ImageView iv_clean_password;
	// 清空再次输入的新密码
	private ImageView iv_clean_new;
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(this, "fragment_changepassword"));
		// Background colour and a horizontal padding of 30 pixels on each side are set in code on
		// the ll_set_back container.
		findViewById(Utils.getId(this, "ll_set_back")).setBackgroundResource(
				Utils.getColor(this, "color_white"));
		findViewById(Utils.getId(this, "ll_set_back")).setPadding(30, 0, 30, 0);
		initView();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(Utils.getId(this, "iv_back"));
		iv_clean_old = (ImageView) findViewById(Utils.getId(this,
				"iv_clean_old"));
		iv_clean_password = (ImageView) findViewById(Utils.getId(this,
				"iv_clean_password"));
		iv_clean_new = (ImageView) findViewById(Utils.getId(this,
				"iv_clean_new"));
		oldPasswordEditText = (EditText) findViewById(Utils.getId(this,
				"tv_old_password"));
		newPasswordEditText = (EditText) findViewById(Utils.getId(this,
				"tv_password"));
		newPasswordAgainEditText = (EditText) findViewById(Utils.getId(this,
				"tv_password_again"));
		commitButton = (TextView) findViewById(Utils.getId(this,
				"tv_submit_password"));
		oldPasswordWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// This flag feeds changeButtonStatus; an empty field clears it.
				hasOldPassword = !TextUtils.isEmpty(s);
				if (s != null && s.length() > 0) {
					iv_clean_old.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the icon's space, so the field does not
					// shift as text appears.
					iv_clean_old.setVisibility(View.INVISIBLE);
				}
				// Re-evaluated on every edit, so the button follows the latest state of all three
				// fields.
				changeButtonStatus();
			}
		};
		newPasswordWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same pattern as the old-password watcher, for the first new-password field.
				hasNewPassword = !TextUtils.isEmpty(s);
				if (s != null && s.length() > 0) {
					iv_clean_password.setVisibility(View.VISIBLE);
				} else {
					iv_clean_password.setVisibility(View.INVISIBLE);
				}
				changeButtonStatus();
			}
		};

		newPasswordAgainWathcer = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same pattern again, for the repeated new password.
				hasNewPasswordAgain = !TextUtils.isEmpty(s);
				if (s != null && s.length() > 0) {
					iv_clean_new.setVisibility(View.VISIBLE);
				} else {
					iv_clean_new.setVisibility(View.INVISIBLE);
				}
				changeButtonStatus();
			}
		};

		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPassword = oldPasswordEditText.getText().toString();
				String newPassword = newPasswordEditText.getText().toString();
				// Checks run in order: mismatch, then too short, then too long; e.g. "abc" in both
				// fields is rejected as too short, 17 characters as too long, and 6 or 16 pass.
				// The old password is only required to be non-empty, which the button state
				// enforces.
				if (!newPassword.equals(newPasswordAgainEditText.getText().toString())) {
					Toast.makeText(ChangePasswordPortraitActivity.this, "两次新密码不一致", Toast.LENGTH_LONG).show();
					return;
				} else if (newPassword.length() < 6) {
					Toast.makeText(ChangePasswordPortraitActivity.this, "您输入的密码位数过短", Toast.LENGTH_LONG).show();
					return;
				} else if (newPassword.length() > 16) {
					Toast.makeText(ChangePasswordPortraitActivity.this, "您输入的密码位数过长", Toast.LENGTH_LONG).show();
					return;
				} else {
					changePassword(oldPassword, newPassword);
				}
			}
		};

		oldPasswordEditText.addTextChangedListener(oldPasswordWatcher);
		newPasswordEditText.addTextChangedListener(newPasswordWatcher);
		newPasswordAgainEditText.addTextChangedListener(newPasswordAgainWathcer);
		commitButton.setOnClickListener(mClickListener);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_clean_old.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setText("") fires the watcher, which clears the flag, hides the icon and
				// disables submit.
				oldPasswordEditText.setText("");
			}
		});

		iv_clean_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newPasswordEditText.setText("");
			}
		});

		iv_clean_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newPasswordAgainEditText.setText("");
			}
		});
	}

	/**
	 * 修改密码
	 */
	private void changePassword(String oldPassword, String newPassword) {
		// A new controller is made for each submit.
		ChangePasswordController changePasswordController = new ChangePasswordController();
		changePasswordController.changePassword(this, oldPassword, newPassword,
				new BaseController.SigninCallBack() {
					@Override
					public void callback(boolean success, String msg) {
						// Both branches show the server's message; only success closes the screen.
						if (success) {
							Toast.makeText(ChangePasswordPortraitActivity.this,
									msg, Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(ChangePasswordPortraitActivity.this,
									msg, Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * 修改按钮是否可点击状态
	 */
	private void changeButtonStatus() {
		// All three flags are needed; when any is false the button is disabled and gets the plain
		// shape instead of the selector.
		if (hasOldPassword && hasNewPassword
				&& hasNewPasswordAgain) {
			commitButton.setEnabled(true);
			commitButton.setBackgroundResource(Utils.getDrawable(this,
						"selector_submitbutton"));
		} else {
			commitButton.setEnabled(false);
			commitButton.setBackgroundResource(Utils.getDrawable(this,
					"shape_cornerbutton"));
		}
	}

}
