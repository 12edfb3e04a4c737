/*
 * Stand-in for the maker's SDK HTTP module (com.ea.eadp.http cannot be had here): real HTTP with
 * HttpURLConnection. postAsync sends on its own thread and completes with code 0 and the exception's
 * message when the post fails before any status; get blocks.
 */
package com.ea.eadp.http.models;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {
    private static final String TAG = "HttpRequest";

    private final String mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private String mBody;

    public HttpRequest(String url) {
        mUrl = url;
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void setJsonBody(String json) {
        mBody = json;
        setHeader("Content-Type", "application/json");
    }

    public void postAsync(final HttpRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = send("POST");
                } catch (IOException e) {
                    response = new HttpResponse(0, null, e.getMessage());
                }
                listener.onComplete(response);
            }
        }, "HttpRequest POST").start();
    }

    public HttpResponse get() throws IOException {
        return send("GET");
    }

    private HttpResponse send(String method) throws IOException {
        Log.d(TAG, method + " " + mUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if ("POST".equals(method) && mBody != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(mBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, read(in), connection.getResponseMessage());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
