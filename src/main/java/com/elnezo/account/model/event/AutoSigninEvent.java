/*
 * Message object holding one public boolean, success, set by its sender.
 */
package com.elnezo.account.model.event;

public class AutoSigninEvent {
    public boolean success;
}
