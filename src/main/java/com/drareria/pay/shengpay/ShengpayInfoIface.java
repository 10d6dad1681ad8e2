package com.drareria.pay.shengpay;

import com.drareria.pay.listener.PayInfo;

/**
 * 盛付通订单信息，getInfo 返回订单的 JSONObject
 */
public interface ShengpayInfoIface extends PayInfo {
}
