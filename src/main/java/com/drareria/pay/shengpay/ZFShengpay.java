/*
 * Runs a Shengpay payment through SMCPaymentClient and reports through the ZFPay listener. The SDK
 * later calls onPaymentFinished, which turns the JSON content into either success or a payError
 * carrying the response's code and msg. Before paying, the PROD stage requires APK certificate
 * verification to pass, and a null order JSON is refused with sendError.
 */
package com.drareria.pay.shengpay;

import android.app.Activity;

import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.ZFPay;
import com.drareria.pay.utils.PayCode;
import com.shengpay.smc.sdk.SMCHelper;
import com.shengpay.smc.sdk.callback.AbstractPaymentCallback;
import com.shengpay.smc.sdk.callback.IDispatcherCallback;
import com.shengpay.smc.sdk.common.enums.Stage;
import com.shengpay.smc.sdk.pay.SMCPaymentClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ZFShengpay extends ZFPay implements IZFPay {
	private Activity mActivity;
	private ShengpayInfoIface mInfo;
	private IDispatcherCallback callback = new AbstractPaymentCallback() {

		@Override
		protected void onPaymentFinished(String content) {
			try {
				JSONObject resultInfo = new JSONObject(content);
				if (isSuccess()) {
					sendPaySuccess(content);
				} else {
					// get throws JSONException when "code" or "msg" is absent, which lands in the
					// 6001 branch.
					sendPayError(Integer.parseInt(resultInfo.get("code").toString()), resultInfo.get("msg").toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendPayError(6001,PayCode.ResultStatus.get(6001));
			} catch (Exception e) {
				e.printStackTrace();
				sendPayError(4000,PayCode.ResultStatus.get(4000));
			}
		}
	};

	public ZFShengpay(Activity activity, ShengpayInfoIface mInfo) {
		super();
		this.mActivity = activity;
		this.mInfo = mInfo;
	}

	@Override
	public String pay() {
		try {
			sendPayBefore();
			// Certificate verification is enforced only for the PROD stage; other stages skip it.
			if (ConfigUtil.getInstance(mActivity).getTargetStage() == Stage.PROD
					&& !SMCHelper.getInstance(mActivity).verifyAPKCert()) {
				sendError(70000, PayCode.ResultStatus.get(70000));
			} else {
				// Null order info is reported through sendError with 4001 instead of being passed
				// to the SDK.
				if ((JSONObject) mInfo.getInfo() == null) {
					sendError(4001, PayCode.ResultStatus.get(4001));
				} else {
					SMCPaymentClient.performPay(mActivity, callback, (JSONObject) mInfo.getInfo(),
							ConfigUtil.getInstance(mActivity).getTargetStage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while checking or launching is reported as 99999.
			sendError(99999, PayCode.ResultStatus.get(99999));
		}
		// Always null; the result arrives through the callback.
		return null;
	}

}
