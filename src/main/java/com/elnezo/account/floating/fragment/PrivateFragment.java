/*
 * Builds the account panel of the floating window: username, coin balance, masked phone number,
 * real-name status and contact numbers. The password and phone rows are hidden for some register
 * types and for the VIP channel. Clicking a row asks FloatingActivity to swap fragments by tag,
 * opens AuthenticationActivity, or signs out. Between onActivityCreated and onDestroy it listens
 * on EventBus to refresh the phone number and balance, and onResume refreshes the real-name text.
 * It relies on Account.getExistedInstance() already existing and on the host being a
 * FloatingActivity.
 */
package com.elnezo.account.floating.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.BindPhoneSuccessEvent;
import com.elnezo.account.model.event.ChargeSuccessEvent;
import com.elnezo.util.ChannelUtil;
import com.elnezo.util.Utils;
import com.drareria.user.UserClient;

import de.greenrobot.event.EventBus;

public class PrivateFragment extends BackHandledFragment {

	private RelativeLayout rl_phone_number;
	private RelativeLayout rl_showpassword;
	private RelativeLayout rl_customer;
	private RelativeLayout rl_pay;
	private TextView tv_switch;
	private TextView hasPhone;
	private TextView tv_2345title;
	private TextView tvCoinCount;

	private TextView tvContactNumber;
	private TextView tvContactQQ;

	private RelativeLayout rl_real_name;
	private TextView tvSetRealName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated against the container without attaching, so the fragment manager adds the view
		// itself.
		View view = inflater.inflate(
				Utils.getLayout(getActivity(), "fragment_private"), container,
				false);
		// ---------------初始化组件
		rl_phone_number = (RelativeLayout) view
				.findViewById(Utils.getId(getActivity(), "rl_phone_number"));
		rl_showpassword = (RelativeLayout) view
				.findViewById(Utils.getId(getActivity(), "rl_showpassword"));
		rl_customer = (RelativeLayout) view
				.findViewById(Utils.getId(getActivity(), "rl_customer"));
		rl_pay = (RelativeLayout) view.findViewById(Utils.getId(getActivity(),
				"rl_pay"));
		hasPhone = (TextView) view.findViewById(Utils.getId(getActivity(),
				"tv_hasPhone"));

			rl_real_name = (RelativeLayout) view.findViewById(Utils.getId(getActivity(),
					"rl_real_name"));

			tv_2345title = (TextView) view.findViewById(Utils.getId(
					getActivity(), "tv_2345title"));
			tv_switch = (TextView) view.findViewById(Utils.getId(getActivity(),
					"tv_switch"));
			tvCoinCount = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_zhangyubi"));
			tvSetRealName = (TextView) view.findViewById(Utils.getId(getActivity() , "tv_set_real_name"));
			// The title shows the stored username.
			tv_2345title.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME,
					getActivity()));
			setCoinNumView();
			String userType = Account.getExistedInstance().getUserInfo(Account.INFOKEY_REGTYPE, getActivity());
			// Register types "1" and "2" hide the password row. Every other value, including null,
			// keeps it visible.
			if("1".equals(userType) || "2".equals(userType)) {
				rl_showpassword.setVisibility(View.GONE);
			}

			rl_real_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
					// The extra is added only when the account is already verified. Otherwise the
					// screen opens without it.
					if(Account.getExistedInstance().isRealName(getActivity())) {
						intent.putExtra("key_show_authen_info", true);
					}

					startActivity(intent);
				}
			});
			// With a phone bound, the masked number is shown. Otherwise the row shows the bind
			// prompt text.
			if (Account.getExistedInstance().hasPhone(getActivity())) {
				Log.i("hasphone", Account.getExistedInstance().getUserInfo(Account.INFOKEY_HASPHONE, getActivity()));
				Log.i("hasphone", Account.getExistedInstance().getUserInfo(Account.INFOKEY_PHONENUMBER, getActivity()));
				hasPhone.setText(getHandledNumber(Account.getExistedInstance().
						getUserInfo(Account.INFOKEY_PHONENUMBER,
								getActivity())));
			} else {
				hasPhone.setText("立即绑定");
			}

		// The VIP channel hides both rows, whatever the register-type check decided above.
		if (ChannelUtil.isVipChannel(getActivity().getApplicationContext())) {
			rl_showpassword.setVisibility(View.GONE);
			rl_phone_number.setVisibility(View.GONE);
		}
		// ---------------设置监听
		rl_phone_number.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FloatingActivity) getActivity())
						.changeFragmentByTag(FloatingActivity.bindTelFragmentTag);
			}
		});
		rl_showpassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FloatingActivity) getActivity())
						.changeFragmentByTag(FloatingActivity.changePasswordFragmentTag);
			}
		});
		rl_customer.setOnClickListener(new View.OnClickListener() {// 客服

					@Override
					public void onClick(View v) {
						((FloatingActivity) getActivity())
								.changeFragmentByTag(FloatingActivity.customerServiceFragmentTag);
					}
				});
		tv_switch.setOnClickListener(new View.OnClickListener() {// 切换账号

					@Override
					public void onClick(View v) {
						// Finishes the host first, then signs out using the game id stored in
						// preferences.
						getActivity().finish();
						UserClient userClient = new UserClient();
						userClient.signOutAccount(getActivity(), new PreferebceManager(getActivity()).getGameId());
					}
				});
		rl_pay.setOnClickListener(new View.OnClickListener() {// 充值
					@Override
					public void onClick(View v) {
						((FloatingActivity) getActivity())
								.changeFragmentByTag(FloatingActivity.payFragmentTag);
					}
				});

		tvContactNumber = (TextView) view.findViewById(Utils.getId(getActivity() , "tv_kefu_number"));
		tvContactQQ = (TextView) view.findViewById(Utils.getId(getActivity() , "tv_qq_number"));

		PreferebceManager preferebceManager = new PreferebceManager(getActivity());
		String contactTel = preferebceManager.getContactTel();
		String contactQQ = preferebceManager.getContactQQ();
		// Each contact field keeps its text from the layout when its preference is empty.
		if(!TextUtils.isEmpty(contactTel)) {
			tvContactNumber.setText(contactTel);
		}
		if(!TextUtils.isEmpty(contactQQ)) {
			tvContactQQ.setText(contactQQ);

		}
		return view;
	}

	/**
	 * Updates only when an account now has a phone. Otherwise the bind prompt stays.
	 */
	public void onEventMainThread(BindPhoneSuccessEvent event) {
		if (Account.getExistedInstance().hasPhone(
				getActivity().getApplicationContext())) {
			hasPhone.setText(getHandledNumber(Account.getExistedInstance().
					getUserInfo(Account.INFOKEY_PHONENUMBER,
							getActivity())));
		}
	}

	public void onEventMainThread(ChargeSuccessEvent event) {
		setCoinNumView();
	}

	/**
	 * 显示帐户余额，超过十万时以万为单位。
	 */
	private void setCoinNumView() {
		String leftAmount = Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM, getActivity());
		// An empty or null balance is shown as "0". A non-numeric value makes parseInt throw
		// NumberFormatException.
		if (TextUtils.isEmpty(leftAmount)) {
			leftAmount = "0";
		}
		int num = Integer.parseInt(leftAmount);
		// The check is strict, so 100000 stays "100000". For example, 150000 becomes 15.0 and
		// 123456 becomes 12.3456, followed by the unit, because the double is printed as-is.
		if (num > 100_000) {
			double tenThousands = (double) num / (double) 10000;
			leftAmount = tenThousands + "万";
		}
		// The null check lets a ChargeSuccessEvent arrive safely before the view exists.
		if (tvCoinCount != null) {
			tvCoinCount.setText(leftAmount);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered here and unregistered in onDestroy, so events can arrive between
		// onDestroyView and onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only 11-character values are masked, for example 13812345678 becomes 138****5678. Empty
	 * values and other lengths are returned unchanged.
	 */
	public String getHandledNumber(String number) {
		if(TextUtils.isEmpty(number)) {
			return  number;
		} else if(number.length() != 11) {
			return  number;
		} else {
			return number.substring(0,3) + "****" + number.substring(number.length() -4);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from AuthenticationActivity started by the
		// real-name row.
		updateAuthStatus();
	}

	/**
	 * 更新实名认证状态
	 */
	private void updateAuthStatus() {
		if(tvSetRealName != null) {
			if(Account.getExistedInstance().isRealName(getActivity())) {
				tvSetRealName.setText("已认证");
			} else{
				tvSetRealName.setText("去认证");
			}
		}
	}
}
