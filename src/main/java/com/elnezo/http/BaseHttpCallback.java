package com.elnezo.http;

import java.util.List;

import org.apache.http.cookie.Cookie;

public interface BaseHttpCallback
{
	/** On the main thread, with the HTTP status or one of the builder's own codes. */
	void callback(int statusCode, ResponseCluster result);

	/** On the worker thread, after an HTTP 200, with the cookies the server set. */
	void saveHttpCookie(List<Cookie> cookies);
}
