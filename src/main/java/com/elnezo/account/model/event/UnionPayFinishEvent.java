/*
 * Carries one public int, result; nothing here checks its value.
 */
package com.elnezo.account.model.event;

public class UnionPayFinishEvent {
    public int result;
}
