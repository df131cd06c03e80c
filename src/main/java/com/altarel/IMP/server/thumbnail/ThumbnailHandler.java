/*
 * Serves JPEG thumbnails for media items over HTTP. It picks a source image URL, loads the image
 * through the image manager, and blocks the request thread until the asynchronous load reports
 * back. Before the media library lookup, it checks a static map from persistent ID to artwork URL,
 * which mimeTypeFor fills. For items of type 65536, the inherited MediaServlet handling takes over
 * when no size is given or when a large requested size is close to the item's own size. The loaded
 * bitmap passes through the instance field thumbnail, which the inner listener sets and handle
 * reads and clears.
 */
package com.altarel.IMP.server.thumbnail;

import android.graphics.Bitmap;

import com.altarel.IMP.mediaserver.MediaItemFinder;
import com.altarel.IMP.mediaserver.PathHandler;
import com.altarel.IMP.mediaserver.ResponseWriter;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.server.stream.MediaServlet;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ThumbnailHandler extends MediaServlet implements PathHandler {

	/**
	 * Wrapped with Collections.synchronizedMap so each get, put and containsKey call is
	 * serialized; a later put for the same ID replaces the earlier URL.
	 */
	private static Map<String, URL> urlsByPersistentId = Collections.synchronizedMap(new HashMap<String, URL>());
	
	public static void mimeTypeFor(MediaItem item) {
		urlsByPersistentId.put(item.getGlobalPersistentID(), item.getArtworkUrl());
	}

	Bitmap thumbnail;

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			URL sourceUrl = null;


			String id = UrlDecoder.decode(request.getParameter("id"));
			String widthStr = request.getParameter("width");
			String heightStr = request.getParameter("height");

			// A map hit skips the media lookup and the type-specific branches, so the cached URL
			// is loaded at whatever size was requested.
			if (urlsByPersistentId.containsKey(id)) {
				sourceUrl = urlsByPersistentId.get(id);
			} else {
				MediaItem media = MediaItemFinder.getInstance().findItemByPersistentId(UrlDecoder.decode(id));
				if (media == null) {
					ResponseWriter.sendResponse(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
					return;
				}
				// Items not of type 65536 always take their thumbnail from the artwork URL.
				if(media.getMediaType() != 65536){
					TagLogger.info("RP-MediaServer", "process video height 2 : " + heightStr);
					TagLogger.info("RP-MediaServer", "process video width 2 : " + widthStr);
					sourceUrl = media.getArtworkUrl();
				}else{
					if(IMPUtil.isNonEmpty(heightStr) && IMPUtil.isNonEmpty(widthStr)){
						int height = Integer.valueOf(heightStr);
						int width = Integer.valueOf(widthStr);
						TagLogger.info("RP-MediaServer", "process photo height : " + heightStr);
						TagLogger.info("RP-MediaServer", "process photo width : " + widthStr);
	                    // Example: for an item 1000 wide and 800 high, a request of width 950 and
	                    // height 760 passes both 90% checks (900 and 720) and goes to the
	                    // inherited handler. A request of 600 by 600 loads the scaled asset URL,
	                    // and 400 by 400 uses the artwork URL because it is not above 512.
	                    if(height > 512 && width > 512){
	                    	if(height >= media.getVideoHeight() * 0.9 && width >= media.getVideoWidth() * 0.9){
	                    		TagLogger.info("RP-MediaServer", "process super mainRequestObject  original in 10% range : " + request.toString());
	                    		super.handle(target, baseRequest, request, response);
	                    		return;
	                    	}else
	                    		sourceUrl = media.getAssetUrl();
	                    }else{
	                    	sourceUrl = media.getArtworkUrl();
	                    }
					}else{
						// Without both dimensions, the photo is handed whole to the inherited
						// handler.
						TagLogger.info("RP-MediaServer", "process super mainRequestObject : " + request.toString());
						super.handle(target, baseRequest, request, response);
						return;
					}
                }

			}

			thumbnail = null;
			ThumbnailRequest req = null;
			// A sized request is made only when both dimensions are present; a non-numeric value
			// throws NumberFormatException here and gets a 406 response.
			if (widthStr == null || heightStr == null) {
				req = new ThumbnailRequest(sourceUrl);
			} else {
				int width = Integer.parseInt(widthStr);
				int height = Integer.parseInt(heightStr);	
				req = new ThumbnailRequest(sourceUrl, width, height);
			}

			// wait until the image request listener has delivered the bitmap
			synchronized (req) {
				// The lock on req is held across requestImage and wait, so a listener calling back
				// on another thread cannot notify until wait has released the lock, and the signal
				// is not lost.
				req.requestImage();

				try {
					// An interrupt is swallowed, leaving thumbnail as it stands; if it is still
					// null, the client gets 404.
					req.wait();
				} catch (InterruptedException e) {
				}
			}

			if (thumbnail != null) {
				writeThumbnail(response, thumbnail);
			} else {
				ResponseWriter.sendResponse(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
			}

		} catch (NumberFormatException e) {
			TagLogger.error("RP-MediaServer", "Wrong dimension parameters received", e);
			ResponseWriter.sendResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "{\"cause\":\"Wrong dimension parameters received.\"}");
		} catch(Exception e) {
			TagLogger.error("RP-MediaServer", "An exception while sending thumbnail!", e);
			ResponseWriter.sendResponse(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
		} finally {
			// Clearing in finally drops the bitmap reference after every response, including the
			// error paths.
			thumbnail = null;
		}
	}

	private void writeThumbnail(HttpServletResponse response, Bitmap thumbnail) {
        OutputStream out = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compressing into memory first gives the exact byte count for Content-Length before any
		// body bytes are written.
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try {
			out = response.getOutputStream();
			response.setContentLength(baos.size());
			response.setContentType("image/jpg");
			response.setHeader("Accept-Ranges", "bytes");
			response.setStatus(HttpServletResponse.SC_OK);
	        baos.writeTo(out);
		} catch (Exception e) {
			TagLogger.error("RP-MediaServer", "An exception while sending thumbnail!", e);
			ResponseWriter.sendResponse(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
		} finally {
			if(out != null) {
				try{
					out.close();
				} catch (IOException e){}
			}
		}
	}

	protected class ThumbnailRequest implements ImageRequestListener {
		private URL sourceUrl;
		private int width;
		private int height;

		public ThumbnailRequest(URL sourceUrl) {
			this.sourceUrl = sourceUrl;
			// A width and height of -1 mark a request made without target dimensions.
			width = -1;
			height = -1;
		}

		public ThumbnailRequest(URL sourceUrl, int width, int height) {
			this.sourceUrl = sourceUrl;
			this.width = width;
			this.height = height;
		}

		public void requestImage() {
			ImageOptions options = new ImageOptions();
			options.setScale(1);
			options.setQuality(50);
			// The image is loaded at scale 1 and quality 50 without disk caching; writeThumbnail
			// later re-encodes it as JPEG at quality 100.
			options.setCacheOnDisk(false);
			
			ImageManager.getInstance().loadAsync(
				this.sourceUrl, this.width, this.height,
				1,
				options, this);
		}

		@Override
		public void imageRequestDidComplete(ImageRequest imageRequest,
				Image result, Throwable error) {
			if (error == null) {
				thumbnail = result.getBitmap();
			} else {
				thumbnail = null;
			}

			// Notifies on the same monitor the handle thread waits on; the bitmap is stored before
			// the notify, so handle sees it when it wakes.
			synchronized (this) {
				this.notify();
			}
		}

	}

}
