/*
 * Sign-out outcome; SuperPlatform acts only when success is true.
 */
package com.drareria.user;

public interface SignoutCallback {
	void signOutResult(boolean success);
}
