package com.drareria.user;

/**
 * 切换账号回调：reloginStatus 1 换了新账号，2 没有账号，3 仍是原账号
 */
public interface ChangeCallback {
	void changeResult(int reloginStatus, User info);
}
