/*
 * Uploads a media item's file to a remote device, leaving the session, chunk and commit requests
 * to subclasses. start resets the checksum, session expiry and token, fetches a thumbnail when
 * hasSession is false, then calls uploadChunk. resumeTransfer reopens the file and picks the step
 * to redo from substate. substate also picks the stage reported when the upload stops. Every
 * cancel and fail path calls sendCancel, which sends at most one notice per start on its own
 * thread, and cancels any session or status request in flight.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.graphics.Bitmap;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.DataDownload;
import com.altarel.IMP.transfermanager.TransferTask;
import com.altarel.IMP.transfermanager.TransferTask2;
import com.altarel.IMP.transfermanager.UploadTask;
import com.altarel.util.ByteBuffer2;
import com.altarel.util.Rpcs1Checksum;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class UploadTransfer extends Transfer
{
	protected static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	
	/**
	 * Maps the stage number chosen in buildCancelJson to the name sent as reason_api.
	 */
	private static HashMap<Integer, String> stageNames = new HashMap<Integer, String>();
	
	static
	{
		stageNames.put(1, "init");
		stageNames.put(2, "chunk");
		stageNames.put(3, "image");
		stageNames.put(4, "commit");
	}
	
	/**
	 * Maps the reason codes given to the cancel and fail methods to the strings sent in the cancel
	 * notice.
	 */
	private static HashMap<Integer, String> cancelReasons = new HashMap<Integer, String>();
	
	static
	{
		cancelReasons.put(1, "user_cancelled");
		cancelReasons.put(2, "upload_timeout_reached");
		cancelReasons.put(3, "retry_failure_limit_reached");
		cancelReasons.put(4, "retry_time_limit_reached");
		cancelReasons.put(5, "unhandled_error_response");
		cancelReasons.put(6, "offset_out_of_range");
		cancelReasons.put(7, "validation_failed");
		cancelReasons.put(8, "other");
	}
	
	protected UploadTask sessionRequest;
	protected TransferTask statusRequest;
	
	protected String sessionToken;
	protected String uploadUrl2; 
	protected int    chunkIndex;
	protected int    uploadAttempts;
	
	protected long   fileSize;
	/**
	 * File position of the next chunk; set from the init response and rewound to 0 by
	 * resetForRetry.
	 */
	protected long   uploadOffset;
	protected long   sessionExpiry;

	protected int    errorCode;
	protected String[]   reasonLabels;
	protected RandomAccessFile randomAccessFile;

	protected final Object bitmapLock = new Object();
	protected byte[] thumbnailData;
	
	protected String uploadId;
	
	protected ByteBuffer2 hasher;
	protected long pendingBytes;

	/**
	 * Set by the first sendCancel and cleared by start, so repeated cancel or fail calls send one
	 * notice.
	 */
	private boolean cancelSent = false;

	protected String mediaPath = "/media_files";
	protected String initPath = "/media_files/init";
	protected String commitPath = "/media_files/commit";
	
	public UploadTransfer()
	{
		super();
		initState();
	}

	public UploadTransfer(Device sourceDevice, MediaItem mediaItem)
	{
		super(sourceDevice, mediaItem);
		initState();
	}

	private void initState()
	{
		// Shared by both constructors: the transfer listens to its own requests and begins at
		// substate 1.
		this.priority = 2;
		setFlags(1);

		this.listener = this;
		
		this.substate = 1;
		
		this.hasher = new Rpcs1Checksum();
		
		this.reasonLabels = new String[8];
	}

	protected void setMediaType(int mediaType) {
		// Only 65536 switches to the photo paths; any other value leaves the paths as they are,
		// including photo paths set earlier.
		if (mediaType == 65536) {
			mediaPath = "/media_photos";
			initPath = "/media_photos/init";
			commitPath = "/media_photos/commit";
		}
	}

	@Override
	public void start()
	{
		TagLogger.debug("RP-Transfer", "starting upload transfer");
		if (!hasSession()) {
			TagLogger.warn("RP-Transfer", "Uploading to " + sourceDevice.getBaseUrl() + " (" + sourceDevice.getName() + ")");
		}
		super.start();
		
		cancelSent = false;
		
		substate        = 1;
		// 10 * 60 * 1000 ms puts the expiry ten minutes behind server time, so it starts out
		// already past.
		sessionExpiry   = HttpClientBase.getServerTime() - (10 * 60 * 1000L);
		sessionToken    = HttpClientBase.getRpcToken();
		
		updateChunkSize();
		
		hasher.setState(0, 0);
		
		if (!hasSession()) loadImage();
		uploadChunk();
	}
	
	protected final String getBaseUrl()
	{
		// With no device the base is empty, so every URL built from it begins with its path.
		return this.sourceDevice != null ? this.sourceDevice.getAlias() : "";
	}
	
	private void loadImage()
	{
		previewUrl = mediaItem.getArtworkUrl();
		
		TagLogger.debug("RP-Transfer", "loading image " + previewUrl);
		
		ImageOptions options = new ImageOptions();
		
		// On success the bitmap is re-encoded by compressThumbnail; on failure nothing is stored.
		options.setQuality(40);
		options.setCacheOnDisk(false);
		
		ImageManager.getInstance().loadAsync(previewUrl, options, new ImageRequestListener()
		{
			@Override
			public void imageRequestDidComplete(ImageRequest imageRequest, Image image, Throwable exception)
			{
				TagLogger.debug("RP-Transfer", "imageManagerDidLoadImage " + previewUrl);
				
				if (exception == null)
				{
					try
					{
						compressThumbnail(image.getBitmap());
					}
					catch (Exception e)
					{
						TagLogger.error("RP-Transfer", "imageLoaded exception; this could be happening only at close time");
					}
				}
			}
		});
	}

	protected boolean prepare()
	{
		//
		//  Stop the speed monitor
		//
		
		progressTracker.stop();
		
		return true;
	}
	
	abstract protected void beginUpload();
	
	abstract protected void uploadChunk();
	
	abstract protected void commitUpload();

	protected void requestUploadStatus()
	{
    	UrlBuilder builder = new UrlBuilder(getBaseUrl());
    	
    	// With base A and id 42 this requests A/media_files/upload_status?upload_id=42 by GET with
    	// no extra headers.
    	builder.appendPath("/media_files/upload_status");
    	builder.appendParam("upload_id", uploadId);
    	
        URL url = builder.toUrl();
        
        HashMap<String, String> headers = new HashMap<String, String>();
        
        statusRequest = new DataDownload(url, headers);
		
        statusRequest.setTransfer(this);
		statusRequest.setListener(this.listener);
        
		statusRequest.setMethod("GET");
		statusRequest.enqueue();

		// Substate 8 makes a later resumeTransfer ask for the status again.
		substate = 8;
	}
	
	protected URL getMediaUrl() {
		UrlBuilder builder = new UrlBuilder(getBaseUrl());
		
		builder.appendPath("/media_files");
		builder.appendParam("upload_id", getPersistentId());
		return builder.toUrl();
	}

	abstract protected URL getChunkUrl(long offset);
	
	@Override
	public void pause()
	{
		super.pause();
		
		if (sessionRequest != null) sessionRequest.cancel();
		if (statusRequest != null) statusRequest.cancel();
	}
	
	@Override
	public void restart()
	{
		super.restart();
	}
	
	@Override
	public void resumeTransfer()
	{
		super.resumeTransfer();
		
		sessionExpiry   = HttpClientBase.getServerTime() - (10 * 60 * 1000L);
		sessionToken  = HttpClientBase.getRpcToken();
		
		updateChunkSize();
		
		loadImage();
		
		uploadUrl2 = buildFileName(requestType);
		
		openUploadFile();
		
        // 0 or 1 starts over, 2 sends the next chunk, 6 commits, and 3, 8 or 9 query the server's
        // status; any other value is only logged.
        switch (this.substate)
        {
        	case 0:
        	case 1:
            {
            	start();
            	break;
            }
            case 6:
            {
            	commitUpload();
            	break;
            }
        	case 2:
	    	{
	    		uploadChunk();
				break;
	    	}
        	case 3:
        	case 8:
        	case 9:
        	{
        		requestUploadStatus();
        		break;
        	}
        	default:
        	{
        		TagLogger.debug("RP-Transfer", "Unhandled restart substate " + this.substate);
        	}
        }
	}

	@Override
	public void cancel()
	{
		// The base class records the reason only when there is no session; sendCancel and the
		// request cancels run in every case.
		if (!hasSession()) super.cancelWithReason(1);

		sendCancel(1);
		
		if (sessionRequest != null) sessionRequest.cancel();
		if (statusRequest  != null) statusRequest.cancel();
	}
	
	@Override
	public void cancelWithReason(int canceledReason) {
		if (!hasSession()) super.cancelWithReason(canceledReason);
		
		sendCancel(canceledReason);

		if (sessionRequest != null) sessionRequest.cancel();
		if (statusRequest  != null) statusRequest.cancel();
	}
	
	@Override
	public void fail() {
		// Reports reason 1, the same code cancel uses.
		if (!hasSession()) super.failWithReason(1);

		sendCancel(1);

		if (sessionRequest != null) sessionRequest.cancel();
		if (statusRequest  != null) statusRequest.cancel();
	}
	
	@Override
	public void failWithReason(int failReason) {
		if (!hasSession()) super.failWithReason(failReason);
		
		sendCancel(failReason);

		if (sessionRequest != null) sessionRequest.cancel();
		if (statusRequest  != null) statusRequest.cancel();
	}
	
	//
	//  Tells the remote device once, on a separate thread, why the upload stopped.
	//

	private void sendCancel(final int canceledReason)
	{
		// Only the first call since start sends, and the request runs on a new thread so the
		// caller never waits on the network.
		if (!cancelSent) {
			cancelSent = true;
			new Thread() {
				@Override
				public void run() {
					// No upload id or no device means there is no server-side upload to address.
					if ((getPersistentId() == null) || (sourceDevice == null)) 
					{
						return;
					}

					URL url = getMediaUrl();

					TagLogger.debug("RP-Transfer", "cancel url: " + url.toString() + " from " + Thread.currentThread().getName());

					HashMap<String, String> map = new HashMap<String, String>();

					map.put("Content-Type", "application/json; charset=utf-8");
					
					// Reports the PUT and its headers to onUrlEvent before the connection opens.
					onUrlEvent("PUT", url, map);

		            String json = buildCancelJson(canceledReason);
					
					TagLogger.debug("RP-Transfer", "cancel: " + json);
		            
					byte[] requestBytes = json.getBytes();
					HttpURLConnection conn = null;
					
					try
					{
						conn = (HttpURLConnection)url.openConnection2();

						conn.setRequestMethod("PUT");
						conn.setDoOutput(true);
						conn.setFixedLengthStreamingMode(requestBytes.length);
						conn.addRequestProperty("Content-Length", Integer.toString(requestBytes.length));

						for (Map.Entry<String, String> entry : map.entrySet())
						{
							conn.addRequestProperty(entry.getKey(), entry.getValue());
						}
						
                    	OutputStream stream = conn.getOutputStream();
                    	
                    	stream.write(requestBytes);
                    	stream.flush();
                    	
						int responseStatus = conn.getResponseCode();
						
						// 204 counts as accepted; other codes and IO errors are only logged, and
						// disconnect runs either way.
						if (responseStatus != HttpURLConnection.HTTP_NO_CONTENT)
						{
							TagLogger.error("RP-Transfer", "Remote device refused the cancel request, code: " + responseStatus);
						}
					}
					catch (IOException ioe)
					{
						TagLogger.warn("RP-Transfer", "There was an error while canceling upload.", ioe);
					}
					finally
					{
						if (conn != null) conn.disconnect();
					}
		        }
			}.start();
		}
	}

	@Override
	public void terminate()
	{
		super.terminate();
		
		if (sessionRequest != null) sessionRequest.cancel();
	}
	
	@Override
	public void requeueDefault()
	{
		if (sessionRequest != null) sessionRequest.cancel();
			
		super.requeueDefault();
	}
	
	@Override
	public void resetForRetry()
	{
		hasher.setState(0, 0);
		// Rewinds to byte 0 with a fresh checksum before the base reset, so a retry re-sends and
		// re-hashes the whole file.
		uploadOffset = 0;
		
		super.resetForRetry();
	}
	
	@Override
	public String getPersistentId()
	{
		return uploadId;
	}

	protected void parseInitResponse()
	{
		// Cleared first so a body that fails to parse or lacks upload_id leaves it null; offset
		// defaults to 0 when absent and stays unchanged if parsing stops earlier.
		uploadId = null;
		
		String jsonString = sessionRequest.getContentType();
		
		try
		{
			JSONObject json = new JSONObject(jsonString);
			
			uploadId = json.getString("upload_id");
			uploadOffset = json.optLong("offset", 0);
		}
		catch (JSONException e)
		{
		}
	}
	
	protected void parseJsonResponse()
	{
		String jsonString = sessionRequest.getContentType();
		
		try
		{
			metadata = new JSONObject(jsonString);
		}
		catch (JSONException e)
		{
			metadata = null;
		}
	}
	
	@Override
	public void onCancelled(TransferTask2 request)
	{
		bytesTransferred = durationMs + request.getBytesTransferred();

		// Substate 2 sets 1.0 and 6 or 10 leave it alone; otherwise fileSize 1000 with 995 bytes
		// gives 0.995, capped to 0.99.
		switch (substate)
		{
            case 2:
			{
				progressFraction = 1.0f;
				break;
			}
            case 6:
            case 10:
            {
            	// do nothing
            	break;
            }
			default:
			{
				progressFraction = (fileSize > 0) ? ((float)bytesTransferred / fileSize) : 0.0f;
				progressFraction = Math.min(progressFraction, 0.99f);
				break;
			}
		}
	}
	
	@Override
	public int getTypeCode()
	{
		long bytesLeft = Math.max(fileSize - bytesTransferred, 0);
		int  bytesPerS = Math.round(progressTracker.getLongAverage());
		
		// Ceiling division: 1000 bytes left at 300 gives (1000 + 299) / 300 = 4; an average that
		// rounds to 0 gives 86,400.
		return (bytesPerS > 0) ? (int)((bytesLeft + bytesPerS - 1) / bytesPerS) : 24 * 60 * 60;
	}
	
	@Override
	public String toString()
	{
		return ((downloadUrl != null) ? ("Upload to " + downloadUrl.getSpec()) : super.toString());
	}

	public void setPendingBytes(long pendingBytes)
	{
		this.pendingBytes = pendingBytes;
		
		if (progressTracker != null)
		{
			// Larger pending counts lengthen the monitor's tick; openUploadFile passes the whole
			// file size.
			progressTracker.adjustSleepInterval(pendingBytes);
		}
	}

	public void addHashFields(JSONObject json) throws JSONException
	{
		if (hasher != null)
		{
            // Finishes the checksum over everything fed to the hasher so far, then writes its
            // value and algorithm name into json.
            hasher.finish();
			
            json.put("hashsum", hasher.getChecksumString());
            json.put("hashsum_type", hasher.getAlgorithm());
		}
	}
	
	@Override
	public ByteBuffer2 getProgressInfo()
	{
		return hasher;
	}

	private void compressThumbnail(Bitmap bitmap)
	{
		TagLogger.debug("RP-Transfer", "bitmap: " + bitmap.getWidth() + " x " + bitmap.getHeight());
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		bitmap.compress(UploadTransfer.compressFormat, 75, os);

		// Swapped in under bitmapLock, so a reader holding the same lock sees the old array or the
		// complete new one.
		synchronized (bitmapLock)
		{
			thumbnailData = os.toByteArray();
		}
	}

	protected void openUploadFile()
	{
		String path = mediaItem.getAssetUrl().getPath();
		
		File uploadFile = new File(path);
		
		try
		{
			randomAccessFile = new RandomAccessFile(uploadFile, "r");
		}
		catch (FileNotFoundException e)
		{
			// Reason 8 is other; fileSize is still read below, and File.length() gives 0 for a
			// missing file.
			failWithReason(8);
		}
		
		fileSize = uploadFile.length();
		
		setPendingBytes(fileSize);
	}
	
	protected int getNextChunkSize()
	{
		updateChunkSize();

		// Position of the offset inside its chunk: chunkSize 1000, offset 2500 and fileSize 2800
		// give 500, so min(500, 300) returns 300 and the chunk ends at the file's end.
		int availableInChunk = (int)(uploadOffset % chunkSize);
		
		return (int)Math.min(chunkSize - availableInChunk, fileSize - uploadOffset);
	}

	private String buildCancelJson(int canceledReason) {
		int api = 0;

		// Substate 1 or 4 gives init, 2 gives image, 6, 7 or 10 give commit, anything else gives
		// chunk.
		switch (substate) {
			case 2: api = 3; break;
			case 1: api = 1; break;
			case 4: api = 1; break;
			case 6:
			case 7:
			case 10: api = 4; break;
			default: api = 2; break;
		}

		String apiString = stageNames.get(api);
		String reasonString = cancelReasons.get(canceledReason);
		// HTTP 200 is sent as 0 and any other trackingInfo as is; substate 2, reason 2 and
		// trackingInfo 200 give reason [upload_timeout_reached], reason_api image and code 0.
		int code = trackingInfo != HttpURLConnection.HTTP_OK ? trackingInfo : 0;

		JSONObject o = new JSONObject();
		try {
			JSONArray a = new JSONArray();
			a.put(reasonString);
			o.put("reason", a);
			o.put("reason_api", apiString);
			o.put("reason_http_status_code", code);
		} catch (JSONException e) {}

		return o.toString();
	}

	@Override
	protected MediaItem createLibraryItem(String guid) {
		MediaItem item = super.createLibraryItem(guid);
		// Library items built here carry the uploaded file's size.
		item.setFileSize(fileSize);
		return item;
	}
}
