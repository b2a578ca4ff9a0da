/*
 * Sends a byte array as the body of one blocking HTTP POST with an octet-stream content type and
 * ten-second connect and read timeouts.
 */
package com.dream.gameservices;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers; callers run them off the main thread.
 */
public class Network {

    /**
     * POSTs the bytes as the request body. Failures are logged, not thrown.
     */
    public static void post(String url, byte[] data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode streams the body without buffering it and commits to exactly
            // data.length bytes. A null array throws NullPointerException here, which the
            // IOException catch does not handle.
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            // getResponseCode waits for the server's reply, but its value is only logged, so a 4xx
            // or 5xx status ends the same way as a 200.
            Log.d("Unity", "Save posted to " + url + ", response " + connection.getResponseCode());
        } catch (IOException e) {
            Log.e("Unity", "Save post to " + url + " failed: " + e);
        } finally {
            // connection stays null when the URL cannot be parsed or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
