/*
 * Carries one public int, tab; nothing here limits its range.
 */
package com.elnezo.account.model.event;

public class ChangeSignInTabEvent {
    public int tab;
}
