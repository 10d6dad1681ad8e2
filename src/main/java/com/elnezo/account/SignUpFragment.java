/*
 * Drives a sign-up form inside a fragment. It finds views by resource name through Utils, checks
 * username and password lengths locally, and hands registration, username checks and captcha
 * loading to a SignUpController through callbacks. onActivityCreated creates the controller before
 * initView wires the listeners and before checkHasCode asks whether a captcha is needed, because
 * both use it. A sign-up tap copies the three inputs into fields that register() later reads,
 * going first through an agreement dialog if the checkbox is unticked. On success the encrypted
 * password is stored in shared preferences and a RegisterResultEvent is posted on EventBus; errors
 * go through showError into one shared message view.
 */
package com.elnezo.account;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.elnezo.account.floating.utils.DESUtils;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.event.RegisterResultEvent;
import com.elnezo.account.model.event.SignUpBackToSignInEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * 注册页面的Fragment
 */
public class SignUpFragment extends BaseFragment {
	public static final int FROM_CODE_MSG = 0;
	
	public static final int FROM_PASSWORD = 1;
	
	private LinearLayout layout_Username,layout_Password,layout_Verifycode;
	private EditText et_Username,et_Password,et_Verifycode;
	private ImageView ic_verifycode;
	private TextView tv_signup;
	private TextView tv_agreementContent,tv_privacyContent,tv_qqsignup;
	private TextView tv_passwordError,tv_passwordErrorBlank;
	private ImageButton ib_usernameCancel,ib_passwordCancel,ib_passwordvisible;
	
	private PreferebceManager manager;
	
	/**
	 * True while the password is masked; flipped by the show-password button.
	 */
	private boolean isHidden = true;
	private SignUpController controller=null;
	
	private CheckBox readCheck;
	
	//注册需要的帐号和密码
	private String userNameEdit,userPasswordEdit,captchaCodeEdit;
	/**
	 * Kept in a field so the dialog's own button listeners can dismiss it.
	 */
	private Dialog checkDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Resolves the layout id by name at run time and inflates it with no parent view.
		return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_signup_landscape"), null);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The controller must exist before initView and checkHasCode run, since the focus listener
		// and the captcha check both call it.
		controller = new SignUpController(getActivity());
		initView();
		// Runs after initView because its callback changes the visibility of layout_Verifycode,
		// which initView looks up.
		checkHasCode();
	}
	
	private void initView() {
		
		manager = new PreferebceManager(getActivity());
		
		layout_Username = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_username"));
		et_Username = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_username"));
		et_Username.clearFocus();
		
		layout_Password = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_password"));
		et_Password = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_password"));
		et_Password.clearFocus();
		
		layout_Verifycode = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_verifycode"));
		et_Verifycode = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_verifycode"));
		ic_verifycode = (ImageView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ic_verifycode"));
		// Hidden until checkHasCode reports that a captcha is needed or a registration fails with
		// code 406; validation only demands a code while this row is visible.
		layout_Verifycode.setVisibility(View.GONE);
		ic_verifycode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the captcha image asks the controller for a fresh one.
				getCapCode();
			}
		});
		
		// Shared by both text fields. It highlights the focused row through its selected state,
		// and when the password field gains or loses focus it asks the controller whether the
		// current username is acceptable.
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int id = v.getId();
				if(id == et_Username.getId()){
					if(hasFocus){
						layout_Username.setSelected(true);
					}else{
						layout_Username.setSelected(false);
						
					}
				}else if(id == et_Password.getId()){
					if(hasFocus){
						layout_Password.setSelected(true);
					}else{
						layout_Password.setSelected(false);
					}
					String username = et_Username.getText().toString();
					
					// Skips empty names and names already checked, so moving focus back and forth
					// sends one request per distinct username.
					if(TextUtils.isEmpty(username) || username.equals(lastCheckedUsername)){
						return;
					}
					// Clears any old message before the asynchronous check; only a failed check
					// puts up a new one.
					showError(null,null);
					controller.checkUsername(username, new BaseController.SigninCallBack() {
						
						@Override
						public void callback(boolean isSuccess, String errorMsg) {
							if(!isSuccess){
								showError(errorMsg,null);
							}
						}
					});
					// Recorded as soon as the request is sent, whatever its result, so a name that
					// failed is not checked again until it is edited.
					lastCheckedUsername  = username;
				}
			}
			
		};
		
		//添加输入监听器
		et_Username.addTextChangedListener(new TextWatcher() {
			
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
				// The clear button shows only while there is text; INVISIBLE keeps its space in
				// the row, so the layout does not shift.
				if(s != null && s.length() >0){
					ib_usernameCancel.setVisibility(View.VISIBLE);
				}else{
					ib_usernameCancel.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		
		et_Password.addTextChangedListener(new TextWatcher() {
			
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
				// Both the clear button and the show-password toggle follow whether the password
				// is empty.
				if(s != null && s.length() >0){
					ib_passwordCancel.setVisibility(View.VISIBLE);
					ib_passwordvisible.setVisibility(View.VISIBLE);
				}else{
					ib_passwordCancel.setVisibility(View.INVISIBLE);
					ib_passwordvisible.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		
		et_Username.setOnFocusChangeListener(onFocusChangeListener);
		et_Password.setOnFocusChangeListener(onFocusChangeListener);
		
		
		//点击注册按钮
		tv_signup = (TextView)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_signup"));
		tv_signup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The inputs are copied into fields because register() may run later from the
				// agreement dialog and reads them from there.
				userNameEdit = et_Username.getText().toString();
				userPasswordEdit = et_Password.getText().toString();
				captchaCodeEdit = et_Verifycode.getText().toString();
				
				// Checks stop at the first failure, in the order username, password, captcha.
				// Username must be 2 to 24 characters and password 6 to 20. For example, a
				// 1-character name gets the minimum message, a name of exactly 24 passes, and a
				// 21-character password gets the too-long message.
				if(TextUtils.isEmpty(userNameEdit)){
					showError("请输入用户名",null);
				}else if(userNameEdit.length()<2){
					showError("最少2个字符 ",null);
				} else if(userNameEdit.length()>24){
					showError("最多24个字符 ",null);
				} else if(TextUtils.isEmpty(userPasswordEdit)){
					showError(null, "请输入密码");
				}else if(userPasswordEdit.length()<6){
					showError(null, "您输入的密码位数过短");
				} else if(userPasswordEdit.length()>20){
					showError(null, "您输入的密码位数过长");
				} else if(layout_Verifycode.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaCodeEdit)){
					showError("请输入验证码", null);
				}else{
					showError(null,null);
					// Without the ticked agreement box, the warning dialog asks first, and its
					// agree button then registers.
					if(!readCheck.isChecked()){
						createWarningDialog();
					}else{
						register();
					}
				}
			}
		});
		
		tv_passwordError = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_passworderror"));
		tv_passwordErrorBlank  = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_passworderror_blank"));
		
		
		//cancel按钮和密码可见按钮
		ib_usernameCancel = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_usercancel"));
		ib_usernameCancel.setVisibility(View.INVISIBLE);
		
		ib_passwordCancel = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_passwordcancel"));
		ib_passwordCancel.setVisibility(View.INVISIBLE);
		
		ib_passwordvisible = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_passwordvisible"));
		ib_passwordvisible.setVisibility(View.INVISIBLE);
		
		ib_passwordvisible.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap swaps between the visible-password and masked-password input types and
				// shows the matching icon.
				if (isHidden) {
					ib_passwordvisible.setImageResource(Utils.getDrawable(getActivity(), "passwordshow_press"));
					et_Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					ib_passwordvisible.setImageResource(Utils.getDrawable(getActivity(), "passwordnotshow_normal"));
					et_Password.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				isHidden = !isHidden;
				// Puts the cursor back at the end of the text after the input type change, so
				// typing continues after the existing characters.
				CharSequence charSequence = et_Password.getText();
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}
			}
		});
		
		//协议，隐私和同意checkbox的初始化
		tv_agreementContent = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_agreement"));
		tv_privacyContent = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_privacy"));
		readCheck = (CheckBox)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "readcheck"));
		
		//返回登录
		tv_qqsignup = (TextView)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_qqsignup"));
		tv_qqsignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SignUpBackToSignInEvent signUpBackToSignInEvent = new SignUpBackToSignInEvent();
				// Going back to sign-in is left to whichever EventBus subscriber handles
				// SignUpBackToSignInEvent.
				EventBus.getDefault().post(signUpBackToSignInEvent);
			}
		});
		
		
		//监听跳转协议和隐私内容
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				if (id == ib_usernameCancel.getId()) { //用户名cancel按钮
					et_Username.setText("");

				} else if (id == ib_passwordCancel.getId()) {//密码cancel按钮
					et_Password.setText("");

				} else if (id == tv_agreementContent.getId()) {//跳转协议click
					Utils.openUrlWithBrowser(manager.getAgreementUrl(), getActivity().getApplicationContext());						

				} else if (id == tv_privacyContent.getId()) {//跳转隐私click
					Utils.openUrlWithBrowser(manager.getPrivacyUrl(), getActivity().getApplicationContext());
				}
			}
		};
		
		ib_usernameCancel.setOnClickListener(onClickListener);
		ib_passwordCancel.setOnClickListener(onClickListener);
		tv_agreementContent.setOnClickListener(onClickListener);
		tv_privacyContent.setOnClickListener(onClickListener);
		
	}
	/**
	 * Last username sent for checking; the password focus listener compares against it to avoid
	 * repeat requests.
	 */
	private String lastCheckedUsername;


	/**
	 * 创建提示Dialog
	*/
	private void createWarningDialog() {
		// A new dialog is built on each call and stored in checkDialog, so the button listeners
		// can dismiss it.
		checkDialog = new Dialog(getActivity(), Utils.getStyle(getActivity(), "dialog_belongto2345"));
		View checkDialogView = LayoutInflater.from(getActivity()).inflate(Utils.getLayout(getActivity(), "dialog_agree_warning"), null);
		
		//text事件的设置
		View tv_disagree = checkDialogView.findViewById(Utils.getId(getActivity(), "tv_disagree"));
		tv_disagree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkDialog.dismiss();
			}
		});
		
		TextView tv_warningInfo = (TextView) checkDialogView.findViewById(Utils.getId(getActivity(), "tv_agree_tips"));
		
		//获取SpannableStringBuilder
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
				
		String warning = "在您注册登录账号之前，请仔细阅读并同意《服务协议》、《隐私声明》，我们将严格按照您统一的各项条款使用您的信息，并提供更好的服务。";
		spannableStringBuilder.append(warning);
		
		//设置点击事件
		ClickableSpan clickableSpanAgreement = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				Utils.openUrlWithBrowser(manager.getAgreementUrl(), getActivity().getApplicationContext());
				
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				if (ds != null) {
					ds.setUnderlineText(false);
				}
			}
		};
		

		ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				Utils.openUrlWithBrowser(manager.getPrivacyUrl(), getActivity().getApplicationContext());				
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				if (ds != null) {
					ds.setUnderlineText(false);
				}
			}
		};
		
		
		// Offsets are character positions in warning, with the end excluded. 19 to 25 covers the
		// first bracketed title 《服务协议》 and 26 to 32 covers the second, 《隐私声明》, leaving out the 、
		// at 25. Any change to the sentence means recounting these numbers.
		spannableStringBuilder.setSpan(clickableSpanAgreement, 19, 25,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(clickableSpanPrivacy, 26, 32,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#3097fd")), 19, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#3097fd")), 26, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// The clickable spans only receive taps once the view has a LinkMovementMethod, which the
		// next line sets.
		tv_warningInfo.setText(spannableStringBuilder);
	    //设置可以点击
		tv_warningInfo.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		//取消
		View cancelView = checkDialogView.findViewById(Utils.getId(getActivity(), "ib_closebutton"));
		cancelView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkDialog.dismiss();
			}
		});
		//同意并注册的点击事件
		View tv_warningAgree = checkDialogView.findViewById(Utils.getId(getActivity(), "tv_agree"));
		tv_warningAgree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Agreeing ticks the checkbox, so a later sign-up tap skips this dialog, then
				// registers with the inputs saved by the sign-up click.
				checkDialog.dismiss();
				readCheck.setChecked(true);
				register();
			}
		});
		
		checkDialog.setContentView(checkDialogView);
		
		checkDialog.show();
	}

	/**
	 * 注册
	*/
	private void register() {
		// All three inputs stay null until the sign-up button has been tapped once, so a call
		// before that does nothing.
		if(controller != null && userNameEdit != null && userPasswordEdit != null &&captchaCodeEdit != null){
			// Taken now: the answer may come after the fragment is detached.
			final Context appContext = getActivity().getApplicationContext();
			controller.register(userNameEdit, userPasswordEdit,captchaCodeEdit, new SignUpController.RegisterCallBack() {

				@Override
				public void callback(boolean isSuccess, String errorMsg) {
					// On success the password, encrypted by DESUtils, is stored in the private
					// preferences file passwordFile under the username as key. The success event
					// is posted even if encrypting or saving throws.
					if (isSuccess) {
						//用来保存username和password
						//创建SharedPreferences存储方案
						SharedPreferences sp = appContext.getSharedPreferences("passwordFile", Context.MODE_PRIVATE);
						try {
							DESUtils desUtils = new DESUtils();
							SharedPreferences.Editor editor = sp.edit();
							String encryption = desUtils.encrypt(userPasswordEdit);
							editor.putString(userNameEdit, encryption);
							editor.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
		
						RegisterResultEvent registerResultEvent = new RegisterResultEvent();
						registerResultEvent.success = true;
						EventBus.getDefault().post(registerResultEvent);
					} else {
						showError(errorMsg, null);
					}
				}

				@Override
				public void callback(boolean isSuccess, String errorMsg, int code) {
					if (isSuccess) {
						//用来保存username和password
						//创建SharedPreferences存储方案
						SharedPreferences sp = appContext.getSharedPreferences("passwordFile", Context.MODE_PRIVATE);
						try {
							DESUtils desUtils = new DESUtils();
							SharedPreferences.Editor editor = sp.edit();
							String encryption = desUtils.encrypt(userPasswordEdit);
							editor.putString(userNameEdit, encryption);
							editor.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
		
						RegisterResultEvent registerResultEvent = new RegisterResultEvent();
						registerResultEvent.success = true;
						EventBus.getDefault().post(registerResultEvent);
					}else{
						showError(errorMsg, null);
						if(code == 406){
							layout_Verifycode.setVisibility(View.VISIBLE);
							getCapCode();
						}
					}						
				}
			});			
		}
	}

	//是否需要输入验证码
	private void checkHasCode(){
		// A successful result here means a captcha is needed, so the row is shown and an image is
		// loaded; otherwise the row stays hidden.
		controller.isNeedCaptchacode(new BaseController.SigninCallBack() {
			
			@Override
			public void callback(boolean isSuccess, String errorMsg) {
				if(isSuccess){
					layout_Verifycode.setVisibility(View.VISIBLE);
					getCapCode();
				}else{
					layout_Verifycode.setVisibility(View.GONE);
				}
			}
		});
	}
	
	//获取验证码
	private void getCapCode(){
		// The bitmap arrives through a callback; a null bitmap leaves the current image in place.
		controller.getVerifyCode(new SignUpController.GetCapCodeCallBack() {
			
			@Override
			public void callback(Bitmap bm) {
				if(ic_verifycode != null && bm != null){
					ic_verifycode.setImageBitmap(bm);
				}
			}
		});
	}
	
	/**
	 * One TextView serves both fields, and a non-empty username message wins over a password
	 * message and marks its row pressed; for example, showError(null, "请输入密码") highlights the
	 * password row. With both messages empty, the text is cleared and tv_passwordErrorBlank is
	 * shown instead.
	 */
	private void showError(String usernameError,String passwordError){
		if(!TextUtils.isEmpty(usernameError)){
			tv_passwordError.setText(usernameError);
			tv_passwordError.setVisibility(View.VISIBLE);
			tv_passwordErrorBlank.setVisibility(View.GONE);
			layout_Username.setPressed(true);
			layout_Password.setPressed(false);
		}else if(!TextUtils.isEmpty(passwordError)){
			tv_passwordError.setText(passwordError);
			tv_passwordError.setVisibility(View.VISIBLE);
			tv_passwordErrorBlank.setVisibility(View.GONE);
			layout_Password.setPressed(true);
			layout_Username.setPressed(false);
		}else{
			tv_passwordError.setText("");
			tv_passwordError.setVisibility(View.GONE);
			tv_passwordErrorBlank.setVisibility(View.VISIBLE);
			layout_Password.setPressed(false);
			layout_Username.setPressed(false);
		}
	}
	
	protected void showToast(String msg) {
		// Null or empty messages show nothing.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	}
}
