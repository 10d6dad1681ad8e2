/*
 * Base for payment channels that forwards each outcome to one optional Pay listener. Every send
 * method does nothing until setPayListener is called, so register the listener before pay().
 */
package com.drareria.pay.listener;

public abstract class ZFPay {
	private Pay mPay;

	protected void sendError(int code, String msg) {
		if (mPay != null) {
			mPay.error(code, msg);
		}
	}

	protected void sendPaySuccess(String msg) {
		if (mPay != null) {
			mPay.paySuccess(msg);
		}
	}

	protected void sendPayError(int code, String msg) {
		if (mPay != null) {
			mPay.payError(code, msg);
		}
	}

	protected void sendPayBefore() {
		if (mPay != null) {
			mPay.payBefore();
		}
	}

	public void setPayListener(Pay pay) {
		this.mPay = pay;
	}
}
