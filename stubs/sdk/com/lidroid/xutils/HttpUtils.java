// Stand-in for xUtils 2's HttpUtils download (com.lidroid.xutils): downloads
// a URL into a file with HttpURLConnection on a worker thread, with progress, resume (a Range
// request when autoResume is set and part of the file is there) and cancel, and calls back on the
// main thread. autoRename (naming the file after the server's name) is not offered: the caller
// passes false.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
            boolean autoRename, final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        post(handler, new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (load(url, new File(target), autoResume, handler, callBack)) {
                        post(handler, new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess(new ResponseInfo<File>());
                            }
                        });
                    }
                } catch (final Exception e) {
                    post(handler, new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e), String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
        return handler;
    }

    /** false when cancelled. */
    private boolean load(String url, File file, boolean autoResume, HttpHandler<File> handler,
            final RequestCallBack<File> callBack) throws Exception {
        long current = autoResume && file.isFile() ? file.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = conn.getResponseCode();
            if (code == 416 && current > 0) {
                return !handler.isCancelled(); // nothing left to fetch: the file is whole
            }
            if (code == HttpURLConnection.HTTP_OK) {
                current = 0; // the server sends the whole file again
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            long total = conn.getContentLength() < 0 ? -1 : current + conn.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, current > 0);
            try {
                byte[] buf = new byte[8192];
                long reported = current, step = Math.max(total / 100, 65536); // about every percent, 64 KB at least
                for (int n; (n = in.read(buf)) != -1; ) {
                    synchronized (handler) {
                        if (handler.isCancelled()) {
                            return false;
                        }
                        out.write(buf, 0, n);
                    }
                    current += n;
                    if (current - reported >= step || current == total) {
                        reported = current;
                        final long done = current;
                        post(handler, new Runnable() {
                            @Override
                            public void run() {
                                callBack.onLoading(total, done, false);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return !handler.isCancelled();
        } finally {
            conn.disconnect();
        }
    }

    /** Runs on the main thread unless the request was cancelled by then. */
    private void post(final HttpHandler<File> handler, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!handler.isCancelled()) {
                    callback.run();
                }
            }
        });
    }
}
