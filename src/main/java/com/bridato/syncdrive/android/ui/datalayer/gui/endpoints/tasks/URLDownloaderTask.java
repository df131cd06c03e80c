package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.AsyncTaskResult;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Special AsyncTask that download the content of the provided URL.
 */
public class URLDownloaderTask extends AsyncTask {

    private final OnDownloadCompleteListener listener;

    private final String url;

    public URLDownloaderTask(Log mLog, LooperUtils mLooperUtils, String url, OnDownloadCompleteListener listener) {

        super(mLog, mLooperUtils);
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchContent();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is always the AsyncTaskResult built by fetchContent.
        AsyncTaskResult asyncResult = (AsyncTaskResult) result;
        super.onPostExecute(asyncResult);
        // Any error raised while reading the result or inside onSuccess is reported through
        // onFailure.
        try {
            if (listener != null) {
                listener.onSuccess(url, (String) asyncResult.get());
            }
        } catch (Throwable e) {
            listener.onFailure(url, (Exception) e);
        }
    }

    /**
     * Execute the download of the provided URL from construction. 
     * @return An <code>AsyncTaskResult</code> that either contains the downloaded <code>String</code> or an error
     */
    private AsyncTaskResult<String> fetchContent() {

        // A new client is created per download, and the whole body is read into one String.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        InputStream inputStream = null;
        try {
            HttpGet get = new HttpGet(url);
            // Error status codes are reported as failures instead of returning the body as content.
            HttpResponse response = httpclient.execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (status >= HttpStatus.SC_BAD_REQUEST) {
                return AsyncTaskResult.forError(new IOException("HTTP status " + status));
            }
            inputStream = response.getEntity().getContent();
            return AsyncTaskResult.forResult(IOUtils.toString(inputStream));

        } catch (Exception e) {

            // Any failure is carried to the UI thread in the result instead of being thrown.
            return AsyncTaskResult.forError(e);

        } finally {

            // closeQuietly accepts null, covering failures before the stream was opened.
            IOUtils.closeQuietly(inputStream);
            httpclient.getConnectionManager().shutdown();
        }

    }

    /**
     * Listener that allows to be notified when the execution of the task is finished.
     */
    public interface OnDownloadCompleteListener {
        /**
         * Both callbacks run from onPostExecute, after the download has finished.
         */
        void onSuccess(String url, String content);
        void onFailure(String url, Exception error);
    }
}
