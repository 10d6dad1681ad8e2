/*
 * Blocking GET and POST helpers that share one execute path. Each call makes its own
 * DefaultHttpClient, returns the body decoded as UTF-8 only on status 200 and null otherwise, and
 * shuts the client's connections down in finally. Network and I/O errors are thrown to the caller.
 */
package com.drareria.pay.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.Map;

/**
 * 支付用的同步 http 请求，须在工作线程中调用；返回响应内容，失败时返回 null
 */
public class PayHttpRequestUtil {
	private static final PayHttpRequestUtil instance = new PayHttpRequestUtil();

	public static PayHttpRequestUtil getInstace() {
		return instance;
	}

	/** params 不用：唯一的调用方传 null，参数已在 url 中 */
	public String sentGetRequestReturnString(String url, Map<String, String> params) throws Exception {
		return execute(new HttpGet(url));
	}

	public String sentPostRequestReturnString(String url, String body) throws Exception {
		HttpPost post = new HttpPost(url);
		// The body string is encoded as UTF-8 before sending.
		post.setEntity(new StringEntity(body, "UTF-8"));
		return execute(post);
	}

	private String execute(HttpUriRequest request) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// Runs on the early null return and on exceptions too, releasing this call's client.
			client.getConnectionManager().shutdown();
		}
	}
}
