/*
 * Runs HTTP requests and image downloads on AsyncTask background threads and reports back through
 * callbacks. Call creates a PostTask, which registers itself in postTasks and executes. It sends a
 * POST with form-encoded pairs, or a GET when there are none, and reads the whole body. On HTTP
 * 200 it keeps the body for onPostExecute to hand to onResult on the main thread; non-200 bodies
 * and exceptions go to onError instead. DownloadImageTask decodes the stream at a URL into a
 * Bitmap, using its own flag to choose between onResult and onError.
 */
package com.dream.gameservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class Post {

    /**
     * Overwritten by every Call, so it only refers to the most recently started task; earlier
     * tasks are reachable through postTasks.
     */
    public static AsyncTask asyncTask;

    public static List<PostTask> postTasks = new ArrayList<>();

    /**
     * With no pairs the varargs array is empty, which selects the GET branch. The returned task
     * can be cancelled by the caller, which leads to onCancelled.
     */
    public static AsyncTask Call (String urlAddress, Callback callback, Pair<String, String>... pairs) {
        asyncTask = new PostTask(urlAddress, callback, pairs).execute();
        return asyncTask;
    }

    public static class PostTask extends AsyncTask<Void, Void, Void> {
        private String mUrl, mResponse;
        private Pair<String, String>[] pairs;
        private Callback callback;
        /**
         * Held as a field so onCancelled can disconnect a request that is still in flight.
         */
        HttpURLConnection urlConnection = null;

        PostTask (String url, Callback callback, Pair<String, String>... _pairs) {
            this.mUrl = url;
            this.callback = callback;
            this.pairs = _pairs;

            // Every running task is kept here; tasks leave the list once done or cancelled.
            postTasks.add(this);
        }

        @Override
        protected Void doInBackground(Void... v1) {
            BufferedReader br = null;
            try {
                // POST with form-encoded body when pairs are given, otherwise a plain GET
                URL url = new URL(mUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Ten-second limits for connecting and for each read. A timeout throws, is caught
                // below and is reported through onError.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);

                InputStream input = null;
                if (pairs.length > 0) {
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));

                    // Uri.Builder percent-encodes keys and values. For example, pairs ("id","a b")
                    // and ("n","1") produce the body "id=a%20b&n=1".
                    Uri.Builder builder = new Uri.Builder();

                    for (Pair<String, String> pair : pairs) {
                        builder.appendQueryParameter(pair.first, pair.second);
                    }

                    String query = builder.build().getEncodedQuery();

                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Non-200 responses are read from the error stream so the server's error body
                    // can still be forwarded. When that stream is null, the task ends without
                    // calling either callback.
                    input = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ?
                            urlConnection.getInputStream() :
                            urlConnection.getErrorStream();

                    StringBuilder result = new StringBuilder();

                    if (input == null) {
                        return null;
                    }

                    br = new BufferedReader(new InputStreamReader(input));

                    String line;

                    while ((line = br.readLine()) != null) {
                        result.append(line);
                        // A newline follows every line, so a one-line body "ok" becomes "ok\n" and
                        // is never empty here.
                        result.append("\n");
                    }

                    // An empty body ends the task with no callback, whatever the status code.
                    if (result.length() == 0) {
                        return null;
                    } else {
                        mResponse = result.toString();

                        // Any status other than exactly 200, including 201 or 204, is sent to
                        // onError and clears mResponse.
                        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            callback.onError(mResponse);
                            mResponse = null;
                            return null;
                        }
                    }

                } else {

                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    input = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ?
                            urlConnection.getInputStream() :
                            urlConnection.getErrorStream();


                    // Mirrors the POST branch: the same stream choice, the same empty-body exit
                    // and the same non-200 handling.
                    StringBuffer buffer = new StringBuffer();
                    if (input == null) {
                        return null;
                    }

                    br = new BufferedReader(new InputStreamReader(input));
                    String line;
                    while ((line = br.readLine()) != null) {
                        buffer.append(line + "\n");
                    }

                    if (buffer.length() == 0) {
                        return null;
                    } else {
                        mResponse = buffer.toString();
                        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            callback.onError(mResponse);
                            mResponse = null;
                            return null;
                        }
                    }
                }

            } catch (Exception error) {
                // The exception message goes to onError, on the background thread.
                Log.e("#=>", "Post Error ", error);
                callback.onError(error.getMessage());
            } finally {
                // Runs on every path, including early returns, so the connection and reader are
                // released before onPostExecute.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                if (br != null) {
                    try {
                        br.close();
                    } catch (final IOException e) {
                        Log.e("#=>", "Error closing stream", e);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The task leaves the shared list before the callback runs.
            postTasks.remove(this);

            // mResponse is cleared after a non-200 onError, so only a 200 body is passed here.
            if (mResponse != null && !mResponse.isEmpty()) {
                callback.onResult(mResponse);
            }
        }

        /**
         * Runs on the main thread in place of onPostExecute when the task was cancelled. It
         * reports a fixed message and disconnects the connection if one was opened.
         */
        protected void onCancelled() {
            postTasks.remove(this);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            callback.onError("cancel by user");
        }
    }

    public interface Callback {
        void onResult(String result);
        void onError(String error);
    }

    /**
     * Image downloads are not added to postTasks or asyncTask, so they cannot be reached through
     * those fields.
     */
    public static void CallDownloadImageTask(String url, DownloadImageCallback callback) {
        new DownloadImageTask(callback).execute(url);
    }

    interface DownloadImageCallback {
        void onResult(Bitmap bitmap);
        void onError();
    }

    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        DownloadImageCallback callback;
        /**
         * Set on the background thread when fetching or decoding throws, then read in
         * onPostExecute.
         */
        boolean failed;

        public DownloadImageTask (DownloadImageCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; any further arguments are ignored.
            String urlDisplay = urls[0];
            Bitmap mIcon = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                failed = true;
                callback.onError();
                e.printStackTrace();
            }
            return mIcon;
        }

        /**
         * Skipped when an exception occurred, as onError has already run on the background thread;
         * otherwise result is null when decoding failed.
         */
        protected void onPostExecute(Bitmap result) {
            if (!failed)
                callback.onResult (result);
        }
    }
}
