package com.elnezo.http;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * For requests whose response cookies are not wanted: only callback() is left to write.
 */
public abstract class HttpCallback implements BaseHttpCallback
{
	@Override
	public void saveHttpCookie(List<Cookie> cookies)
	{
		// these callers keep no response cookies
	}
}
