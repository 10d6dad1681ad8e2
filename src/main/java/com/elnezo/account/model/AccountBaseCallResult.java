package com.elnezo.account.model;

import com.elnezo.http.BaseResponseData;

/**
 * Result with the server's code and msg. Single-page: hasMore() is false.
 */
public abstract class AccountBaseCallResult extends BaseResponseData {
    public int code;
    public String msg;

    @Override
    public boolean hasMore() {
        return false;
    }
}
