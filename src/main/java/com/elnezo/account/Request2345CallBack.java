/*
 * Reports a request's outcome as a success flag plus message.
 */
package com.elnezo.account;

public interface Request2345CallBack {
    void callback(boolean success, String message);
}
