package com.altarel.IMP.transfermanager.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.ServerResponse;
import com.altarel.IMP.transfermanager.TransferTask2;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodeManager;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.Connectivity;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends the transfer to wrap the transcoding service of the Helix
 * 
 */

public class CloudUploadTranscodeTransfer extends CloudUploadTransfer implements HelixVideoTranscoder.TranscodingListener {
	private HelixVideoTranscoder.Profile mProfile;
	private File mTranscodeFile = null;
	private final Object mFileLock = new Object();
	private MdatLocator m_muxerInfo = null;
	private final Object m_muxerLock = new Object();
	/**
	 * -1 means no stop is pending and 5 means the transcode was canceled.
	 */
	private int m_transcodeStopReason = -1;
	/**
	 * Compared with mediaKind to tell whether any transcode state was saved.
	 */
	public static final int UNKNOWN_STATE_ORDINAL = HelixVideoTranscoder.State.STATE_UKNOWN.ordinal();
	private TranscodeManager.TranscodeSession m_transcodingTask;
	private HelixVideoTranscoder.State m_transcodeState = HelixVideoTranscoder.State.STATE_UKNOWN;
	private final Object m_stateLock = new Object();
	/** Size of the chunk being sent; -1 while none is ready. */
	private int m_chunkSize = -1;
	/** Offset the current upload run started at. */
	private long m_base;
	private boolean m_normalUploadForced = false;
	private boolean m_transcodedRetried = false;
	private static String tempFilePrefix = "transtempvid";
	private static final HashMap<String, Integer> boardNetworkMasks = new HashMap<String, Integer>();
	/** Used to prevent concurrent transcode sessions */
	private static boolean s_transcodingAllowed = true;

	static {
		boardNetworkMasks.put("smdk4x12", ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Constructor
	 */
	public CloudUploadTranscodeTransfer(Device device, MediaItem item, HelixVideoTranscoder.Profile profile) {
		super(device, item);
		this.mProfile = profile;
		initDefaults();
	}

	public CloudUploadTranscodeTransfer(Device device, MediaItem item, HelixVideoTranscoder.Profile profile, MediaItem resultItem) {
		super(device, item, resultItem);
		this.mProfile = profile;
		initDefaults();
	}

	/**
	 * mProfile stays null here and getProfile builds it from configuration on first use.
	 */
	public CloudUploadTranscodeTransfer(MediaItem mediaItem) {
		// This should be called only for restore
		super(mediaItem);
		initDefaults();
	}

	private static synchronized boolean isTranscodingAllowed() {
		return s_transcodingAllowed;
	}

	private static synchronized void setTranscodingAllowed(boolean allowed) {
		s_transcodingAllowed = allowed;
	}

	@Override
	public boolean refreshDevices() {
		// The static flag is false while any instance is transcoding, which keeps other transfers
		// from starting.
		return super.refreshDevices() && isTranscodingAllowed();
	}

	/**
	 * Each entry maps a board name, compared case-insensitively, to a network type that must equal
	 * the active network type. A missing network gives type -1.
	 */
	private static boolean isBoardTranscodeAllowed(String board) {
		Context context = AppContext.getInstance().getApplicationContext();
		NetworkInfo ni = Connectivity.getActiveNetworkInfo(context);
		final int type = (ni != null) ? ni.getType() : -1;
		for (Map.Entry<String, Integer> entry : boardNetworkMasks.entrySet()) {
			String key = entry.getKey();
			int value = entry.getValue();
			if (key.equalsIgnoreCase(board) && value == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets whether transcoding is enabled.
	 * 
	 * @return true if transcoding is enabled.
	 */
	public static boolean isTranscodingEnabled() {
		return AppConfig.getBoolean("pref_transcoding_enabled", true);
	}

	public static int getTranscodingProfile() {
		return (int) AppConfig.getLong("pref_transcoding_profile", HelixVideoTranscoder.Profile.ENHANCED.ordinal());
	}

	public static int getResizeMode() {
		return (int) AppConfig.getLong("pref_transcoding_resize", HelixVideoTranscoder.ResizeMode.FROM_PROFILE.ordinal());
	}

	public static HelixVideoTranscoder.Profile createProfile() {
		HelixVideoTranscoder.Profile profile = HelixVideoTranscoder.Profile.fromOrdinal(getTranscodingProfile());
		int mode = getResizeMode();
		// The stored resize value must be a valid ResizeMode ordinal. An out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		profile.setResizeMode(HelixVideoTranscoder.ResizeMode.values()[mode]);
		return profile;
	}

	public static boolean canTranscode() {
		boolean canTranscode = isTranscodingEnabled();
		if (canTranscode) {
			canTranscode = canDeviceTranscode();
		}
		if (canTranscode && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Rule out old devices
			canTranscode = false;
		}
		return canTranscode;
	}

	/**
	 * Matches by prefix only, so every transcode file in the movies cache directory is removed,
	 * whatever transfer created it.
	 */
	public static void deleteTempFiles() {
		/*
		 * Always attempt to delete orphaned transcode files.
		 */

		File[] files = getCacheDir().listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(tempFilePrefix);
			}
		});

		for (File file : files) {
			try {
				TagLogger.debug("RP-Transfer", "Deleting temporary file " + file.getAbsolutePath());
				file.delete();
			} catch (Exception e) {
				TagLogger.error("RP-Transfer", " Failed to delete a temporary file" + file.toString(), e);
			}
		}
	}

	@Override
	public String getMimeType() {
		String mimeType = "";
		// If the transcode is finished, report the path of the transcoded file
		if (this.isTranscodeFinished()) {
			synchronized (mFileLock) {
				if (mTranscodeFile != null) {
					mimeType = mTranscodeFile.getAbsolutePath();
				} else if (this.label != null) {
					mimeType = this.label;
				}
			}
		}
		return mimeType;

	}

	/**
	 * The ordinal returned here is matched back against State ordinals in
	 * getPreviousTranscodeState, so both depend on the State enum order.
	 */
	@Override
	public int getDefaultKind() {
		HelixVideoTranscoder.State state = this.getCurrentTranscodeState();
		TagLogger.debug("RP-Transfer", "getTranscodeStateInt for restoring the state: " + state);
		return state.ordinal();
	}

	@Override
	public int getProfileOrdinal() {
		return this.getProfile().ordinal();
	}

	/**
	 * @return the cacheDir
	 */
	private static File getCacheDir() {
		Context context = AppContext.getInstance().getApplicationContext();
		return ConfigManager2.getConfig().getExternalMoviesDirectory(context, true);
	}

	/**
	 * Turns off device transcoding.
	 */
	private static void disableDeviceTranscoding() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_device_can_transcode", false);
		editor.apply();
	}

	/**
	 * Determines whether we should transcode this asset.
	 */
	public static boolean shouldTranscode(MediaItem mediaItem, HelixVideoTranscoder.Profile profile) {
		// Check if locally available
		boolean shouldTranscode = false;
		boolean canTranscode;
		if (isCompressEnabled(profile)) {
			canTranscode = (mediaItem.getLocalFileLocation() & 8) != 0;
			final int mediaType = mediaItem.getMediaType();
			// Only video items are transcoded
			canTranscode = canTranscode && (mediaType & 0xff00) != 0;
			// A true result from isBoardTranscodeAllowed leaves shouldTranscode false.
			if (canTranscode && !isBoardTranscodeAllowed(Build.BOARD)) {
				// Check duration, to get the estimates of the file size ..
				try {
					long estimatedFileSize = estimateTranscodedSize(mediaItem, profile != null ? profile : createProfile());
					// A transcode starts only for an estimate of at least 4096 bytes, free space
					// above twice the source size, and a source more than twice the estimate. For
					// example, an estimate of 15,307,200 needs a source above 30,614,400. Any
					// exception from the estimate leaves the result false.
					if (estimatedFileSize >= 4096/*
												 * Something short is probably
												 * already small
												 */&& hasEnoughSpace(mediaItem)
							// No point doing this, unless its at least 2X smaller
							&& (mediaItem.getFileSize() > estimatedFileSize * 2)) {
						shouldTranscode = true;
					}
				} catch (Exception e) {
					/*
					 * If we are not able to estimate the file size, assume that we should not transcode.
					 */
					shouldTranscode = false;
				}
			}
		}
		return shouldTranscode;
	}

	/**
	 * @param profile
	 * @return true if desired transcoding profile is not NOCOMPRESS.
	 */
	private static boolean isCompressEnabled(HelixVideoTranscoder.Profile profile) {
		// A null profile falls back to the configured one.
		if (profile == null) {
			profile = createProfile();
		}
		return profile != HelixVideoTranscoder.Profile.NOCOMPRESS;
	}

	public HelixVideoTranscoder.Profile getProfile() {
		if (mProfile == null) {
			// Lazily create the profile.
			mProfile = createProfile();
		}
		return mProfile;
	}

	public void setProfile(HelixVideoTranscoder.Profile profile) {
		this.mProfile = profile;
	}

	@Override
	public void start() {
		TagLogger.debug("RP-Transfer", "starting transcoding ");
		if (!m_normalUploadForced) {
			// Enter the transcoding substate
			this.substate = 1;
			startOrResumeTranscode(/* setTranscodingFile */false);

		} else {
			super.start();
		}
	}

	@Override
	public void resumeTransfer() {
		TagLogger.debug("RP-Transfer", "RE-starting transcoding ");
		if (!m_normalUploadForced) {
			boolean setTranscodingFile = false;
			// A saved finished transcode is reused through label. Otherwise startOrResumeTranscode
			// starts a new one.
			if (mediaKind != UNKNOWN_STATE_ORDINAL) {
				if (isTranscodeFinished()) {
					TagLogger.debug("RP-Transfer", " CloudUploadTranscodeTransfer setting previous upload file ");
					// Set File  to the upload label param
					setTranscodingFile = true;
					setTranscodeFile(label);
				} else {
					TagLogger.error("RP-Transfer", " The transcode needs to be restarted...! ");
				}
			} else {
				TagLogger.warn("RP-Transfer", "CloudUploadTranscodeTransfer initializing with the UNDEFINED_TRANSCODING_STATE, should not really happen");
			}
			startOrResumeTranscode(setTranscodingFile);

		} else {
			super.start();
		}
	}

	@Override
	public void pause() {
		// Transcode cleanup runs before the base class changes the transfer state. Every stop path
		// below follows the same order.
		cancelTranscodeAndReset();
		super.pause();

	}

	@Override
	public void restart() {
		TagLogger.error("RP-Transfer", "CloudUploadTranscodeTransfer needs to ovewrite pause ");
		super.restart();
	}

	@Override
	public void terminate() {
		TagLogger.debug("RP-Transfer", "stopping transcode");
		cancelTranscodeAndReset();
		super.terminate();
	}

	@Override
	public void cancel() {
		TagLogger.debug("RP-Transfer", "cancelling transcode");
		cancelTranscodeAndReset();
		super.cancel();
	}

	@Override
	public void cancelWithReason(int reason) {
		TagLogger.debug("RP-Transfer", "cancelling transcode with reason " + reason);
		cancelTranscodeAndReset();
		super.cancelWithReason(reason);
	}

	@Override
	public void fail() {
		TagLogger.debug("RP-Transfer", "errorCancel");
		cancelTranscodeAndReset();
		super.fail();
	}

	@Override
	public void failWithReason(int reason) {
		TagLogger.debug("RP-Transfer", "error cancel  with reason " + reason);
		cancelTranscodeAndReset();
		super.failWithReason(reason);
	}

	@Override
	public void requeue(boolean retryImmediately) {
		TagLogger.debug("RP-Transfer", "reschedule reset: " + retryImmediately);
		// Always marks the transfer restored. rescheduleWithFlags is the way to requeue without
		// that.
		restored = true;
		super.requeue(retryImmediately);
	}

	private void rescheduleWithFlags(boolean immediate, boolean restored) {
		this.restored = restored;
		super.requeue(immediate);
	}

	@Override
	public boolean isFinished() {
		boolean finished = false;
		// While a stop reason is set, the base class is not consulted, and any reason other than 5
		// reports not finished.
		if (m_transcodeStopReason != -1) {
			// 5 marks a canceled transcode
			if (m_transcodeStopReason == 5) {
				finished = true;
			}

		} else {
			finished = super.isFinished();
		}
		return finished;
	}

	@Override
	public boolean usesProgressTicker() {
		return true;
	}

	/**
	 * Reports true only while a live task exists and its last notified state is TRANSCODING.
	 */
	public boolean isTranscoding() {
		if (m_transcodingTask != null) {
			synchronized (m_stateLock) {
				return m_transcodeState == HelixVideoTranscoder.State.STATE_TRANSCODING;
			}
		}
		return false;
	}

	@Override
	public int getTargetWidth() {
		// Output dimensions come from the transcoder only while transcoding or finished. Otherwise
		// the base class supplies them.
		synchronized (mFileLock) {
			HelixVideoTranscoder transcoded = null;
			if ((m_transcodeState == HelixVideoTranscoder.State.STATE_TRANSCODING || m_transcodeState == HelixVideoTranscoder.State.STATE_FINISHED)
					&& m_transcodingTask != null && (transcoded = m_transcodingTask.getTranscoder()) != null) {
				return transcoded.getWidth();
			}
		}
		return super.getTargetWidth();
	}

	@Override
	public int getTargetHeight() {
		synchronized (mFileLock) {
			HelixVideoTranscoder transcoded = null;
			if ((m_transcodeState == HelixVideoTranscoder.State.STATE_TRANSCODING || m_transcodeState == HelixVideoTranscoder.State.STATE_FINISHED)
					&& m_transcodingTask != null && (transcoded = m_transcodingTask.getTranscoder()) != null) {
				return transcoded.getHeight();
			}
		}
		return super.getTargetHeight();
	}

	/**
	 * Called by a device to signal that it can accept this transfer. If transcoding is in progress, switch to a regular upload.
	 */
	public void notifyDevice() {
		// A plain upload is forced and requeued at once. A transcode result that arrives later is
		// ignored.
		if (isTranscoding()) {
			// Switch over to regular upload and ignore the completed
			// transcoding.
			m_normalUploadForced = true;
			this.requeue(true);
		}
	}

	public boolean shouldWaitForTranscode() {
		final boolean finished = this.isFinished();
		// True only while the transcode is unfinished and the transfer itself has not finished.
		return !isTranscodeFinished() ? !finished : false;
	}

	@Override
	protected void openUploadFile() {

		boolean needToFallToBase = true;
		/* Handle the transcoded file functionality */
		if (isTranscodingOrFinished()) {
			final File transcodeFile = this.getTranscodeFile();
			if (transcodeFile != null) {
				try {
					// We need to get the size of the file as well
					randomAccessFile = new RandomAccessFile(transcodeFile, "r");
					needToFallToBase = false;
				} catch (FileNotFoundException e) {
					this.failWithReason(8);
					TagLogger.error("RP-Transfer", "prepareUploadFile failed reverting to base");
				}
				if (needToFallToBase == false) {
					fileSize = transcodeFile.length();
					setPendingBytes(fileSize);
					// We need to set the file byte size first of all !!!!
					TagLogger.debug("RP-Transfer", "Updated the file size on the prepareUploadFile");
				}
			}
		}

		if (needToFallToBase) {
			TagLogger.debug("RP-Transfer", "Calling base prepareUploadFile");
			super.openUploadFile();
		}
	}

	/***************************************************************
	 * 
	 * Override the upload content , and call the super.uploadContent for the new transcode file
	 * 
	 ***************************************************************/

	@Override
	protected synchronized void startUpload() {
		boolean errored = false;
		File mTranscodeFile = null;

		/* Handle the transcoded file functionality */
		if (isTranscodingOrFinished()) {

			try {
				// BLOCK here until the transcode has started to write data and we have at least a chunk available!
				waitForTranscodeData();
				mTranscodeFile = this.getTranscodeFile();
				// We need to get the size of the file as well
				randomAccessFile = new RandomAccessFile(mTranscodeFile, "r");
				TagLogger.debug("RP-Transfer", "CloudUploadTranscodeTransfer.uploadContent using the  randomAccessFile: " + mTranscodeFile.getAbsolutePath());

			} catch (Exception e) {
				TagLogger.error("RP-Transfer", "Could not access the transcoded file", e);
				errored = true;
			}

			if (errored) {
				// According to our convention this state has already been handled, therefore we need to avoid
				// duplicate processing of this state
				TagLogger.error("RP-Transfer", "Could not access the transcoded file, failing the upload.");
				HelixVideoTranscoder.State state = this.getCurrentTranscodeState();
				// These three states are already acted on in onStateChanged, which resets files
				// and may requeue. Calling onError for them as well would requeue twice.
				if (state != HelixVideoTranscoder.State.STATE_CANCELED && state != HelixVideoTranscoder.State.STATE_ERROR_NOT_ENOUGH_RESOURCES
						&& state != HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
					/* The state does not ensure the onError handling */
					onError(null, new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
				} else {
					/* This state has already been handled */
					TagLogger.info("RP-Transfer", "The state " + state + " is already handled in the event handler, hence we should not handle it again");
				}
			} else {
				if (!this.isTranscodeFinished()) {
					// Grab an estimate of the file size .
					fileSize = estimateTranscodedSize(mediaItem, this.getProfile());
					setPendingBytes(fileSize);
				} else {
					// We need to set the file byte size first of all !!!!
					fileSize = mTranscodeFile.length();
					setPendingBytes(fileSize);
				}
				// Continue from the current upload offset
				m_base = uploadOffset;
				if (uploadOffset != 0) {
					try {
						randomAccessFile.seek(uploadOffset);
					} catch (IOException e) {
						TagLogger.error("RP-Transfer", " Could not determine the the file size");
						onError(null, new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
					}
				}

				// all pieces in place; start async upload handling,
				// note that upload does not occur synchronously;
				progressTracker.setLastBytes(uploadOffset);

				TagLogger.debug("RP-Transfer", "Starting upload of " + mediaItem.getAssetUrl().getFilePath());

				TagLogger.debug("RP-Transfer", "total size =  " + fileSize);
				if ((hasher != null && (0 != hasher.getLength()))) {
					TagLogger.info("RP-Transfer", "transfer upload content is initially :" + hasher.getLength());
				}
				TagLogger.info("RP-Transfer", "----sending first chunk-----");
				uploadNextChunk();

			}
		} else {
			TagLogger.debug("RP-Transfer", " CloudUploadTranscodeTransfer.uploadContent resorting to base function ");
			super.startUpload();
		}

	}

	/*************************************************************
	 * 
	 * Over-ride the beginwork to drop any transcoded files first
	 * 
	 *************************************************************/
	@Override
	protected void beginUpload() {
		// Any earlier transcode file and locator are dropped before the base upload begins.
		resetTranscodeFiles(true);
		super.beginUpload();

	}

	/*************************************************************
	 * 
	 * Over-ride buildInitBody
	 * 
	 */
	@Override
	protected String buildInitBody() {
		return buildMetadataJson(!m_normalUploadForced);
	}

	@Override
	protected void initDefaults() {

		super.initDefaults();
		// Start in the uploading substate
		substate = 0;
	}

	@Override
	protected String buildCommitBody() {
		boolean strict = false;
		MdatLocator media = null;
		// A locator with strict checking is sent only when a finished transcode was uploaded. A
		// forced plain upload commits without one.
		if (isTranscodeFinished() && !m_normalUploadForced) {
			strict = true;
			media = this.getMuxerInfo();
		}
		return super.buildJsonBody(media, strict);
	}

	/*************************************************
	 * 
	 * Waits for enough transcoded data before sending the chunk; this may block.
	 * 
	 * @param chunkSize
	 * @return
	 */
	@Override
	protected synchronized int sendCancel(int chunkSize) {
		int statusCode = -1;
		// Take care if we are still sending the last chunk of the file .
		boolean isFinished = this.isTranscodeFinished();
		// Waiting and chunk selection apply only while a transcode is still producing data.
		if (isTranscodingOrFinished() && !isFinished) {
			TagLogger.debug("RP-Transfer", "sendChunk, the state is :" + getCurrentTranscodeState());
			m_chunkSize = -1;
			if (!isFinished()) {
				try {
					waitForTranscodeData();

				} catch (Exception e) {
					this.onError(sessionRequest, new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
					return statusCode;
				}

				// A chunk size of -1 means the caller has not chosen one, so it is computed here.
				if (chunkSize == -1) {
					// Now calculate the next chunk size, only if we are not already using it as a pre-condition for
					// the upload
					m_chunkSize = getNextChunkSize();
				} else {
					m_chunkSize = chunkSize;
				}
				// The initial checksum correction is tried before each chunk until a locator has
				// been built.
				if (m_chunkSize > 0) {
					if (m_muxerInfo == null) {
						correctInitialChecksum();
					}
				}
			}
		}
		statusCode = super.sendCancel(chunkSize);
		return statusCode;
	}

	/**
	 * Blocks until enough transcoded data is available for the next chunk.
	 */
	private synchronized void waitForTranscodeData() throws Exception {
		int timeoutCount = 0;
		// First of all , we need to check if this is the case
		if (isTranscodeFinished() == false) {
			long previousTranscodeSize = 0;
			while (timeoutCount < 30) {
				// We also need to make sure that the stop is not in progress NOW
				if (isTranscodingOrFinished() == false) {
					TagLogger.error("RP-Transfer", "waitForTranscodeData: transcode is not due to call transcodeAvailable()...");
					throw new Exception(" Error state in the waitForTranscodeData");
				}
				// Find out our condition and set to false if we are lucky
				boolean wait = true;
				if (shouldWaitForTranscode() == false) {
					TagLogger.debug("RP-Transfer", "waitForTranscodeData: Succesfully waited for transcode to complete or to be cancled calling sendChunk");
					break;
				}

				// Expect at least 2 MB, or the next chunk size if it is larger
				long expectedChunkSize = 2097152;
				// The wait polls every 200 ms and gives up after 30 polls with no growth of the
				// transcoded file, so about 6 seconds without new data. Any growth resets the
				// counter. The whole loop runs under the instance monitor, including the sleeps,
				// so other synchronized methods of this transfer block until it returns.
				long nextChunkSize = getNextChunkSize();
				if (nextChunkSize > 2097152) {
					expectedChunkSize = nextChunkSize;
				}
				// So the expected chunk size needs to be added to the upload offset to allow us to know if we really have enough data
				// or for the entire upload to settle
				long chunkReach = expectedChunkSize + uploadOffset;
				long transcodeFileSize = 0;
				try {
					transcodeFileSize = this.getTranscodeFile().length();
				} catch (Exception e) {
					// Handle files as non existent
					TagLogger.debug("RP-Transfer", "waitForTranscodeData: transcoded file was not created yet");
				}
				if (transcodeFileSize > 0 && chunkReach > 0) {
					if (chunkReach >= transcodeFileSize) {
						wait = true;
						TagLogger.verbose("RP-Transfer", "waitForTranscodeData: chunk reach is more than the current file size: " + transcodeFileSize);
					} else {
						wait = false;
					}

				} else {
					wait = true;
					// If we cannot make up our minds, we might as well go into the wait as well
					TagLogger.verbose("RP-Transfer", "waitForTranscodeData: defaulting to wait in case we have no file size: " + transcodeFileSize);
				}

				if (transcodeFileSize > previousTranscodeSize) {
					TagLogger.verbose("RP-Transfer", "waitForTranscodeData: resetting wait counter more data transcoded..");
					timeoutCount = 0;
				}

				// Check the situation in the end , where we are approaching the end of the transfer and completion of the child task
				if (wait == false) {
					// Now to account the last chunk, check if the estimates are accurate
					// We estimate of course that this is the last chunk, so just to be sure test if we are approaching the estimated file size
					if ((transcodeFileSize > 0 && chunkReach > 0) && fileSize > 0 && ((expectedChunkSize + transcodeFileSize) > fileSize)) {
						// We stay in the loop for the last chunk if the
						// estimates are not quite right
						wait = true;
						TagLogger.verbose("RP-Transfer", "waitForTranscodeData: towards the end out estimates were not quite right fileSize - currentFileSize = " + (fileSize - transcodeFileSize));
					}
				}

				// Exit the loop
				if (!wait) {
					TagLogger.debug("RP-Transfer", "waitForTranscodeData:  we have data , so no longer needed to wait, currentFileSize = " + transcodeFileSize + " chunkReach = " + chunkReach);
					break;
				}

				// Now wait for attempt to wait for next timeslot
				try {
					// 2 marks waiting for chunk data
					enterWaiting(2);
					Thread.sleep(200);
					timeoutCount++;
					previousTranscodeSize = transcodeFileSize;
				} catch (InterruptedException e) {
					TagLogger.debug("RP-Transfer", "waitForTranscodeData: Aborting wait due to iterrupt exception");
					// We want to terminate this properly
					break;
				}
			}

			if (timeoutCount >= 30) {
				TagLogger.error("RP-Transfer", "waitForTranscodeData: Timeout for the wait for the data for the SendChunk.");
				throw new Exception(" waitForLastChunk: timed out");
			}
			leaveWaiting();
		}
	}

	/**
	 * Gets whether we should transcode at all.
	 */
	private static boolean canDeviceTranscode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
			return prefs.getBoolean("pref_device_can_transcode", true);
		}
		return false;
	}

	/**
	 * Chunks end on part boundaries: the size is the smaller of the bytes up to the next multiple
	 * of chunkSize and the bytes left. For example, part 5,242,880 at offset 6,000,000 gives
	 * 5,242,880 - 757,120 = 4,485,760. While still transcoding, the result is rounded down to a
	 * multiple of 4, so 4,485,761 would become 4,485,760.
	 */
	@Override
	protected synchronized int getNextChunkSize() {
		updateChunkSize();
		
		// How many bytes are remaining to offset
		// The code below is important as it ensures that the correct upload
		// offset is maintained to keep with the multi-part rules
		int remainingBytesToOffset = (int) (uploadOffset % chunkSize);
		// The number of bytes we will send with the next chunk
		int numberOfBytesToSend = (int) Math.min(chunkSize - remainingBytesToOffset, fileSize - uploadOffset);

		// While still transcoding, round the chunk size down to a multiple of 4
		if (isTranscodeFinished() || m_normalUploadForced) {
			TagLogger.debug("RP-Transfer", "Transcode finished, chunk size = " + numberOfBytesToSend);
		} else if ((numberOfBytesToSend != 0)) {
			numberOfBytesToSend = (numberOfBytesToSend / 4) * 4;
			TagLogger.debug("RP-Transfer", "Rounding chunk size to " + numberOfBytesToSend);
		}
		return numberOfBytesToSend;
	}

	/**
	 * @param mediaItem
	 *            the given media item
	 * @return true if we have enough space to transcode the file.
	 */
	private static boolean hasEnoughSpace(MediaItem mediaItem) {
		boolean hasEnoughSpace = false;
		StatFs stat = new StatFs(getCacheDir().getPath());
		// Block count and block size are widened to long before multiplying so large volumes do
		// not overflow int. A 500,000,000-byte source needs more than 1,000,000,000 bytes free.
		long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		// Approximate the transcoded file size by the original file size
		if (bytesAvailable > mediaItem.getFileSize() * 2.0f) {
			hasEnoughSpace = true;
		}
		if (!hasEnoughSpace) {
			TagLogger.info("RP-Transfer", "Not enough space to do transcoding ");
		}
		return hasEnoughSpace;
	}

	/**
	 * Estimates the transcoded file size based on the asset duration and target profile.
	 * 
	 * @param mediaItem
	 *            the given media item
	 * @param profile
	 *            the encoding profile
	 * @return the estimated transcoded file size
	 */
	public static long estimateTranscodedSize(MediaItem mediaItem, HelixVideoTranscoder.Profile profile) {
		long size;
		final double duration = mediaItem.getPlaybackDuration();
		// Without a positive duration, the file size is scaled by the bit-rate ratio to HD1080P.
		// For example, a 100,000,000-byte file at half the HD1080P rate estimates 50,000,000.
		if (duration > 0) {
			// Size is 5 KiB per unit of duration plus bit rate times duration over 8. For example,
			// duration 60 and bit rate 2,000,000 give 307,200 + 15,000,000 = 15,307,200.
			size = (long) (duration * 5 * 1024);
			size += (long) (profile.getBitrate() * duration / 8);
		} else {
			// Just scale from a 1080p video
			size = (mediaItem.getFileSize() * profile.getBitrate()) / HelixVideoTranscoder.Profile.HD1080P.getBitrate();
		}
		TagLogger.debug("RP-Transfer", "Estimated file size = " + size);
		return size;
	}

	/**
	 * A finished transcode whose file still exists is reused instead of starting a new one.
	 */
	private synchronized void startOrResumeTranscode(boolean setTranscodingFile) {
		// If our previous transcode was finished and the file exists, lets just
		// skip this.
		boolean needsToStartNewTranscode = !isTranscodeFinished() || !this.getTranscodeFile().exists();

		if (needsToStartNewTranscode == false) {
			TagLogger.debug("RP-Transfer", "transcode: Not starting new transcode since we already have one available. ");
			// We need here to tell the device to contiue as well
			if (setTranscodingFile == false) {
				// Only start when in the transcoding (1) or uploading (0) substate
				if (substate == 1 || substate == 0) {
					TagLogger.debug("RP-Transfer", "transcode: Calling the start upload. ");
					startBaseUpload();
				}
			} else {
				// This is the restart scenario from a pause, you need to restore the index and the other variables, in order to proceed
				// Don't set the uploading state there ..
				TagLogger.debug("RP-Transfer", "transcode:  restoring our internal variables");
				// On resume from a saved label, the length and checksum are recomputed before the
				// base transfer resumes.
				this.finalizeTranscodedFile();
				TagLogger.debug("RP-Transfer", "transcode:  calling restart on super");
				super.resumeTransfer();
			}
		}

		// The static flag is cleared before the session is created, so refreshDevices on every
		// other transfer returns false while this transcode runs. It is set back here only if
		// creation fails. Otherwise onStateChanged or cancelTranscodeWithState sets it back.
		if (needsToStartNewTranscode) {
			// Disable transcoding on all transfer tasks.
			setTranscodingAllowed(false);
			// Enter the transcoding substate
			this.substate = 1;
			boolean errored = false;
			try {
				TagLogger.debug("RP-Transfer", "transcode: Starting new transcode.. ");
				String absFileUrl = mediaItem.getAssetUrl().getFilePath();
				File filePath = new File(absFileUrl);
				m_transcodingTask = TranscodeManager.getInstance().createSession(filePath, createTranscodeFile(), this.getProfile(), null, this);
			} catch (Exception e) {
				TagLogger.error("RP-Transfer", "Transcoding failed, retrying", e);
				errored = true;
			}
			if (errored) {
				// Notify state that we failed
				onError(sessionRequest, new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
				// Allow transcoding again
				setTranscodingAllowed(true);
			}
		}
	}

	@Override
	public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
		TagLogger.info("RP-Transfer", "---------------------------------------------------");
		TagLogger.info("RP-Transfer", "---------TRANSCODING COMPLETED  " + state + " -------------");
		TagLogger.info("RP-Transfer", "---------------------------------------------------");
		// finalizeTranscodedFile must run before the state becomes FINISHED. Once it is FINISHED,
		// chunk sizing stops rounding, waiting stops, and the upload size is taken as final, so
		// the real length and checksum correction have to be in place first.
		if (state == HelixVideoTranscoder.State.STATE_FINISHED) {
			finalizeTranscodedFile();
			TagLogger.verbose("RP-Transfer", "Transcode completed sucessfully");
			setTranscodeState(HelixVideoTranscoder.State.STATE_FINISHED);
		} else if (state == HelixVideoTranscoder.State.STATE_CANCELED) {
			TagLogger.verbose("RP-Transfer", "Transcode was canceled");
			resetTranscodeFiles(true);
		} else if (state == HelixVideoTranscoder.State.STATE_ERROR_NOT_ENOUGH_RESOURCES) {
			// Running out of resources and finding no transcode needed both drop the file, force a
			// plain upload and requeue at once with restored set to false.
			TagLogger.verbose("RP-Transfer", "Transcode failed since we do not have enough resouces");
			resetTranscodeFiles(true);
			m_normalUploadForced = true;
			rescheduleWithFlags(true, false);
		} else if (state == HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
			TagLogger.verbose("RP-Transfer", "Transcode was not necessary - finished");
			resetTranscodeFiles(true);
			m_normalUploadForced = true;
			rescheduleWithFlags(true, false);
		} else {
			// set the error flag here if we have failed
			TagLogger.verbose("RP-Transfer", "Transcode failed with status:" + state);
			resetTranscodeFiles(true);
			// This persists pref_device_can_transcode as false, so canTranscode returns false from
			// then on.
			if (state == HelixVideoTranscoder.State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE) {
				disableDeviceTranscoding();
			}
			TagLogger.verbose("RP-Transfer", "Trying the upload again: " + state);
			onError(sessionRequest, new TranscodingException(state));
		}
		// Enable transcoding
		setTranscodingAllowed(true);
	}

	@Override
	public void onStateNotified(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
		// only set the state if not finished
		if (state != HelixVideoTranscoder.State.STATE_FINISHED) {
			setTranscodeState(state);
		}
		// The base upload starts as soon as transcoding begins, so upload and transcode run at the
		// same time. waitForTranscodeData keeps the upload behind the transcoder.
		if (state == HelixVideoTranscoder.State.STATE_TRANSCODING) {
			TagLogger.info("RP-Transfer", "---------------------------------------------------");
			TagLogger.info("RP-Transfer", "---------TRANSCODING STARTED     ----------------");
			TagLogger.info("RP-Transfer", "---------------------------------------------------");
			TagLogger.debug("RP-Transfer", "transcode: Transcoding indicated we are transcoding.");
			TagLogger.verbose("RP-Transfer", "transcode file source: " + transcoder.getInputFile().toString() + " size: " + transcoder.getInputFile().length());
			startBaseUpload();
		}
	}

	@Override
	public void onProgress(float progress, HelixVideoTranscoder transcoder) {
		long currentTranscodeSize = 0;
		try {
			currentTranscodeSize = this.getTranscodeFile().length();
		} catch (Exception e) {
			// Handle files as non existent
			TagLogger.info("RP-Transfer", "onProgressChanged: transcoded file was not created yet");
		}
		// Only readjust the estimate between 4% and 98% progress
		if (currentTranscodeSize > 0 && (progress < 98) && (progress > 4)) {
			/*
			 * Transcoded file size estimation: the resultant file size is roughly proportional to the progress of transcoding. So if r is
			 * the "percent progress" and mTranscodedFileSize is the current size of the transcoded file, the final size is estimated as
			 * mTranscodedFileSize * 100 / r
			 */
			float newSize = currentTranscodeSize * 100 / progress;
			// For example, 30,000,000 bytes written at progress 25 gives a new total of
			// 120,000,000. The estimate is adjusted only while progress is strictly between 4 and
			// 98.
			TagLogger.debug("RP-Transfer", "onProgressChanged: readjusting the file size from: " + newSize + " to: " + fileSize + " at progress " + progress);
			fileSize = (long) newSize;
			setPendingBytes(fileSize);
		}
	}

	/*****************************************************************************
	 * 
	 * Starts the upload handled by the base class
	 * 
	 ****************************************************************************/

	private synchronized void startBaseUpload() {
		// Now lets call the super.Start()
		TagLogger.debug("RP-Transfer", "startUpload calling super.start().. ");
		super.start();
	}

	/**
	 * Returns the same file while one is set. The name must start with tempFilePrefix so
	 * deleteTempFiles can find orphans.
	 */
	private synchronized File createTranscodeFile() throws IOException {
		synchronized (mFileLock) {
			if (mTranscodeFile == null) {
				String suffix = "." + mediaItem.getAssetUrl().getExtension();
				mTranscodeFile = new File(getCacheDir(), tempFilePrefix + "_" + getProgressInfo() + suffix);
			}
		}
		return mTranscodeFile;
	}

	private void setTranscodeFile(String path) {
		synchronized (mFileLock) {
			mTranscodeFile = new File(path);
		}
	}

	private File getTranscodeFile() {
		synchronized (mFileLock) {
			return mTranscodeFile;
		}
	}

	/**
	 * With no live task, only a saved FINISHED or FINISHED_NO_TRANSCODING_NEEDED is honoured. Any
	 * other saved state reads as UNKNOWN, so a restored transfer starts a new transcode.
	 */
	private HelixVideoTranscoder.State getCurrentTranscodeState() {
		HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_UKNOWN;
		if (m_transcodingTask != null) {
			synchronized (m_stateLock) {
				state = m_transcodeState;
			}
		} else if (mediaKind != UNKNOWN_STATE_ORDINAL) {
			// Important here is that we want to account for the case that we might be in a state where we are finished or we have no transcoding needed
			// and we onlt have the file for the final state
			HelixVideoTranscoder.State previous = this.getPreviousTranscodeState();
			if (previous == HelixVideoTranscoder.State.STATE_FINISHED || previous == HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
				state = previous;
			}

		}
		return state;
	}

	private void setTranscodeState(HelixVideoTranscoder.State newState) {
		synchronized (m_stateLock) {
			m_transcodeState = newState;
		}
	}

	private HelixVideoTranscoder.State getPreviousTranscodeState() {
		// Handle the restore scenario so that we make sure this is read already from the perspective to handle this
		HelixVideoTranscoder.State result = HelixVideoTranscoder.State.STATE_FAILED;
		// An ordinal that matches no State yields STATE_FAILED.
		if (mediaKind != UNKNOWN_STATE_ORDINAL) {
			for (HelixVideoTranscoder.State state : HelixVideoTranscoder.State.values()) {
				if (state.ordinal() == mediaKind) {
					result = state;
					break;
				}
			}
		}
		TagLogger.debug("RP-Transfer", "getting previous transcoding state: " + result);
		return result;
	}

	/**
	 * Decides whether the upload reads the transcoded file rather than the source.
	 */
	private boolean isTranscodingOrFinished() {

		// We'd also better check if the last stored state was a finished state
		HelixVideoTranscoder.State state = getCurrentTranscodeState();

		return state == HelixVideoTranscoder.State.STATE_TRANSCODING || state == HelixVideoTranscoder.State.STATE_FINISHED;

	}

	private boolean isTranscodeFinished() {
		// We'd also better check if the last stored state was a finished state
		HelixVideoTranscoder.State state = getCurrentTranscodeState();
		return state == HelixVideoTranscoder.State.STATE_FINISHED;

	}

	private void cancelTranscodeAndReset() {
		cancelTranscodeWithState(0);
	}

	/**
	 * Setting the stop reason to 5 makes isFinished report true until resetTranscodeFiles clears
	 * it to -1. A task that is TRANSCODING or IDLE is only asked to cancel, and the file cleanup
	 * and re-enabling happen in onStateChanged on CANCELED. Only state 1 forces deletion of a
	 * finished file. Any other value keeps it so a resumed transfer can upload it.
	 */
	private void cancelTranscodeWithState(int state) {
		// Mark the transcode as canceled (5)
		m_transcodeStopReason = 5;
		synchronized (this) {
			if (m_transcodingTask != null) {
				HelixVideoTranscoder.State state2 = m_transcodingTask.getState();
				if ((state2 == HelixVideoTranscoder.State.STATE_TRANSCODING) || (state2 == HelixVideoTranscoder.State.STATE_IDLE)) {
					// Transcoding or idle
					TagLogger.error("RP-Transfer", " Canceling transcode since it is active", new Exception());
					TranscodeManager.getInstance().cancelSession(m_transcodingTask);
				} else {
					TagLogger.debug("RP-Transfer", "Not calling mTranscodingTask.cancel() transcode since it is NOT active");
					if (state == 1) {
						resetTranscodeFiles(true);
					} else {
						resetTranscodeFiles(false);
					}
					setTranscodingAllowed(true);
				}
				// With the task dropped, getCurrentTranscodeState falls back to mediaKind.
				m_transcodingTask = null;
			} else {
				TagLogger.debug("RP-Transfer", "Not calling mTranscodingTask.cancel() transcode since we have no transcoding task");
				resetTranscodeFiles(state == 1);
				setTranscodingAllowed(true);
			}
		}
	}

	/**
	 * An existing locator without initial bytes gets a final-offset search. If that fails, device
	 * transcoding is disabled and null is returned, and buildCommitBody then sends no locator.
	 */
	private synchronized MdatLocator getMuxerInfo() {
		boolean correctedCheckSum = false;
		if (m_muxerInfo == null) {
			File finished = this.getTranscodeFile();
			if (finished.exists()) {
				m_muxerInfo = new MdatLocator(finished);
			}
		} else if (m_muxerInfo.getInitialBytes() == null) {
			correctedCheckSum = true;
		}
		if (correctedCheckSum) {
			if (m_muxerInfo.findFinalOffset() == -1) {
				// We need to switch off transcoding if the muxer is the problem.
				TagLogger.error("RP-Transfer", "This device muxer does not supports transcoding, we are turning it off permanetly");
				disableDeviceTranscoding();
				m_muxerInfo = null;
			}
		}

		return m_muxerInfo;
	}

	private void finalizeTranscodedFile() {
		try {
			fileSize = this.getTranscodeFile().length();
			setPendingBytes(fileSize);
			TagLogger.verbose("RP-Transfer", "Setting the final transcoded file size to " + fileSize);
			correctFinalChecksum();
		} catch (Exception e) {
			TagLogger.error("RP-Transfer", "Failed to set the final file length");
		}
	}

	/**
	 * The hash is corrected only when correctInitialChecksum has already recorded first bytes.
	 * Otherwise the offset is located and hasher is left untouched. If no final offset is found,
	 * device transcoding is switched off in preferences.
	 */
	private MdatLocator correctFinalChecksum() {
		boolean correctCheckSum = false;
		synchronized (m_muxerLock) {
			if (m_muxerInfo != null) {
				if (m_muxerInfo.getFirstBytes() != null) {
					correctCheckSum = true;
				}
			}
			if (m_muxerInfo == null) {
				File finished = this.getTranscodeFile();
				if (finished.exists()) {
					m_muxerInfo = new MdatLocator(finished);
				}
			}
			// Attempt to determine the final position
			if (m_muxerInfo.findFinalOffset() == -1) {
				// We need to switch off transcoding if the muxer is the problem.
				TagLogger.error("RP-Transfer", "This device muxer does not supports transcoding, we are turning it off permanetly");
				disableDeviceTranscoding();
				m_muxerInfo = null;
			} else if (correctCheckSum) {
				long offset = m_muxerInfo.getOffset();
				byte[] bytes = m_muxerInfo.getInitialBytes();
				int len = bytes.length;
				if (hasher != null) {
					hasher.addChunk(bytes, len, offset);
					TagLogger.debug("RP-Transfer", "Corrected the final check sum!");
				}
			} else {
				TagLogger.debug("RP-Transfer", "Located the bytes to change, but not correcting the final checksum!");
			}
		}

		return m_muxerInfo;
	}

	/**
	 * This runs only while no muxer info exists. If no first offset is found, m_muxerInfo stays
	 * null so the next chunk tries again.
	 */
	private void correctInitialChecksum() {
		synchronized (m_muxerLock) {
			if (m_muxerInfo == null) {
				File finished = this.getTranscodeFile();
				if (finished.exists()) {
					MdatLocator localMuxer = new MdatLocator(finished);
					if (localMuxer.findFirstOffset() != -1) {
						m_muxerInfo = localMuxer;
						byte[] bytes = m_muxerInfo.getFirstBytes();
						// Correct the checksum here
						long offset = localMuxer.getOffset();
						if (hasher != null) {
							hasher.removeChunk(bytes, bytes.length, offset);
							TagLogger.debug("RP-Transfer", "Corrected the intial check sum!");
						}
					}
				}
			}
		}

	}

	/**
	 * With false, a finished transcode file is kept and only an unfinished one is deleted. Muxer
	 * info and the stop reason are always cleared.
	 */
	private void resetTranscodeFiles(boolean eraseTranscodingInProgress) {
		synchronized (mFileLock) {
			if (mTranscodeFile != null) {
				// Delete the temporary transcoded file.
				if (eraseTranscodingInProgress || !isTranscodeFinished()) {
					TagLogger.debug("RP-Transfer", "Deleting transcode file " + mTranscodeFile.getAbsolutePath());
					mTranscodeFile.delete();
					mTranscodeFile = null;
				}
			}
		}
		synchronized (m_muxerLock) {

			m_muxerInfo = null;
		}
		m_transcodeStopReason = -1;
	}

	/**
	 * Retries a failed transcode once, then falls back to a normal upload; a 406 for unsupported media also forces a normal upload.
	 */
	@Override
	public void onError(TransferTask2 request, Exception httpException) {
		// request is read only for non-transcoding errors. Callers pass null together with a
		// TranscodingException.
		boolean embeddedException = httpException instanceof TranscodingException;
		// Check what happened and if we are still able to make with the transcoding
		if (embeddedException == false) {
			// If we are transcoding and we have errored, lets turn of transcoding for this one
			int code = request.getResponseCode();
			// A 406 whose body reports unsupported media also marks the retry as used, so the next
			// attempt is a plain upload with no further transcode retry.
			if (code == 406) {
				TransferTask2 task = request;
				ServerResponse sr = new ServerResponse(task.getContentType());

				if (sr.isValid() && sr.isUnsupportedMedia()) {
					// Remember that this has failed and don't reset it.
					m_transcodedRetried = true;
					m_normalUploadForced = true;
					requeue(true);
					return;
				}
			}
			super.onError(request, httpException);
			
		} else if (!m_transcodedRetried) {
			// We only try transcoding again once
			TagLogger.error("RP-Transfer", "transcoding error; retrying transcode");
			this.m_transcodedRetried = true;
			this.requeue(true);
		} else {
			TagLogger.info("RP-Transfer", "reverting to normal upload");
			m_normalUploadForced = true;
			this.requeue(true);

		}
	}
}
