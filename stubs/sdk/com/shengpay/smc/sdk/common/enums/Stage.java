// Stand-in for the Shengpay SMC SDK's environment enum (com.shengpay.smc.sdk.common.enums.Stage).
package com.shengpay.smc.sdk.common.enums;

public enum Stage {
    PROD
}
