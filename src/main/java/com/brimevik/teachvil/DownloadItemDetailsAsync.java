/*
 * Fetches one JSON document with an HTTP GET on a background thread and passes the parsed object
 * to a listener on the UI thread.
 */
package com.brimevik.teachvil;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads a JSON document and hands it to the listener on the UI thread; after a failure the
 * listener gets an empty object.
 */
class DownloadItemDetailsAsync
        extends AsyncTask<String, Void, JSONObject> {

    private final String uri_details;
    /**
     * Held weakly so a pending download does not keep the listener alive; once it has been
     * collected, the result is dropped.
     */
    private final WeakReference<OnDataDownloadedListener> listener;

    DownloadItemDetailsAsync(String uri_details, OnDataDownloadedListener listener) {
        this.uri_details = uri_details;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri_details).openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept-Charset", "UTF-8");
            c.setConnectTimeout(15000);
            c.connect();

            try {
                // A cancelled task, a status other than 200 or any exception ends at the empty
                // object below, and the finally block disconnects every connection that reached
                // this point.
                if (!isCancelled() && c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return Utils.parseJSONFile(c.getInputStream());
                }
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            Log.e("LIST DOWNLOAD ERROR!", "" + e.getLocalizedMessage());
        }
        return new JSONObject();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // onPostExecute runs on the UI thread, so the listener can touch views directly.
        if (listener.get() != null) {
            listener.get().onDataDownloadedListener(result);
        }
    }
}
