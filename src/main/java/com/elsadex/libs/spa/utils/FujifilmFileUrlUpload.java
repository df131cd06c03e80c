/*
 * Posts a JSON request naming an image URL to upload and reports the reply to a
 * FujifilmFileUploadHandler. Calls must go in this order: constructor, optional setHeader,
 * sendUrlUpload, then handleResponse. The connection field is shared by these calls and is nulled
 * at the end, so each instance serves one request.
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FujifilmFileUrlUpload {
    private HttpURLConnection connection;
    private URL url;

    /**
     * Instantiates a new Fujifilm file url upload.
     *
     * @param requestURL the request url
     * @throws IOException the io exception
     */
    public FujifilmFileUrlUpload(String requestURL) throws IOException {

        // Opening the connection here only configures it; the network is used once the output
        // stream or the response code is requested. Connect and read timeouts are 60 seconds each.
        url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Accept", "application/json");

    }

    /**
     * Sets header.
     *
     * @param name  the name
     * @param value the value
     */
    public final void setHeader(String name, String value) {
        // Request headers can only be set before sendUrlUpload opens the output stream.
        connection.setRequestProperty(name, value);
    }

    public final void sendUrlUpload(String imageUrl, String authHeaderValue) throws IOException, JSONException {
        JSONArray root = new JSONArray();

        JSONObject data = new JSONObject();

        data.put("Url", imageUrl);
        if (authHeaderValue != null)
            data.put("AuthorizationHeaderValue", authHeaderValue);

        root.put(data);

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.writeChars(root.toString());
        wr.flush();
        wr.close();
    }

    /**
     * Handle response.
     *
     * @param listener the listener
     */
    public final void handleResponse(FujifilmFileUploadHandler listener) {

        StringBuilder strResponse = new StringBuilder();
        try {

            // Reading the status completes the request and blocks for up to the read timeout.
            int status = connection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a body with the lines "a" and "b" arrives as
                    // "ab".
                    strResponse.append(line);
                }

                listener.onSuccess(strResponse.toString(), status);

                inputStreamReader.close();
                reader.close();
            } else {
                listener.onFailure(connection.getResponseMessage(), status);
            }
        } catch (SocketTimeoutException e) {
            // Catch the exception here and notify handler!
            listener.onFailure(e.getLocalizedMessage(), 408);
        } catch (Exception e) {
            // Any other failure, such as a connection error, is reported with status 400; a
            // timeout gets 408 above.
            listener.onFailure(e.getLocalizedMessage(), 400);
        } finally {
            // Runs on every path, so the connection is released whatever the outcome.
            connection.disconnect();
            connection = null;
        }
    }
}
