/*
 * Runs tasks on one shared cached pool that reuses idle threads and makes new ones as needed.
 * Every thread is a daemon named http-worker.
 */
package com.elnezo.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils
{
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "http-worker");
			t.setDaemon(true);
			return t;
		}
	});

	public static void execute(Runnable runnable)
	{
		POOL.execute(runnable);
	}
}
