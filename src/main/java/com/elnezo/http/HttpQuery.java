/*
 * Builds and runs one blocking, form-encoded HTTP request with the Apache client, and reports the
 * outcome as a ResponseResult instead of throwing. A caller gets an instance from prepare(), sets
 * url, an optional timeOut and data, then calls excute. The request runs on the calling thread.
 * data replaces any earlier parameters with a fixed platform pair plus the given payload. Method
 * defaults to POST, and nothing shown calls its private setter, so requests go out as POST.
 */
package com.elnezo.http;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpQuery
{

	public static enum Method
	{
		GET, POST
	}

	private Method method = Method.POST;

	private String url;

	private DefaultHttpClient mClient;

	private ArrayList<BasicNameValuePair> params;

	/**
	 * Default used when timeOut is never called.
	 */
	private int timeOutMills = 5000;

	private HttpQuery()
	{
	}

	public static HttpQuery prepare()
	{
		return new HttpQuery();
	}

	private HttpQuery method(Method method)
	{
		this.method = method;
		return this;
	}

	public HttpQuery url(String url)
	{
		this.url = url;
		return this;
	}

	/**
	 * Both the connection timeout and the read timeout are set from this value.
	 */
	public HttpQuery timeOut(int mills)
	{
		this.timeOutMills = mills;
		return this;
	}

	public HttpQuery data(String data)
	{
		if (params == null)
		{
			params = new ArrayList<BasicNameValuePair>();
		}
		// Clearing makes each data call replace rather than append: data("a") then data("b") sends
		// only platform and b.
		params.clear();
		params.add(new BasicNameValuePair("platform", PhoneData.PLATFORM));
		params.add(new BasicNameValuePair("data", data));
		return this;
	}

	public ResponseResult excute(Context mContext)
	{
		ResponseResult resp = new ResponseResult();
		// Checked before any client is built, so an offline device gets 600101 without a network
		// attempt.
		if (!NetUtils.isNetworkAvailable(mContext))
		{
			resp.responseCode = 600101;
			resp.msg = "network is unavailable";
			return resp;
		}
		try
		{
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, timeOutMills);
			HttpConnectionParams.setSoTimeout(params, timeOutMills);
			// A new client is built on each call with these timeouts, and the field keeps only the
			// latest one.
			mClient = new DefaultHttpClient(params);
			HttpUriRequest request = getRequest();
			HttpResponse resultResponse = mClient.execute(request);
			// 获取状态码
			int statusCode = resultResponse.getStatusLine().getStatusCode();
			// url is filled only once a status line has come back, so results from the exception
			// path leave it null.
			resp.url = url;
			if (statusCode == 200)
			{
				resp.responseCode = 200;
				HttpEntity entity = resultResponse.getEntity();
				// A 200 without an entity still yields code 200 but with null responseData, so
				// callers must check both.
				resp.responseData = entity == null ? null : EntityUtils.toString(entity);
			}
			else
			{
				// The status goes into msg as text, so a 404 gives responseCode 600100 and msg
				// "404".
				resp.responseCode = 600100;
				resp.msg = "" + statusCode;
			}

		}
		catch (Exception e)
		{
			// Any exception, including a timeout or a malformed url, maps to this one code, and
			// its detail is dropped.
			resp.responseCode = 600102;
			resp.msg = "net connection throws Exception!";
		}
		return resp;
	}

	static public class ResponseResult
	{
		public int responseCode;

		public String responseData;

		public String url;

		public String msg;
	}

	private HttpUriRequest getRequest() throws IOException
	{
		if (Method.GET == method)
		{
			return new HttpGet(url);
		}
		else if (Method.POST == method)
		{
			HttpPost post = new HttpPost(url);
			post.setEntity(getPostRequestEntity());
			return post;
		}
		return null;
	}

	private HttpEntity getPostRequestEntity() throws UnsupportedEncodingException
	{
		// With no params, which happens when data was never called, the POST goes out with no
		// body.
		if (params == null || params.size() == 0)
			return null;
		return new UrlEncodedFormEntity(params, "UTF-8");
	}

}
