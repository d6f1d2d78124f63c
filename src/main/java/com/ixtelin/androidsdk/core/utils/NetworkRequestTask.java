/*
 * Runs one HTTP request off the main thread as an AsyncTask and reports the outcome through
 * onPostExecute. doInBackground ignores its params and uses the method, URL and body fixed at
 * construction. A status of 400 or more still counts as a response: its body is read and passed on
 * with the code. Only an I/O or runtime failure gives null.
 */
package com.ixtelin.androidsdk.core.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request with the method, URL and body given at construction. POST sends the body as
 * JSON and GET appends it to the URL as the query. The callback gets the Response, or null when
 * the request failed.
 */
public class NetworkRequestTask extends AsyncTask<String, Void, Response> {

    private static final String TAG = NetworkRequestTask.class.getSimpleName();
    private final IxtelinNetworkCallback callback;
    private final String method;
    private final String url;
    private final String body;

    public NetworkRequestTask(IxtelinNetworkCallback callback, String method, String url, String body) {
        this.callback = callback;
        this.method = method;
        this.url = url;
        this.body = body;
    }

    @Override
    protected Response doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            boolean post = "POST".equals(method);
            // Example: a GET with body a=1 targets url?a=1, and a null or empty body leaves the
            // URL unchanged. The body is appended exactly as given.
            String target = !post && body != null && !body.isEmpty() ? url + "?" + body : url;
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                // A null body posts an empty payload.
                out.write((body == null ? "" : body).getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // getInputStream throws for error codes, so those read the error stream instead. That
            // stream can be null when there is no body, which leaves the text empty.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    text.write(buffer, 0, read);
                }
                in.close();
            }
            return new Response(code, text.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            Logger.w(TAG, "Request failed: " + url, e);
            return null;
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // With no callback, the request still runs and its result is dropped.
        if (callback != null) {
            callback.onComplete(response);
        }
    }
}
