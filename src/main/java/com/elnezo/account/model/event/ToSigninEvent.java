/*
 * Empty marker class with no fields; receivers react to its type.
 */
package com.elnezo.account.model.event;

public class ToSigninEvent {
}
