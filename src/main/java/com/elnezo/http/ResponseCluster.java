package com.elnezo.http;

/**
 * A parse target of HttpTransactionBuilder: made with newInstance(), so implementations need a
 * public no-arg constructor. fill() gets the response body ("" or null on failure).
 */
public interface ResponseCluster
{
	void fill(String json) throws Exception;

	boolean hasMore();

	void setUrl(String url);

	void setKeyWord(String keyWord);

	void setResponseCode(int code);
}
