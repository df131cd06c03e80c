/*
 * Stores pictures in the shared external Pictures directory for the rich-media bridge in three
 * ways: launching a camera app, downloading a URL, or rendering the current window into a JPEG.
 * The choice listeners call the static entry points with a shared PictureSaver, whose callback
 * they use to report failures as JavaScript. The download and screenshot paths both require
 * mounted external storage, create the directory on demand, and then ask the media scanner to
 * index the new file. Failures surface as CannotSavePictureException with ErrorCause.UNDEFINED.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class PictureSaver {
  
  /**
   * Computed once at class load as the external storage root plus "/Pictures". Both downloads and
   * screenshots are written here.
   */
  static final String picturesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                        + Environment.DIRECTORY_PICTURES;
  
  private LocalizedTextsProvider textsProvider = new LocalizedTextsProvider();
    
  /**
   * Package-visible so the choice listeners can send error scripts back to the page.
   */
  RichMediaViewCallback callback;
  
  static final SDKLogger logger = SDKLogger.getLogger(PictureSaver.class);
    
    public static class CannotSavePictureException extends BaseException {

        private static final long serialVersionUID = -3036321071287036244L;

        public CannotSavePictureException(ErrorCause cause) {
            super(cause);
        }

        public CannotSavePictureException(ErrorCause cause, String detailMessage, Throwable throwable) {
            super(cause, detailMessage, throwable);
        }

        public CannotSavePictureException(ErrorCause cause, String detailMessage) {
            super(cause, detailMessage);
        }

        public CannotSavePictureException(ErrorCause cause, Throwable throwable) {
            super(cause, throwable);
        }

    }
  /**
   * Holds the most recent scanner connection; each scanMedia call replaces it.
   */
  private MediaScannerConnection scanner;

  public PictureSaver(RichMediaViewCallback callback) {
    this.callback  = callback;
    
  }

  /**
   * Only opens the camera UI; taking and storing the photo is left to that app. Any Throwable from
   * the first launch, such as no handler for the action, triggers the fallback.
   */
  static void startCamera(PictureSaver saver, Context context) throws CannotSavePictureException {
    try {
      context.startActivity(new Intent("android.media.action.STILL_IMAGE_CAMERA"));
    } catch (Throwable t) {
      // fall back to the Motorola camera app
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camera"));
        context.startActivity(intent);
      } catch (Throwable t2) {
        throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Cannot start camera.", t2);
      }
    }
  }

  /**
   * Delegates to the synchronized captureScreen of the given saver.
   */
  static void takeScreenshot(PictureSaver saver, View view, Context context) throws CannotSavePictureException {
    saver.captureScreen(view, context);
  }

  /**
   * Does blocking network I/O, so the download choice calls it from a background thread. An
   * unmounted card fails with its own message before any request. Every later failure, download
   * errors included, is wrapped as "Picture cannot be saved."
   */
  static void savePicture(PictureSaver saver, String pictureUrl, Context context) throws CannotSavePictureException {
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      throw new CannotSavePictureException(ErrorCause.UNDEFINED, "External storage not mounted.");
    }
    ensurePicturesDirectory();
    try {
      FollowRedirectHttpRequest obtainPictureRequest = new FollowRedirectHttpRequest(pictureUrl);
      // downloadToDirectory yields the stored file's path, which is passed straight to the media
      // scanner.
      saver.scanMedia(context, obtainPictureRequest.downloadToDirectory(picturesDir));
    } catch (Exception e) {
      throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Picture cannot be saved.", e);
    }
  }
  
  /**
   * Synchronized on the saver, so calls through one saver run one at a time, both for the drawing
   * cache and for the free-name search below.
   */
  private synchronized void captureScreen(View view, Context context) throws CannotSavePictureException {

      // The root view is used so the capture covers the whole window, not just the passed view.
      View rootView = view.getRootView();
      rootView.setDrawingCacheEnabled(true);
      rootView.buildDrawingCache();
      Bitmap sourceBitmap = rootView.getDrawingCache();
      if(sourceBitmap == null) {
          throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Cannot access drawing cache.");
      }
      // The cache bitmap belongs to the view and is destroyed below, so its pixels are first
      // copied into a new bitmap with the same size and config.
      Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
      Canvas canvas = new Canvas(bitmap);
      canvas.drawBitmap(sourceBitmap, new Matrix(), null);
      rootView.setDrawingCacheEnabled(false);
      rootView.destroyDrawingCache();
      
      // Checked only after capturing, so the drawing cache is already released when this check
      // fails.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        
          ensurePicturesDirectory();

          try {
              // Finds the first unused name: if Screenshot1.jpg and Screenshot2.jpg exist, index
              // ends at 3 and Screenshot3.jpg is written. MessageFormat applies locale number
              // formatting, so 1000 would become Screenshot1,000.jpg in English locales.
              int index = 1;
              String fileName = MessageFormat.format("Screenshot{0}.jpg", index);
              File file = new File(picturesDir + "/" + fileName);
              
              while (file.exists()) {
                  index++;
                  fileName = MessageFormat.format("Screenshot{0}.jpg", index);
                  file = new File(picturesDir + "/" + fileName);
              }
              
              String fullPath = picturesDir + "/" + fileName;
              file = new File(fullPath);

              // The finally closes the stream even if compress or flush throws. Quality 90 is on
              // the 0 to 100 JPEG scale.
              OutputStream stream = new FileOutputStream(file);
              try {
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                  stream.flush();
              } finally {
                  stream.close();
              }
              scanMedia(context, fullPath);

              // postInvalidate queues a redraw and, unlike invalidate, may be called off the UI
              // thread.
              view.postInvalidate();

          } catch (Exception e) {
              throw new CannotSavePictureException(ErrorCause.UNDEFINED, "An exception occurred while shooting the screen.", e);
          }
      } else {
          throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Removable storage is not mounted. Cannot save screenshot.");
      }
  }

  /**
   * mkdirs also creates missing parent directories. If creation fails, the error surfaces later,
   * when the file is written or downloaded.
   */
  static void ensurePicturesDirectory() {
      File file = new File(picturesDir);
      if( !file.exists() ) {
          file.mkdirs();
      }
  }

  /**
   * Asynchronous: connect returns at once, the scan is requested from onMediaScannerConnected, and
   * the connection disconnects itself once the scan completes.
   */
  private void scanMedia(Context context, final String path) {

      // A one-element array lets the anonymous client reach the connection, which can only be
      // created after the client exists.
      final MediaScannerConnection[] connection = new MediaScannerConnection[1];
      MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {

          @Override
          public void onMediaScannerConnected() {
              connection[0].scanFile(path, null);
          }

          @Override
          public void onScanCompleted(String path, Uri uri) {
              if (path.equals(path)) {
                  connection[0].disconnect();
              }
          }
      };

      connection[0] = new MediaScannerConnection(context, scannerClient);
      scanner = connection[0];
      scanner.connect();
  }

}
