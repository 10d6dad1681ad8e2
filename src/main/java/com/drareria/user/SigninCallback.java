/*
 * Sign-in outcome; SuperPlatform reads user only when success is true.
 */
package com.drareria.user;

public interface SigninCallback {
	void signInResult(boolean success, User user);
}
