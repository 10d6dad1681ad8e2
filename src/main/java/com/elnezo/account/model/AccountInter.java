package com.elnezo.account.model;

/** The type of the account store (Account); callers use Account directly. */
public interface AccountInter {
}
