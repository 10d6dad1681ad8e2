package com.elnezo.account.model;

/**
 * Result of the passport and apiGameSdk addresses, which answer code 200 on success.
 */
public abstract class BaseRequestResult extends AccountBaseCallResult {

    public boolean isOk() {
        return code == 200;
    }
}
