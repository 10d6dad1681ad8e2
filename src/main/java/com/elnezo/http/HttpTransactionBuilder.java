/*
 * Assembles an asynchronous HTTP transaction from chained setters, runs it on a worker through
 * ThreadUtils and delivers a parsed result to a callback on the main thread. The builder mutates
 * one HttpTransactionIml that build() returns, so setter calls after build() still change that
 * transaction until reset() swaps in a fresh one. run() sends the request with up to three tries
 * when the server gives no response. It hands returned cookies to the callback and fills the
 * ResponseCluster from setParseTo with the body. It then stamps the final code and posts it to
 * mHandler. Paging state lives in intentPageBuffer, which run() copies into currentPage when it
 * starts.
 */
package com.elnezo.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpTransactionBuilder
{

	private Context mContext;

	private HttpTransactionIml transaction;

	public HttpTransactionBuilder(Context context)
	{
		mContext = context;
		transaction = new HttpTransactionIml();
		transaction.mContext = context;
	}

	public HttpTransactionBuilder setMethod(Method method)
	{
		transaction.method = method;
		return this;
	}

	/**
	 * The list is only read when run starts, where its cookies are copied into a fresh cookie
	 * store.
	 */
	public HttpTransactionBuilder setCookie(List<Cookie> cookies)
	{
		transaction.cookies = cookies;
		return this;
	}

	public HttpTransactionBuilder setURL(String url)
	{
		transaction.url = url;
		return this;
	}

	public HttpTransactionBuilder setKeyWord(String keyWord)
	{
		transaction.keyWord = keyWord;
		return this;
	}

	// 不设置默认为5秒
	public HttpTransactionBuilder setTimeOut(int timeOut)
	{
		transaction.timeOut = timeOut;
		return this;
	}

	public HttpTransactionBuilder putParam(String key, String value)
	{
		// Pairs are appended without de-duplication: putting the same key twice sends both pairs,
		// in call order.
		transaction.params.add(new BasicNameValuePair(key, value));
		return this;
	}

	public HttpTransactionBuilder setCallback(BaseHttpCallback callback)
	{
		transaction.callback = callback;
		return this;
	}

	public HttpTransactionBuilder setParseTo(Class<? extends ResponseCluster> clazz)
	{
		try
		{
			// A new instance is made through the no-arg constructor. If that fails, the trace is
			// printed and parseObject keeps its previous value (null by default), and run then
			// skips parsing and the callback.
			transaction.parseObject = clazz.newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return this;
	}

	public HttpTransactionBuilder setHeader(String header)
	{
		transaction.header = header;
		return this;
	}

	public HttpTransactionBuilder reset()
	{
		// Earlier built transactions keep their settings. Only the context carries over, while
		// method, url, params and callback return to their defaults.
		transaction = new HttpTransactionIml();
		transaction.mContext = mContext;
		return this;
	}

	public HttpTransactionBuilder setInitialPage(String key, int page)
	{
		// Only the buffer is set here; run copies it to currentPage. pageKey is tested only for
		// null, and a non-null key lets executeNextPage proceed.
		transaction.intentPageBuffer = page;
		transaction.pageKey = key;
		return this;
	}

	public HttpTransaction build()
	{
		return transaction;
	}

	class HttpTransactionIml implements HttpTransaction, Runnable
	{

		private Context mContext;

		private Method method = Method.POST;

		private String url = "";

		private List<Cookie> cookies;

		private String header;

		private String userAgent = "";

		private BaseHttpCallback callback;

		private int timeOut = 5 * 1000;

		private String pageKey;

		private int currentPage = 0;

		private int intentPageBuffer = 0;

		private ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		/**
		 * Bound to the main looper, so callback.callback runs on the UI thread whichever thread
		 * ran the request. It reads parseObject when the message is handled.
		 */
		private Handler mHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
				if (callback != null)
				{
					callback.callback(msg.what, parseObject);
				}
			};
		};

		private String keyWord;

		private ResponseCluster parseObject;

		public HttpTransactionIml()
		{
		}

		@Override
		public void execute()
		{
			// Each call queues another run of this same object, sharing its params, cookies and
			// parseObject.
			ThreadUtils.execute(this);
		}

		@Override
		public void executeNextPage()
		{
			// Advances only when the last parsed response reports more pages and a page key was
			// set; otherwise the call does nothing.
			if (parseObject.hasMore() && isMultiPages())
			{
				moveToNextPage();
				ThreadUtils.execute(this);
			}
		}

		@Override
		public void run()
		{
			// getCurrentPage thus reports the page this run fetches: after moveToNextPage from a
			// buffer of 1, currentPage becomes 2 here.
			currentPage = intentPageBuffer;
			// 600100 survives only when the network is unavailable. -100 marks a request that
			// started, and it stays if a non-IO exception is thrown.
			int code = 600100;
			String responseData = "";

			if (NetUtils.isNetworkAvailable(mContext))
			{
				code = -100;
				HttpEntity entity = null;
				try
				{
					BasicHttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, timeOut);
					HttpConnectionParams.setSoTimeout(params, timeOut);
					DefaultHttpClient mClient = new DefaultHttpClient(params);
					// Supplied cookies go into a store made for this run, so the client both sends
					// them and collects any the server sets.
					if (this.cookies != null)
					{
						CookieStore cookieStore = new BasicCookieStore();
						// 将之前的cookie设置到cookiestore
						for (Cookie cookie : this.cookies)
						{
							cookieStore.addCookie(cookie);
						}
						// 将cookiestore设置到请求中
						mClient.setCookieStore(cookieStore);
					}

					HttpUriRequest request = getRequest();
					if (header != null)
					{
						// The header string is sent as a raw cookie header, alongside any cookies
						// from the store.
						request.addHeader("cookie", header);
					}

					// 服务器无响应时最多尝试3次
					HttpResponse response = null;
					// Only NoHttpResponseException on the first two tries is retried. The third
					// failure, or any other exception, is rethrown to the outer catch, so at most
					// three sends happen.
					for (int i = 0; i < 3; i++)
					{
						try
						{
							response = mClient.execute(request);
							break;
						}
						catch (Exception e)
						{
							if (e instanceof NoHttpResponseException && i != 2)
							{
								e.printStackTrace();
								continue;
							}
							else
							{
								throw e;
							}
						}
					}
					// Non-200 codes are kept as they are, and responseData stays "", which is
					// still passed to fill below.
					code = response.getStatusLine().getStatusCode();
					if (code == HttpStatus.SC_OK)
					{
						entity = response.getEntity();
						responseData = entity == null ? null : EntityUtils.toString(entity);
						if (null == responseData)
						{
							// A 200 without an entity is reported as 600103 rather than 200.
							code = 600103;
						}
						// The cookies reach the callback only on a 200, and they include those
						// copied in from the cookies list.
						List<Cookie> list = mClient.getCookieStore().getCookies();
						if (callback != null)
							callback.saveHttpCookie(list);
					}
				}
				catch (IOException e)
				{
					// This covers IO failures such as timeouts, and also the
					// NoHttpResponseException rethrown after the third try. Other exceptions leave
					// code at -100.
					code = 600104;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Without both a callback and a parse object, no result and no message are produced.
			if (callback != null && parseObject != null)
			{
				parseObject.setUrl(url);
				if (keyWord != null)
					parseObject.setKeyWord(keyWord);
				try
				{
					// fill gets "" for offline or failed requests and null for an empty 200. Any
					// exception it throws turns even a successful request into 600103.
					parseObject.fill(responseData);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					code = 600103;
				}
				parseObject.setResponseCode(code);
				android.os.Message msg = mHandler.obtainMessage();
				// what carries the same code that was just stored with setResponseCode.
				msg.what = code;
				mHandler.sendMessage(msg);

			}
		}

		private boolean isMultiPages()
		{
			return pageKey != null;
		}

		private void verifyParams()
		{
		}

		private void verifyUrl()
		{
		}

		private HttpUriRequest getRequest() throws IOException
		{
			if (Method.GET == method)
			{
				// The local url, which carries the query string, shadows the field.
				String url = getGetRequestUrl(this.url, params);
				return new HttpGet(url);
			}
			else if (Method.POST == method)
			{
				HttpEntity entity = getPostRequestEntity(params);
				HttpPost post = new HttpPost(this.url);
				post.setEntity(entity);
				return post;
			}
			return null;
		}

		/**
		 * Values are URL-encoded (UTF-8), and pairs with a null value are skipped.
		 */
		private String getGetRequestUrl(String url, ArrayList<BasicNameValuePair> params) throws UnsupportedEncodingException
		{
			// Names are not encoded. Example: url "h/p" with a=1 and b=null builds "h/p?a=1&", and
			// the trim below gives "h/p?a=1". If every value is null, the result ends in "?".
			String query = url;
			if (params != null && params.size() > 0)
			{
				StringBuilder builder = new StringBuilder();
				builder.append(url).append("?");
				for (int i = 0; i < params.size(); i++)
				{
					BasicNameValuePair item = params.get(i);
					if (item.getValue() != null)
					{
						builder.append(item.getName()).append("=").append(URLEncoder.encode(item.getValue(), "UTF-8"));
						if (i != params.size() - 1)
						{
							builder.append("&");
						}
					}
				}
				// A null value at the end leaves the separator of the pair before it
				if (builder.charAt(builder.length() - 1) == '&')
				{
					builder.setLength(builder.length() - 1);
				}
				query = builder.toString();
			}
			return query;
		}

		private HttpEntity getPostRequestEntity(ArrayList<BasicNameValuePair> params) throws UnsupportedEncodingException
		{
			// An empty parameter list gives a POST without a body.
			if (params == null || params.size() == 0)
			{
				return null;
			}
			return new UrlEncodedFormEntity(params, "UTF-8");
		}

		@Override
		public int getCurrentPage()
		{
			return currentPage;
		}

		@Override
		public void moveToNextPage()
		{
			// Takes effect only when the next run starts, since run reads the buffer at its start.
			intentPageBuffer++;
		}

		@Override
		public String getKeyWord()
		{
			return keyWord;
		}

		@Override
		public boolean isFastConnection()
		{
			// Returns true regardless of the actual connection.
			return true;
		}

		@Override
		public void moveToFirstPage()
		{
			// Sets the buffer to 1, while a fresh transaction starts at 0.
			intentPageBuffer = 1;
		}
	}

	public static enum Method
	{
		GET, POST
	}
}
