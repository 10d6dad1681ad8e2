/*
 * Interface for a request object: run it, step through pages, query state.
 */
package com.elnezo.http;

public interface HttpTransaction
{
	void execute();

	void executeNextPage();

	int getCurrentPage();

	void moveToNextPage();

	String getKeyWord();

	boolean isFastConnection();

	void moveToFirstPage();
}
