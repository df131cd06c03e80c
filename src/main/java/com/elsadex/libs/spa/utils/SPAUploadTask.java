/*
 * Uploads a single FFImage on a background thread and reports the outcome to a listener once the
 * work is done. performUpload picks one path: a disabled image is SKIPPED, an invalid one FAILED,
 * and a URL image with no authorization header is FINISHED with its own URL. A URL image with a
 * header is posted to the "/urls" endpoint, and any other image is sent as a multipart file part
 * to baseUrl. The image object is the shared state: the upload handlers write its status, status
 * code and SPA URL, and onPostExecute reads that status to choose which listener callback to fire.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageType;
import com.elsadex.libs.spa.models.FFImageUploadStatus;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class does all the heavy lifting of uploading the image to the server. All of this work
 * should be done on the background thread.
 *
 */
public class SPAUploadTask extends AsyncTask {

    /**
     * Must be non-null, because onPostExecute calls it without a null check whenever the status is
     * FINISHED, SKIPPED or FAILED.
     */
    private SPAUploadTaskListener listener;
    /**
     * Package-private and changed in place by performUpload and the anonymous handlers; its
     * imageUploadStatus is the only result this task produces.
     */
    FFImage image;
    private String apiKey;
    private Context context;
    private String baseUrl;

    /**
     * performUpload always returns null, so the result argument of onPostExecute carries nothing.
     * The outcome is read from image instead.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return performUpload();
    }

    @Override
    protected void onPostExecute(Object result) {

        // A cancelled task reports nothing. Any other status, such as IN_PROGRESS, also leads to
        // no callback.
        if (!isCancelled()) {

            if (image.imageUploadStatus == FFImageUploadStatus.FINISHED || image.imageUploadStatus == FFImageUploadStatus.SKIPPED) {
                this.listener.onUploadSuccess(this.image);
            } else if (image.imageUploadStatus == FFImageUploadStatus.FAILED) {
                this.listener.onUploadFailure(this.image);
            }
        }
    }

    public SPAUploadTask(final String apiKey, final String baseUrl, final FFImage image, final SPAUploadTaskListener listener, Context context) {
        this.listener = listener;
        this.image = image;
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.context = context;
    }

    /**
     * This method determines the type of image we are dealing with and then calls the appropriate
     * upload method. The imageUploadStatus can also be set here depending on different condition
     * checks.
     */
    private Void performUpload() {

        // Checks run in order: a disabled image is SKIPPED even if it is invalid. An image already
        // FINISHED keeps its status and SPA URL, is not uploaded again, and is still reported as a
        // success.
        if (!this.image.isEnabled) {

            this.image.imageUploadStatus = FFImageUploadStatus.SKIPPED;

        } else if (this.image.imageUploadStatus != FFImageUploadStatus.FINISHED) {

            if (!this.image.getIsValid()) {

                this.image.imageUploadStatus = FFImageUploadStatus.FAILED;

            } else if (this.image.getImageType() == FFImageType.URL) {

                // Without an authorization header the url is used as it is, no upload is needed
                if (this.image.getAuthorizationHeader() == null) {

                    // No request is made here: the SPA URL becomes the image's own URL string and
                    // the status code is left unchanged.
                    this.image.imageUploadStatus = FFImageUploadStatus.FINISHED;
                    this.image.setmSPAUrl(this.image.url.toString());

                } else {
                    // Perform upload of type URL
                    final URL url = image.url;
                    String authHeader = image.getAuthorizationHeader();

                    try {

                        // The endpoint is baseUrl with "/urls" appended, so baseUrl should not end
                        // with a slash or the path gets a double slash.
                        final FujifilmFileUrlUpload fileUpload = new FujifilmFileUrlUpload(this.baseUrl + "/urls");

                        fileUpload.setHeader("Authorization", "APIKey=" + this.apiKey);
                        // Sends the image's URL and its own authorization header, so the server
                        // can fetch the image itself. The API key travels separately in the
                        // request header set above.
                        fileUpload.sendUrlUpload(url.toString(), authHeader);

                        fileUpload.handleResponse(new FujifilmFileUploadHandler() {
                            @Override
                            public void onSuccess(String response, int statusCode) {

                                try {
                                    image.imageUploadStatusCode = statusCode;
                                    // This endpoint's response is parsed as a JSON array, and only
                                    // its first element is used. An empty array or a missing
                                    // ResourceLocation throws JSONException, which the outer catch
                                    // turns into FAILED.
                                    JSONArray jsonArray = new JSONArray(response);
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    String rsid = jsonObject.get("ResourceLocation").toString();

                                    // Attempt to record the image width/height of the SPA uploaded image.
                                    // Any failure here is only logged.
                                    try {
                                        // JSONObject.get throws when a key is missing; the inner
                                        // catch only logs that, so the upload still counts as
                                        // FINISHED. For example, "ImageWidth": "1200" parses to
                                        // 1200 and is stored only if the height is also positive.
                                        Object spaImageWidth = jsonObject.get("ImageWidth");
                                        Object spaImageHeight = jsonObject.get("ImageHeight");

                                        if (spaImageWidth != null && spaImageHeight != null) {

                                            long imageWidth = Long.parseLong(spaImageWidth.toString());
                                            long imageHeight = Long.parseLong(spaImageHeight.toString());

                                            // only positive sizes are recorded
                                            if (imageWidth > 0 && imageHeight > 0) {
                                                image.setImageWidth(imageWidth);
                                                image.setImageHeight(imageHeight);
                                            }

                                        }
                                    }
                                    catch (Exception e) {
                                        Log.w("fujifilm.spa.sdk", "Failed to parse image width/height from FileUrlUpload response: " + e.getMessage());
                                    }

                                    // The SPA URL and FINISHED are set only after the size step,
                                    // so a failure there cannot block them.
                                    image.setmSPAUrl(rsid);
                                    image.imageUploadStatus = FFImageUploadStatus.FINISHED;

                                } catch (JSONException e) {

                                    e.printStackTrace();
                                    image.imageUploadStatus = FFImageUploadStatus.FAILED;
                                }

                            }

                            @Override
                            public void onFailure(String response, int statusCode) {
                                Log.e("fujifilm.spa.sdk", statusCode + " " + response);
                                image.imageUploadStatusCode = statusCode;
                                image.imageUploadStatus = FFImageUploadStatus.FAILED;
                            }
                        });

                    } catch (SocketTimeoutException ste) {

                        // SocketTimeoutException extends IOException, so it must be caught before
                        // it. The timeout is recorded as 408, the HTTP request-timeout code, so
                        // callers see a status code even though no response arrived.
                        ste.printStackTrace();
                        image.imageUploadStatus = FFImageUploadStatus.FAILED;
                        image.imageUploadStatusCode = 408;

                    } catch (IOException ioe) {

                        // Other I/O failures leave imageUploadStatusCode at whatever value it held
                        // before.
                        ioe.printStackTrace();
                        image.imageUploadStatus = FFImageUploadStatus.FAILED;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        image.imageUploadStatus = FFImageUploadStatus.FAILED;
                    }
                }
            } else {

                // Marked IN_PROGRESS before any I/O. Only the handlers or the catch blocks below
                // move it to FINISHED or FAILED.
                this.image.imageUploadStatus = FFImageUploadStatus.IN_PROGRESS;

                try {

                    final FujifilmFileUpload fileUpload = new FujifilmFileUpload(this.baseUrl);

                    fileUpload.setHeader("Authorization", "ApiKey=" + this.apiKey);

                    final File imageFile = new File(this.image.path);

                    // With a nonzero orientation, the upload uses a copy named temp.jpg in the app
                    // files directory with its EXIF orientation set to normal. If copying fails,
                    // the original file is sent unchanged.
                    File imageToUpload = image.getOrientation() != 0 ? SPAHelper.normalizeOrientation(imageFile, this.context) : imageFile;

                    fileUpload.addFilePart("file", imageToUpload);
                    fileUpload.handleResponse(new FujifilmFileUploadHandler() {
                        @Override
                        public void onSuccess(String response, int statusCode) {

                            try {

                                image.imageUploadStatusCode = statusCode;

                                // Unlike the URL path, this response is parsed as a single JSON
                                // object, not an array.
                                JSONObject result = new JSONObject(response);

                                // Without ResourceLocation the image is marked FAILED.
                                if (result.has("ResourceLocation")) {

                                    image.imageUploadStatus = FFImageUploadStatus.FINISHED;
                                    String rl = result.getString("ResourceLocation");
                                    image.setmSPAUrl(rl);
                                } else {
                                    image.imageUploadStatus = FFImageUploadStatus.FAILED;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                image.imageUploadStatus = FFImageUploadStatus.FAILED;
                            }
                        }

                        @Override
                        public void onFailure(String response, int statusCode) {

                            final String unableToUploadWithCodeAndResponse = "Upload failed with statusCode: %s and errorResponse: %s";

                            // Logs both the code and the body, then stores the code so the
                            // listener can inspect it from the image.
                            Log.e("fujifilm.spa.sdk", String.format(unableToUploadWithCodeAndResponse, statusCode, response));
                            image.imageUploadStatusCode = statusCode;
                            image.imageUploadStatus = FFImageUploadStatus.FAILED;
                        }
                    });

                } catch (SocketTimeoutException ste) {
                    // The same 408 mapping as the URL path, for the same reason: a timeout is
                    // reported as a request-timeout status.
                    ste.printStackTrace();
                    image.imageUploadStatus = FFImageUploadStatus.FAILED;
                    image.imageUploadStatusCode = 408;

                } catch (IOException ioe) {

                    ioe.printStackTrace();
                    image.imageUploadStatus = FFImageUploadStatus.FAILED;
                }
            }
        }

        // Always null. Everything the caller needs has already been written to image.
        return null;
    }
}
