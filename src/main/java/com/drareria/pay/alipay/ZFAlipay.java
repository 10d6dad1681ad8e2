/*
 * Starts an Alipay payment for the order held in mInfo and reports the outcome through the
 * listener inherited from ZFPay. payBefore fires first; then, from a background thread, comes
 * either success for status 9000 or a payment error with a PayCode message.
 */
package com.drareria.pay.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.drareria.pay.ZFResult;
import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.PayInfo;
import com.drareria.pay.listener.ZFPay;
import com.drareria.pay.utils.PayCode;

public class ZFAlipay extends ZFPay implements IZFPay {
	private Activity mActivity;
	/**
	 * 商户的订单
	 */
	private PayInfo mInfo;

	public ZFAlipay(Activity activity, PayInfo mInfo) {
		super();
		this.mActivity = activity;
		this.mInfo = mInfo;

	}

	@Override
	public String pay() {
		try{
		sendPayBefore();
		// PayTask.pay blocks until the payment finishes, so it runs on a new thread, and every
		// later listener call arrives on that thread.
		new Thread() {
			public void run() {
				PayTask alipay = new PayTask(mActivity);
				String result = alipay.pay((String) mInfo.getInfo());
				try {
					int resultCode=Integer.parseInt(ZFResult.result(new AlipayResult(), result));
					if(resultCode == 9000){
						sendPaySuccess(result);
					}else{
						// Codes missing from PayCode.ResultStatus are reported as 99999.
						resultCode=PayCode.ResultStatus.containsKey(resultCode)?resultCode:99999;
						sendPayError(resultCode,PayCode.ResultStatus.get(resultCode));
					}
				} catch (NumberFormatException e) {
					// A non-numeric status is reported through error rather than payError.
					sendError(99999,PayCode.ResultStatus.get(99999));
				}
			}
		}.start();
		}catch(Exception e){
			sendError(99999,PayCode.ResultStatus.get(99999));
		}
		// The outcome is delivered only through the listener; the return value is always null.
		return null;
	}
}
