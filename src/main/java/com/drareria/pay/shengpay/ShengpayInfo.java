/*
 * Wraps one order JSONObject; getInfo returns that same reference, not a copy.
 */
package com.drareria.pay.shengpay;

import org.json.JSONObject;

public class ShengpayInfo implements ShengpayInfoIface {
	private JSONObject order;

	public ShengpayInfo(JSONObject order) {
		this.order = order;
	}

	@Override
	public Object getInfo() {
		return order;
	}
}
