/*
 * Loads one preview bitmap. It waits until no equal request is in the shared set, claims the
 * request, works out a target size, decodes through PictureHelper, then scales and rotates. It
 * reports the outcome to the listener, and finally releases the claim, wakes waiters and drops the
 * bitmap. The same request object is returned on every path.
 */
package com.bridato.syncdrive.android.model.gui.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.thumbnails.PoolableOutputStream;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.minonia.android.util.Log;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Inject;

@AutoFactory
public class RequestImagePreviewCall implements Callable {

    private final PictureHelper pictureHelper;

    private final ImagePreviewLoader.ImagePreviewRequest request;

    private final ImagePreviewLoader.PreviewLoaderListener listener;

    private final Set<ImagePreviewLoader.ImagePreviewRequest> requests;

    private final Log log;

    private static final String TAG = RequestImagePreviewCall.class.getCanonicalName();

    @Override
    public Object call() throws Exception {
        return loadImage();
    }

    @Inject
    public RequestImagePreviewCall(@Provided PictureHelper pictureHelper, @Provided Log log,
            ImagePreviewLoader.ImagePreviewRequest request, Set<ImagePreviewLoader.ImagePreviewRequest> requests,
            ImagePreviewLoader.PreviewLoaderListener listener) {
        this.pictureHelper = pictureHelper;
        this.log = log;
        this.request = request;
        this.requests = requests;
        this.listener = listener;
    }

    private ImagePreviewLoader.ImagePreviewRequest loadImage() throws Exception {
        // If an equal request is in flight, this waits until it leaves the set,
        // and it then adds itself and loads.
        synchronized (requests) {
            while (requests.contains(request)) {
                try {
                    // wait releases the lock. It wakes when another call's finally block or the
                    // loader's release calls notifyAll.
                    requests.wait();
                } catch (InterruptedException e) {
                    // An interrupt, for example from future.cancel(true), ends the wait. The call
                    // then returns without claiming the request or calling the listener.
                    Thread.currentThread().interrupt();
                    request.releaseBitmap();
                    return request;
                }
            }
            requests.add(this.request);
        }

        long start = System.currentTimeMillis();

        log.verboseFormat(TAG, "doInBackground.called, request: %s", request);
        try {
            // A width or height of zero means the original dimension is used.
            if (request.getWidth() == 0) {
                request.setWidth(request.getOrigWidth());
            }
            if (request.getHeight() == 0) {
                request.setHeight(request.getOrigHeight());
            }
            int origWidth = request.getWidth();
            int origHeight = request.getHeight();
            double scale;
            // The fit scale is computed unless flagF is set without flagG, in which case the scale
            // stays 1.
            if (!request.isFlagFSet() || request.isFlagGSet()) { // for flag F & G cases, check if need rotate or not.
                // An odd quarter-turn count, for example 90 or 270, swaps the original width and
                // height before fitting.
                if (((request.getRotation() / 90 & 0x01) == 1)) { // left or right rotate
                    double[] arr = computeFitScale(request.getOrigHeight(), request.getOrigWidth(), request.getWidth(),
                            request.getHeight());
                    scale = arr[0];
                    request.setWidth((int) arr[1]);
                    request.setHeight((int) arr[2]);
                } else {
                    double[] arr = computeFitScale(request.getOrigWidth(), request.getOrigHeight(), request.getWidth(),
                            request.getHeight());
                    scale = arr[0];
                    request.setWidth((int) arr[1]);
                    request.setHeight((int) arr[2]);
                }
            } else {
                scale = 1;
            }

            // Example: a 4000x3000 original rotated 90 with a 400x300 target fits as (3000, 4000,
            // 400, 300), giving zoom 7.5 and size 3000x2250. Because 7.5 > 1, the size is put back
            // to 400x300, so the fitted size is kept only when zoom is 1 or less.
            if (null == request.getBitmap() && 1 < scale && request.getPath() != null) { // rotate zoom scale, not change the w and h
                request.setWidth(origWidth);
                request.setHeight(origHeight);
            }
            log.verboseFormat(TAG, "before loading, took: %dms", System.currentTimeMillis() - start);
            if (request.getBitmap() == null) {
                request.setBitmap(pictureHelper.createPicture(request.getPath(), request.getWidth(), request.getHeight(),
                        false));
            }
            // A failed decode is reported as onLoadError; the finally block still releases the
            // claim.
            if (request.getBitmap() == null) {
                if (listener != null) {
                    listener.onLoadError(request);
                } else {
                    log.error(TAG, "loaderListener is null, try to call onLoadImageError");
                }
                return request;
            } else {
                System.gc();
                log.verboseFormat(TAG, "(%s), {sw, sh}: {%d, %d}, {bw, bh}: {%d, %d}, took: %dms", request.getPath(),
                        request.getWidth(), request.getHeight(), request.getBitmap().getWidth(),
                        request.getBitmap().getHeight(), System.currentTimeMillis() - start);
                // If the decoder returned a different size, the bitmap is resized to exactly the
                // request's width and height.
                if (request.getWidth() != request.getBitmap().getWidth()
                        || request.getHeight() != request.getBitmap().getHeight()) {
                    request.setBitmap(Bitmap
                            .createScaledBitmap(request.getBitmap(), request.getWidth(), request.getHeight(), true));
                    log.verboseFormat(TAG, "scaling, took: %dms", System.currentTimeMillis() - start);
                }
                if (request.getRotation() != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(request.getRotation());
                    // The source rectangle equals the bitmap's full size after the step above. For
                    // a quarter turn the result comes out with width and height swapped.
                    request.setBitmap(Bitmap
                            .createBitmap(request.getBitmap(), 0, 0, request.getWidth(), request.getHeight(), matrix,
                                    true));
                    log.verboseFormat(TAG, "rotate, took: %dms", System.currentTimeMillis() - start);
                }
                if (listener != null) {
                    if (request.isCancelled()) {
                        listener.onLoadCanceled(request);
                    } else {
                        listener.onLoadSuccess(request);
                    }
                } else {
                    log.error(TAG, "loaderListener is null, try to call onSuccess/onCanceled");
                }
            }
        } catch (OutOfMemoryError e) {
            // On out-of-memory, the output stream pool is cleared to free memory before the error
            // is reported.
            PoolableOutputStream.clearPool();
            if (listener != null) {
                listener.onException(request, e);
            } else {
                log.error(TAG, "loaderListener is null, try to call onException");
            }
            log.verboseFormat(TAG, "(%s), {sw, sh}: {%d, %d}, %s", request.getPath(), request.getWidth(),
                    request.getHeight(), e);
        } catch (Exception e) {
            log.verboseFormat(TAG, "(%s), %s", request.getPath(), e);
            if (listener != null) {
                listener.onException(request, e);
            } else {
                log.error(TAG, "loaderListener is null, try to call onException");
            }
        } finally {
            // Runs on every path after the claim, including errors, so equal requests waiting in
            // the loop can proceed.
            synchronized (requests) {
                requests.remove(request);
                requests.notifyAll();
            }

            // The returned request never holds the bitmap, so a listener must take it during its
            // callback.
            request.releaseBitmap();

            System.gc();
        }
        return request;
    }

    /**
     * Returns {zoom, w, h}. zoom is the smaller of the image-to-target ratios, and w and h are the
     * target size times zoom, truncated. Example: a 200x100 image with a 400x400 target gives
     * ratios 0.5 and 0.25, so the result is {0.25, 100, 100}.
     */
    private static double[] computeFitScale(int image_width, int image_height, int zoom_w, int zoom_h) {
        double widthRatio = (double) image_width / (double) zoom_w;
        double heightRatio = (double) image_height / (double) zoom_h;
        double zoom = Math.min(widthRatio, heightRatio);
        int w = (int) ((double) zoom_w * zoom);
        int h = (int) ((double) zoom_h * zoom);
        return new double[]{zoom, w, h};
    }
}
