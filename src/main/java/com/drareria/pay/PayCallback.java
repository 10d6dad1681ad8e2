package com.drareria.pay;

/**
 * 支付回调：info 为 "1" 成功，"2" 失败或取消，"3" 未登录/参数为空，"4" 金额错误
 */
public interface PayCallback {
    void payResult(boolean success, String info);
}
