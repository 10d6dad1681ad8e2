/*
 * Empty marker class; its type alone is the whole message.
 */
package com.elnezo.account.model.event;

public class SignUpBackToSignInEvent {
}
