package com.drareria.pay;

import com.drareria.pay.listener.PayResult;

public class ZFResult {

    /**
     * 支付结果输出
     *
     * @param payResult
     *            支付类型
     * @param respCode
     *            原始字符串
     */
    public static String result(PayResult payResult, String respCode) {
        return payResult.getResult(respCode);
    }
}
