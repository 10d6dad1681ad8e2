/*
 * Carries one public int, orientation; nothing here checks its value.
 */
package com.elnezo.account.model.event;

public class ConfigurationEvent {
    public int orientation;
}
