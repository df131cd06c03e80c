package com.elsadex.libs.spa.utils;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Sends one multipart POST per instance. Call setHeader, then addFilePart, then handleResponse.
 * handleResponse disconnects and nulls the connection, so an instance cannot be reused.
 */
class FujifilmFileUpload {

    private HttpURLConnection connection;
    private DataOutputStream outputStream;

    /**
     * Instantiates a new Fujifilm file upload.
     *
     * @param requestURL the request url
     * @throws IOException the io exception
     */
    public FujifilmFileUpload(String requestURL)
            throws IOException {

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        // 15 s connect and read timeouts. A timeout surfaces in handleResponse as status 408.
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("POST");

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        // The boundary is quoted in the header. Body lines use "--" followed by the unquoted
        // boundary.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"----WebKitFormBoundaryzMADQhAQ2JRJ43Wz\"");

        // Chunked streaming sends the body in 8 KB chunks with no Content-Length, so the body is
        // never buffered whole. Headers must be set before the output stream is opened.
        connection.setChunkedStreamingMode(8 * 1024);
    }

    /**
     * Sets header.
     *
     * @param name  the name
     * @param value the value
     */
    public final void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    /**
     * Add file part.
     *
     * @param fieldName  the field name
     * @param uploadFile the upload file
     * @throws IOException the io exception
     */
    public final void addFilePart(String fieldName, File uploadFile)
            throws IOException {

        // Opening the output stream connects, so setHeader calls must come before addFilePart.
        outputStream = new DataOutputStream(connection.getOutputStream());
        String fileName = uploadFile.getName();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        outputStream.writeBytes("------WebKitFormBoundaryzMADQhAQ2JRJ43Wz\r\n");

        // Characters other than letters, digits, dot and hyphen become underscores, e.g. "my photo
        // (1).jpg" becomes "my_photo__1_.jpg". fieldName is written unescaped.
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName.replaceAll("[^a-zA-Z0-9.-]", "_") + "\"\r\n");
        outputStream.writeBytes("Content-Type: " + mimeType + "\r\n");

        // a blank line ends the part's headers
        outputStream.writeBytes("Content-Transfer-Encoding: binary\r\n\r\n");
        outputStream.flush();

        FileInputStream fileInputStream = new FileInputStream(uploadFile);
        try {
            int bufferSize = Math.min(fileInputStream.available(), 1024);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fileInputStream.available(), 1024);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
        } catch (IOException e) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            throw e;
        } finally {
            fileInputStream.close();
        }

        outputStream.flush();

        outputStream.writeBytes("\r\n");

        // The trailing "--" closes the multipart body, so no further part can be added.
        outputStream.writeBytes("------WebKitFormBoundaryzMADQhAQ2JRJ43Wz--\r\n");

        outputStream.flush();
        // closing ends the request body; the response can only be read after it
        outputStream.close();
    }

    /**
     * Handle response.
     *
     * @param listener the listener
     * @throws IOException the io exception
     */
    public final void handleResponse(FujifilmFileUploadHandler listener)
            throws IOException {

        StringBuilder strResponse = new StringBuilder();
        try {
            // Blocks until the request finishes and the status line arrives.
            int status = connection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    strResponse.append(line);
                }

                listener.onSuccess(strResponse.toString(), status);

                inputStreamReader.close();
                reader.close();
            } else {
                listener.onFailure(connection.getResponseMessage(), status);
            }
        } catch (SocketTimeoutException e) {
            // The 408 here and the 400 below are produced locally; the server did not send them.
            Log.e("fujifilm.spa.sdk", String.valueOf(e.getMessage()));
            // Catch the exception here and notify handler!
            listener.onFailure(e.getLocalizedMessage(), 408);
        } catch (Exception e) {
            Log.e("fujifilm.spa.sdk", String.valueOf(e.getMessage()));
            listener.onFailure(e.getLocalizedMessage(), 400);
        } finally {
            // outputStream is used unconditionally, so addFilePart must have run before
            // handleResponse; addFilePart closed the body before the response is read.
            outputStream = null;
            connection.disconnect();
            connection = null;
            System.gc();

        }
    }
}
