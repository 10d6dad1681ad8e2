/*
 * Plain data holder for a signed-in user, which UserClient fills from the stored account.
 */
package com.drareria.user;

/**
 * 用户信息类
 *
 */
public class User {
	public String uId;
	public String uName;
	public boolean isAuthenticated;
	public String birthday;
}
