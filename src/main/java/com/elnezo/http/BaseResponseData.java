/*
 * Base for parsed responses that keeps the url, keyword and status code the transaction sets.
 * Subclasses supply fill and hasMore.
 */
package com.elnezo.http;

public abstract class BaseResponseData implements ResponseCluster
{
	protected String url;

	protected String keyWord;

	protected int responseCode;

	@Override
	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public void setKeyWord(String keyWord)
	{
		this.keyWord = keyWord;
	}

	@Override
	public void setResponseCode(int code)
	{
		this.responseCode = code;
	}
}
