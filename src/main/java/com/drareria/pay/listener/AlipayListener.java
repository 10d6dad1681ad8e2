/*
 * Turns payment events into Handler messages so the handler's thread can react. The what field is
 * 0 for error, 1 for success and 2 for payment error; the code goes in arg1 only for payment
 * errors, and the text goes in obj.
 */
package com.drareria.pay.listener;

import android.os.Handler;
import android.os.Message;

public class AlipayListener implements Pay {
	private Handler mHandler;

	public AlipayListener(Handler mHandler) {
		this.mHandler=mHandler;
	}

	/**
	 * Payment start is not forwarded.
	 */
	@Override
	public void payBefore() {
		
	}

	@Override
	public void error(int code,String msg) {
		// With a null handler, events are dropped.
		if(mHandler!=null){
			Message message=mHandler.obtainMessage();
			message.what=0;
			message.obj=msg;
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void paySuccess(String msg) {
		if(mHandler!=null){
			Message message=mHandler.obtainMessage();
			message.what=1;
			message.obj=msg;
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void payError(int code,String msg) {
		if(mHandler!=null){
			Message message=mHandler.obtainMessage();
			message.what=2;
			message.arg1=code;
			message.obj=msg;
			mHandler.sendMessage(message);
		}
	}

}
