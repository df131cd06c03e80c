/*
 * Runs one HTTPS form POST off the main thread and hands back a string as the task result.
 * Subclasses supply the path appended to the base_url resource and the form parameters through
 * getPath and getQueryParams, and may override readResponse to turn the reply into a different
 * string. performRequest opens the connection, writes the encoded parameters, reads the reply and
 * always disconnects. A malformed URL, an I/O error or a missing context is logged and yields
 * null, and a subclass's onPostExecute receives that value.
 */
package com.minonia.api.token;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.minonia.api.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class BriretecTask extends AsyncTask {
    /**
     * Held weakly so a pending task does not keep the context alive; it is checked before the URL
     * is built.
     */
    private WeakReference<Context> contextRef;


    @Override
    protected Object doInBackground(Object[] objects) {
        // Whatever performRequest returns, a string or null, becomes the argument of onPostExecute
        // on the main thread.
        return performRequest();
    }

    public BriretecTask(final Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Builds base_url plus getPath(), POSTs the encoded query from getQueryParams as the body, and
     * returns what readResponse makes of the reply. The base getPath and getQueryParams return
     * null, so subclasses must override both for a usable request.
     */
    private String performRequest() {
        String result = null;
        HttpsURLConnection connection = null;
        try {
            // Without the context the base_url resource cannot be read; the exception thrown here
            // is caught below, so the method returns null.
            if (contextRef.get() == null) {
                throw new IllegalArgumentException("activity reference null");
            }
            URL requestUrl = new URL(contextRef.get().getString(R.string.base_url) + getPath());
            // Precondition: base_url must be an https URL, since only then does openConnection
            // return an HttpsURLConnection for this cast.
            connection = (HttpsURLConnection)requestUrl.openConnection();
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            // the JDK's connection (unlike Android's) writes a body only with doOutput set
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // Closing in finally releases the writer and stream even if the write fails; the
            // IOException still reaches the outer catch.
            try {
                // the form body must stay percent-encoded
                writer.write(getQueryParams().getEncodedQuery());

                writer.flush();
            } finally {
                writer.close();
                os.close();
            }

            // readResponse decides the task's result, so a subclass can report the status instead
            // of the body.
            result = readResponse(connection);
        } catch (MalformedURLException mue) {
            Log.e(getClass().getSimpleName(), "Exception at BriretecTask: " + mue);
        } catch (IOException ioe) {
            Log.e(getClass().getSimpleName(), "Exception at BriretecTask: " + ioe);
        } catch (IllegalArgumentException iae) {
            Log.e(getClass().getSimpleName(), "Exception at BriretecTask: " + iae);
        } finally {
            // Runs on every path, including after a caught exception, so the connection is
            // released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Returns the body only for status 200. Lines are joined without their line breaks, so a body
     * of "a", newline, "b" yields "ab". Any other status, or a failure while reading, yields null.
     */
    protected String readResponse(HttpsURLConnection connection) {
        String result=null;
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                BufferedReader reader = null;
                try {
                    is = connection.getInputStream();
                    // No charset is given, so the platform default is used, which on Android is
                    // UTF-8.
                    reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                    result = stringBuffer.toString();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(),
                            "Exception processing the response: " + e);
                } finally {
                    // If either close throws, the outer catch logs it and sets the result back to
                    // null, discarding a body already read.
                    if (is != null) {
                        is.close();
                    }

                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(),
                    "Exception reading the response or closing the stream: " + e);
            result = null;
        }

        return result;
    }

    /**
     * Hook for the form parameters; subclasses override it to supply the body that performRequest
     * writes.
     */
    protected Uri getQueryParams() {
        return null;
    }

    /**
     * Hook for the path appended to the base_url resource; subclasses override it.
     */
    protected String getPath() {
        return null;
    }
}
