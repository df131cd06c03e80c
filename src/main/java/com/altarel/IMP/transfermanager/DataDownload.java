/*
 * Performs one HTTP request to url with the configured method and headers. It stores the value
 * readStream returns for the response body in contentType, then records the status, Retry-After
 * and date headers. It then removes itself from the DownloadManager through finish and notifies
 * the listener. Statuses up to 200 count as success and lead to onComplete; a code above 200, or
 * any exception, leads to onError.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class DataDownload extends TransferTask {

    public DataDownload() {
        super();
    }

    public DataDownload(URL url, HashMap<String, String> headers) {
        super();
        this.setUrl(url);
        this.setHeaders(headers);
    }

    /**
     * Starts the HTTP connection and transfer.
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;

        TagLogger.debug("RP-Transfer", this.withTransferId("DataDownload from " + url.toString()));

        this.contentType = null;

        try {
            connection = (HttpURLConnection) url.openConnection2();

            connection.setRequestMethod(this.method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);

            this.addHeaders(this.headers, connection);

            // HttpURLConnection.getInputStream throws IOException for error statuses such as 404
            // or 500. The failure is swallowed here so the status can still be read below, which
            // then routes the task to onError.
            try {
                this.contentType = readStream(connection.getInputStream());
                TagLogger.debug("RP-Transfer", this.withTransferId("DataDownload response = " + this.contentType));
            } catch (IOException e) {
                // ignore
            }

            this.responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            logResponseHeaders(connection);
            // getHeaderFieldInt returns 5 when Retry-After is missing or not an integer, so
            // setTimeout always receives a value.
            setTimeout(connection.getHeaderFieldInt("Retry-After", 5));
            this.readDateHeader(connection);

            connection.disconnect();

            // Any code above 200, including 201, 204 and every 3xx, 4xx and 5xx code, takes the
            // failure branch.
            if (this.responseCode > HttpURLConnection.HTTP_OK) {
                TagLogger.debug("RP-Transfer", this.withTransferId("DataDownload response code = " + this.responseCode));
                TagLogger.debug("RP-Transfer", this.withTransferId("DataDownload response message = " + responseMessage));
                this.manager.finish(this, false);
                if (this.listener != null)
                    this.listener.onError(this, null);
            } else {
                this.manager.finish(this, true);
                if (this.listener != null)
                    this.listener.onComplete(this);
            }
        } catch (Exception e) {
            this.manager.finish(this, false);
            TagLogger.error("RP-Transfer", this.withTransferId("DataDownload error: "), e );
            if (this.listener != null)
                this.listener.onError(this, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
