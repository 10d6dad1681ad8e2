/*
 * Picks a payment handler from the runtime type of the order object (AlipayInfo, WXpayInfo or
 * ShengpayInfo), attaches the listener, and starts the payment.
 */
package com.drareria.pay;

import android.app.Activity;

import com.drareria.pay.alipay.AlipayInfo;
import com.drareria.pay.alipay.ZFAlipay;
import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.Pay;
import com.drareria.pay.shengpay.ShengpayInfo;
import com.drareria.pay.shengpay.ZFShengpay;
import com.drareria.pay.wxpay.WXpayInfo;
import com.drareria.pay.wxpay.ZFWXpay;

class Pay2345 {
    public static void pay(Object obj, Activity activity, Pay payListener) {
        if (obj != null) {
            IZFPay payHandler = null;
            if (obj instanceof AlipayInfo) {
                payHandler = new ZFAlipay(activity, (AlipayInfo) obj);
            } else if (obj instanceof WXpayInfo) {
                payHandler = new ZFWXpay(activity, (WXpayInfo) obj);
            } else if (obj instanceof ShengpayInfo) {
                payHandler = new ZFShengpay(activity, (ShengpayInfo) obj);
            }
            // A null obj or any other type leaves payHandler null, so nothing runs and the
            // listener is never called. The listener is set before pay() so that results can reach
            // it.
            if (payHandler != null) {
                payHandler.setPayListener(payListener);
                payHandler.pay();
            }
        }
    }
}
