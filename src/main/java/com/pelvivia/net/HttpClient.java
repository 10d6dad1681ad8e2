/*
 * Builds a URL-encoded UTF-8 form body with sign first and each param after it, POSTs it over
 * HttpURLConnection and returns the whole response body as a UTF-8 string. A single shared
 * instance comes from getInstance, and each post opens its own connection, disconnects it in the
 * finally block and blocks the calling thread until done.
 */
package com.pelvivia.net;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Blocking HTTP for the statistics SDK (run it on a worker thread).
 */
public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /** POSTs the params and the request's sign as a UTF-8 form; returns the response body. */
    public String post(String url, List<NameValuePair> params, String sign, Context context) throws IOException {
        // For sign "ab" and params a=1 and b="x y" the body is sign=ab&a=1&b=x+y, since URLEncoder
        // turns a space into '+'.
        StringBuilder body = new StringBuilder("sign=").append(URLEncoder.encode(sign, "UTF-8"));
        for (NameValuePair p : params) {
            body.append('&').append(URLEncoder.encode(p.getName(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading each give up after 10 seconds with an IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status but 200 becomes an IOException carrying the code, so an error page is
            // never returned as a body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                result.write(buf, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
