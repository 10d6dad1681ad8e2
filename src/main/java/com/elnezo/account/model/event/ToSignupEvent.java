/*
 * Carries one public int, from; nothing here limits its range.
 */
package com.elnezo.account.model.event;

public class ToSignupEvent {
    public int from;
}
