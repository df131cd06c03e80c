/*
 * Polls a URL in the background until it answers HTTP 200 or about 15 seconds pass. It then hands
 * the boolean to the FujifilmHttpCheckListener on the main thread, unless the task was cancelled
 * or no listener was given.
 */
package com.elsadex.libs.spa.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.listeners.FujifilmHttpCheckListener;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class FujifilmHttpCheckTask extends AsyncTask<String, String, Boolean> {

    private String url;
    private FujifilmHttpCheckListener listener;

    @Override
    protected Boolean doInBackground(String... params) {
        url = params[0];
        boolean result = false;

        String currentUrl = url;

        Calendar endTime = Calendar.getInstance();
        // The deadline is checked only after each attempt, so at least one attempt always runs and
        // the last one can end up to about two seconds past the deadline.
        endTime.add(Calendar.SECOND, 15);

        // Retry until the url answers or 15 seconds have passed
        do {
            // Attempts follow one another with no pause between them.
            result = isUrlReachable(currentUrl);
        }
        while (result == false && Calendar.getInstance().compareTo(endTime) < 0);

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener == null) {
            return;
        }
        if (this.isCancelled() == false) {
            listener.onCheckResult(result);
        }
    }

    /**
     * Instantiates a new Fujifilm http check task.
     *
     * @param listener the listener
     */
    public FujifilmHttpCheckTask(FujifilmHttpCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only for status 200. Other codes are logged with their message and give false,
     * and any exception prints its stack trace and gives false.
     */
    private static boolean isUrlReachable(String requestStr) {
        HttpURLConnection huc = null;
        try {
            URL url = new URL(requestStr);
            huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("GET");
            huc.setConnectTimeout(1000);
            huc.setReadTimeout(1000);
            huc.connect();
            int code = huc.getResponseCode();
            boolean succesfullyReached = (code == HttpURLConnection.HTTP_OK);

            if (succesfullyReached == false) {
                String failDetails = String.format("Url: %s \nResponse %d: %s", requestStr, code, huc.getResponseMessage());
                Log.d("fujifilm.spa.sdk", failDetails);
            }

            return succesfullyReached;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (huc != null) {
                // Disconnecting in finally frees the connection on every path, including the early
                // return.
                huc.disconnect();
            }
        }

        return false;

    }
}
