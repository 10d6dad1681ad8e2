// Stand-in for xUtils 2's HttpHandler (com.lidroid.xutils.http): the handle of a running request,
// which cancel() stops (no callback is made after it, and no byte is written after it returns).
package com.lidroid.xutils.http;

public class HttpHandler<T> {
    private boolean cancelled;

    public synchronized void cancel() {
        cancelled = true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }
}
