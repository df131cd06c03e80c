package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.Surface;

import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Listens both for decoded video frames landing on the SurfaceTexture (onFrameAvailable) and for
 * photo textures (onTextureCreated), and is itself the Runnable body of the video decode thread.
 */
@TargetApi(18)
public class VisualExtractor implements 
SurfaceTexture.OnFrameAvailableListener, PhotoExtractor.TextureListener, PlayerLifecycle, MediaSource, Runnable
{	
	private static final String TAG = "RP-RT-Engine";
	
	//target time of a silent seek - frames up to it are decoded but not rendered
	private int silentSeekTargetUs = -1;
	
	/**
	 * newFrame is sent when a video frame reaches the SurfaceTexture or the photo loop emits a
	 * frame; sameFrame is sent when a late video frame is dropped without rendering.
	 */
	public enum OutputStatus{newFrame,sameFrame,endOfStream}
	
	public interface FrameCallback
	{
		/**
		 * section is whatever currentSection holds at notification time, so it can be null during
		 * a section change.
		 */
		public void onFrame(MediaSource source,long presentationTsUs,OutputStatus status,TrackSection section);
	}
	
	/**
	 * Only records configuration and resets the state flags; no thread is started and nothing is
	 * prepared until prepare, updateTimestamp or seek selects a section.
	 */
	public VisualExtractor(long frameDurationUs,long frameWaitMs,CompositionHandler photoSink,VisualTrack sectionList,EglWindowSurface eglwindowSurface,SurfaceTexture surfaceToRender,FrameCallback frameCallback,
			HelixVideoTranscoder.Profile profile,String label,Activity activity)
	{
		this.activity = activity;
		this.frameDurationUs = frameDurationUs;
		this.frameWaitMs = frameWaitMs;
		surfaceTexture = surfaceToRender;
		prepared = preparing = false;
		this.frameCallback = frameCallback;
		this.sectionList = sectionList;
		this.profile = profile;
		synchronized(stateLock)
		{
			// Starting as stopped lets waitForStop and release return at once if playback never
			// ran.
			stopped = true;
		}
		sectionOffsetUs = 0;
		this.photoSink = photoSink;
		eglSurface = eglwindowSurface;
		// -1 marks that no clock time has been received yet.
		currentTimeUs = -1;
		this.label = label;
		// -1 means no cross-section seek is pending.
		this.seekTargetMs = -1;
		seeking = false;
		
		//prepare photo extractor + preallocate bitmaps
		if(photoExtractor == null)
			photoExtractor = new PhotoExtractor(this.profile.getWidth(), this.profile.getHeight(), this);
		// Bitmaps are preallocated for the whole track at the output profile size, so a single
		// PhotoExtractor serves every photo section and the placeholder fallback.
		photoExtractor.preallocate(this.sectionList,this.profile.getWidth(), this.profile.getHeight());
	}
	
	public String getTag()
	{
		return "VE"+label;
	}
				
	public boolean isPrepared()
	{
		return prepared;
	}
	
	public SurfaceTexture getSurfaceTexture()
	{
		return surfaceTexture;
	}

	public int getPhotoIndex()
	{
		return photoIndex;
	}
	
	/**
	 * Reached once the photo texture exists; the texture name is kept in photoIndex for
	 * stopPlayback's frame extract. Preparation counts as a first prepare only when no
	 * cross-section seek is pending.
	 */
	@Override
	public void onTextureCreated(int textureName)
	{
		photoIndex = textureName;
		
  		TagLogger.info(TAG, getTag()+" Async photo preparation complete...");
  		onPrepareComplete(seekTargetMs==-1);
	}

	public VisualTrackSection.MediaType getMediaType()
	{
		return mediaType;
	}
	
	/**
	 * A new thread is created on every call, so start must not run this while a previous video
	 * thread is still alive.
	 */
	public void startVideoThread()
	{
		videoThread = new Thread(this, "Visual Extractor video "+label);
		videoThread.start();
	}
	
	//seeks the video to the given source time; frames before it are decoded silently
	private void seekVideoTo(int timeMs) 
	{
		TagLogger.debug(TAG, getTag()+" Seeking within video to timestamp "+timeMs);
		// The target is pushed 1000 us forward before snapping back to the previous sync frame.
		// For timeMs=2500 the extractor seeks near 2,501,000 us and lands on the keyframe at or
		// before it; frames from there up to 2,500,000 us are decoded but not shown, via
		// silentSeekTargetUs.
		extractor.seekTo(timeMs*1000+DECODER_REQUIRED_TIME_ADVANCE, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		// -1 disables the late-frame skip in runVideoLoop, so the first frames after a seek are
		// not dropped against a draw time from before it.
		nextDrawTimeUs = -1;
		try
		{
			// Flushing drops buffers queued for the old position. Codecs not yet in a flushable
			// state throw IllegalStateException, which is only logged.
			if(decoder!=null && decoder.getCodecInfo()!=null)
			{
				decoder.flush();
			}
		}
		catch(IllegalStateException ex)
		{
			TagLogger.error(TAG, getTag()+" MediaCodec flush thrown exception e"+ex.getLocalizedMessage());			
		}
		silentSeekTargetUs = timeMs*1000;
		TagLogger.debug(TAG, getTag()+" Seeked to actual position: "+extractor.getSampleTime()/1000);
	}

	/**
	 * The time is not used; resetting the photo clock makes the photo loop emit a frame on its
	 * next pass.
	 */
	private void seekPhotoTo(@SuppressWarnings("unused")int timeMs)
	{
		resetPhotoClock();
	}
	
	/**
	 * Waits up to about 1 s, polling every 50 ms, for an earlier seek or prepare to finish. On
	 * timeout the seek is reported as complete without moving, so the listener is never left
	 * waiting. After a wait, a further 200 ms pause lets the finished operation settle.
	 */
	@Override
	public void seek(int timeMs)
	{
		boolean isWaiting = false;
		long now = System.currentTimeMillis();
		while(seeking || preparing)
		{
			TagLogger.warn(TAG, getTag()+" (SeekTo) Waiting for previous seek/preparing to complete in order to start new...");
			isWaiting = true;
			try 
			{
				Thread.sleep(50);
				if(Math.abs(System.currentTimeMillis()-now)>1000)
				{
					TagLogger.error(TAG,"VE: Error while seeking: previous prepare/seek wait timeout");
					notifySeekComplete();
					return;
				}
			} 
			catch (InterruptedException e) 
			{
			}
		}
		if(isWaiting)
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{}
		
		
		seekTargetMs = -1;
		// seeking stays true until notifySeekComplete, which blocks further seeks and most
		// prepares.
		seeking = true;
		
		TagLogger.debug(TAG, getTag()+" Seeking to "+timeMs);
		
		seekWithinSection(timeMs);
	}
	
	/**
	 * Handles three cases. If the target lies in the current section, it seeks in place. If a
	 * cross-section seek is already pending (the call came from finishSeek) but the target is in a
	 * different section, it reports an error. Otherwise it starts a cross-section seek.
	 */
	private void seekWithinSection(final int timeMs) 
	{
		VisualTrackSection nextVisualSection = sectionList.getVisualSectionAt(timeMs);
		if (nextVisualSection == currentSection && nextVisualSection!=null)
		{
			// Maps timeline time to source time. Example: targetStart=10000, sourceStart=3000,
			// timeMs=12000 gives within=2000 and a source position of 5000 ms.
			final int withinTimeMs = timeMs-currentSection.getTargetStart();
			final int offset = currentSection.getSourceStart();
			TagLogger.debug(TAG, getTag()+" Seeking in current section (offset="+offset+") to (within="+withinTimeMs+")");
			// Sections marked finished by switchToPhoto are shown as the placeholder photo, so
			// they take the photo path even if they were video.
			if(currentSection.isPhoto() || currentSection.isFinished())
				seekPhotoTo(withinTimeMs+offset);
			else if(currentSection.isVideo())
				seekVideoTo(withinTimeMs+offset);
			else
				throw new RuntimeException("Cannot handle visual section of unknown type");
			// When called from finishSeek, seekTargetMs is still set and finishSeek sends the
			// completion itself.
			if(seekTargetMs==-1)
			{
				TagLogger.debug(TAG, getTag()+" Seek(short) complete to "+timeMs);
				notifySeekComplete();
			}
		}
		else if(seekTargetMs!=-1)
		{
			if (nextVisualSection != null)
			{
				TagLogger.error(TAG, getTag()+ " Error while seeking on visualExtractor! CurrentExtractorTime=" + currentTimeUs + " seekTo=" + timeMs);
				if(errorListener!=null)
					errorListener.onError(producerWrapper,VPROC_ERR_SEEK,(int)(photoTimestamp/1000));
				seekTargetMs = -1;
				notifySeekComplete();
			}
		}
		else
		{
			// Dropping the current section makes onTimestamp look up and prepare the section at
			// the target. The forced flag lets startPrepare skip waiting on the seeking flag set
			// just before, which would otherwise stall it until its 2.5 s timeout.
			mediaType = VisualTrackSection.MediaType.unknown;
			currentSection = null;
			seekTargetMs = timeMs;		
			onTimestamp(timeMs,true);
		}
	}

	/**
	 * Runs after the target section has been prepared. Seeking within it again positions the new
	 * extractor or photo clock at the exact target time, and clearing paused lets the next start
	 * begin fresh.
	 */
	private void finishSeek()
	{
		seekWithinSection(seekTargetMs);
		paused = false;
		TagLogger.debug(TAG, getTag()+" Seek(long) complete to "+seekTargetMs);
		seekTargetMs = -1;
		notifySeekComplete();
	}
	
	private void notifyFrame (long presentationTsUs,OutputStatus status)
	{
		if(frameCallback!=null) frameCallback.onFrame(this,presentationTsUs,status,currentSection);
	}
	
	/**
	 * Called by the consumer once a frame has been drawn. The system time it passes becomes
	 * nextDrawTimeUs, which the video loop uses to drop frames that are already too late.
	 * notifyAll wakes a playback thread blocked on frameLock.
	 */
	@Override
	public void onOutputConsumed(long systemTimestampUs)
	{
		synchronized(frameLock)
		{
			nextDrawTimeUs = systemTimestampUs;			
			outputConsumed = true;
			frameLock.notifyAll();
		}
	}

	/**
	 * Body of the video thread. Errors are reported with the current clock time in milliseconds.
	 */
	@Override
	public void run()
	{
		try
		{
			runVideoLoop();
		}
		catch(Throwable tr)
		{
			TagLogger.warn(TAG, getTag()+" Exception occured in video loop: ",tr);
			tr.printStackTrace();
			if(errorListener!=null)
				errorListener.onError(producerWrapper, VPROC_ERR_VIDEO_THREAD, (int)(currentTimeUs/1000));
		}
		finally
		{
			//release codec if needed
			if(decoder!=null && (!paused || seekTargetMs!=-1))
			{
				TagLogger.debug(TAG, getTag()+" Releasing decoder");
				try
				{
					decoder.stop();
				}
				catch(Exception ex)
				{
					TagLogger.warn(TAG, getTag()+" Error while stopping decoder. Will try to release it.");
				}
				try
				{
					if(decoder!=null)
						decoder.release();
				}
				catch(Exception ex)
				{
					TagLogger.warn(TAG, getTag()+" Error releasing decoder");
				}
				decoder = null;
			}
			
			//release extractor
			if(extractor!=null && !paused)
			{
				TagLogger.debug(TAG, getTag()+" Releasing extractor");
				extractor.release();
				extractor = null;
			}
			synchronized(stateLock)
			{
				// Setting stopped and notifying under stateLock is what releases callers blocked
				// in waitForStop.
				stopped = true;
			 	TagLogger.info(TAG,getTag()+" Stop video completed");
				stateLock.notifyAll();
			}			
		}
	}
			
	/**
	 * Returns true only once stopped is set. A positive timeout does not end the wait; each
	 * elapsed period just logs a warning and waits again. The method returns false only if the
	 * waiting thread is interrupted.
	 */
	public boolean waitForStop(long timeoutMs)
	{
		//wait for play control thread to stop
		synchronized(stateLock)
		{
			while(!stopped)
			{
				try 
				{
					if(timeoutMs>0)
					{
						stateLock.wait(timeoutMs);
						if(!stopped)
						{
							TagLogger.warn(TAG, getTag()+" Waiting for stop elapsed allowed acceptable period");
						}
					}
					else
					{
						stateLock.wait();
					}
				} 
				catch (InterruptedException e)
				{
					TagLogger.warn(TAG, getTag()+" Waiting for stop interrupted.");
					return false;
				}
			}
		}
		return true;
	}
		
	/**
	 * Fallback when a section cannot be prepared: the section becomes a finished photo section
	 * showing an empty bitmap at profile size. If no section is current, a placeholder section is
	 * created first. The method itself does not set prepared.
	 */
	private void switchToPhoto()
	{
		mediaType = VisualTrackSection.MediaType.photo;
		if(currentSection==null)
		{
			TagLogger.error(TAG, "VE Creating new empty section for missing current section!");
			currentSection = new PhotoTrackSection(Segment.imagePlaceholder,null,0,0,profile.getWidth(),profile.getHeight());
		}
		currentSection.markFinished();
		photoExtractor.loadEmptyBitmap(profile.getWidth(), profile.getHeight());
		photoSink.queuePhotoExtract(photoExtractor);
	}
	
	/**
	 * Loads the image from a file path or an asset descriptor; the descriptor is closed right
	 * after loading. Any failure reports the error and falls back to the empty placeholder through
	 * switchToPhoto.
	 */
	private void preparePhoto(TrackSection section)
	{
		try
		{
			if(section.getSourceType()==TrackSection.SourceType.file)
			{
				photoExtractor.load(null,section.getSourcePath());
			}
			else if(section.getSourceType()==TrackSection.SourceType.asset)
			{
				AssetFileDescriptor fd = activity.getAssets().openFd(section.getAssetPath());
				photoExtractor.load(fd,null);
				fd.close();
			}
			else
				throw new RuntimeException("Section source type unknown!");
			
			// The caller passes currentSection as section, so the loaded image size and
			// orientation are written to the same section being prepared.
			currentSection.setSize(photoExtractor.getWidth(), photoExtractor.getHeight());
			currentSection.setTrackIndex(photoExtractor.getOrientation());
			photoSink.queuePhotoExtract(photoExtractor);
		}
		catch(Throwable tr)
		{
			TagLogger.warn(TAG, getTag()+" Error in photo prepare! " +
					"Current section: "+currentSection+" Current time="+currentTimeUs+
					" Seeking="+ seekTargetMs+
					" Error="+tr.getMessage() ,tr);
			tr.printStackTrace();
			if(errorListener!=null)
				errorListener.onError(producerWrapper,VPROC_ERR_PHOTO_PREPARE,(int)(currentTimeUs/1000));
			switchToPhoto();
		}
	}
	
	/**
	 * Opens a fresh extractor on the section source, selects its first video track, checks its
	 * resolution, sets the output size and rotation, and computes the timeline offset. It then
	 * calls onPrepareComplete; the decoder itself is only created later in startVideo. A missing
	 * track, an oversized video or any exception ends in switchToPhoto.
	 */
	private void prepareVideo(TrackSection section)
	{
		sectionOffsetUs = 0;
		
		// Any extractor left from the previous section is released first, so only one is ever
		// open.
		if(extractor!=null)
		{
			extractor.release();
			extractor = null;
		}
		
		try
		{
			extractor = new MediaExtractor();
			if(section.getSourceType()==TrackSection.SourceType.file)
				extractor.setDataSource(section.getSourcePath());
			else if(section.getSourceType()==TrackSection.SourceType.asset)
			{
				AssetFileDescriptor fd = activity.getAssets().openFd(section.getAssetPath());
				try
				{
					extractor.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else
				throw new RuntimeException("TrackSection source type unknown!");

			int videoTrackIndex = VisualExtractor.findVideoTrack(extractor, label);
			if(videoTrackIndex<0)
			{
				if(errorListener!=null)
					errorListener.onError(producerWrapper,VPROC_ERR_VIDEO_INDEX, (int)(currentTimeUs/1000));
				extractor.release();
				extractor = null;
				switchToPhoto();
			}
			else
			{
				extractor.selectTrack(videoTrackIndex);

				MediaFormat trackFormat = extractor.getTrackFormat(videoTrackIndex);
				final int vw = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
				final int vh = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);

				TagLogger.info(TAG, getTag()+" Original Video size is " + vw + "x" + vh);

				// The shorter edge decides the limit, so it works for both landscape and portrait.
				// For example, 1920x1080 has edge 1080, which is rejected unless high resolution
				// is allowed, while 1280x720 has edge 720 and passes.
				int smallestEdge = vw > vh ? vh : vw;

				if(smallestEdge>720 && !allowHighRes)
				{
					TagLogger.error(TAG, getTag()+" Error in video prepare! " +
							"Current section: "+currentSection+" Current time="+currentTimeUs+
							" Video quality too high! (cannot play >720p videos!");
					if(errorListener!=null)
						errorListener.onError(producerWrapper,VPROC_ERR_VIDEO_QUALITY, (int)(currentTimeUs/1000));
					extractor.release();
					extractor = null;
					switchToPhoto();
				}
				else
				{
					scaleToOutput(vw,vh,VisualExtractor.readRotation(section,label,activity));
			
					playbackRate = currentSection.getSpeed();
					if(playbackRate!=1.0f)
						TagLogger.info(TAG, getTag()+" Video will be playing at rate="+playbackRate);
					videoTrack = videoTrackIndex;
					TagLogger.info(TAG, getTag()+" Async video preparation complete...");
					// The offset ends as targetStart*1000 - sourceStart*1000 microseconds, and
					// runVideoLoop maps a source time p to timeline time playbackRate*p + offset.
					// With sourceStart=3000 and targetStart=10000 the offset is 7,000,000, so at
					// rate 1 the sample at source 5,000,000 us plays at timeline 12,000,000 us.
					int currentOffset = currentSection.getSourceStart();
					if (currentOffset!=0)
					{
						sectionOffsetUs -= currentOffset*1000;
						seekVideoTo(currentOffset);
					}
					if(currentSection.getTargetStart()!=0)
						sectionOffsetUs+=currentSection.getTargetStart()*1000;
					// This replaces the -1 left by seekVideoTo, so the first frames are compared
					// against the section start on the timeline.
					nextDrawTimeUs = sectionOffsetUs;
					onPrepareComplete(seekTargetMs==-1);
				}
			}
		}
		catch(Exception ex)
		{
			TagLogger.warn(TAG, getTag()+" Error in video prepare! " +
					"Current section: "+currentSection+" Current time="+currentTimeUs+
					" Seeking="+seekTargetMs+
					" Error="+ex.getMessage(),ex);
			ex.printStackTrace();
			if(extractor!=null)
				extractor.release();
			if(errorListener!=null)
				errorListener.onError(producerWrapper,VPROC_ERR_VIDEO_PREPARE, (int)(currentTimeUs/1000));	
			switchToPhoto();
		}
	}
	
	/**
	 * Returns the index of the first track whose MIME type starts with "video/", or -1 if there is
	 * none.
	 */
	public static int findVideoTrack(MediaExtractor extractor,String label)
	{
		int numTracks = extractor.getTrackCount();
		int videoTrackIndex = -1;
		for (int i = 0; i < numTracks; i++)
		{
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/"))
			{
				videoTrackIndex = i;
				return videoTrackIndex;
			}
		}
		return videoTrackIndex;
	}

	/**
	 * Waits up to 500 ms, polling every 50 ms, for prepare to finish, and gives up with an error
	 * if it does not. When resuming, the existing decoder is reused and only a new video thread is
	 * started. Otherwise a new decoder is built from the selected track's format, set to render
	 * onto a Surface that wraps the target SurfaceTexture.
	 */
	private void startVideo(boolean resume)
	{
		TagLogger.debug(TAG, getTag()+" Start playing, resume="+resume);
		//wait for preparing to complete
		long start = System.currentTimeMillis();
		while(!prepared)
		{
			TagLogger.warn(TAG, getTag()+" Delaying video start until it's prepare completes...");
			try 
			{
				Thread.sleep(50);
				if(Math.abs(System.currentTimeMillis()-start)>500)
				{
					TagLogger.error(TAG,getTag()+" Error while starting video play: prepare wait timeout");
					if(errorListener!=null)
						errorListener.onError(producerWrapper,VPROC_ERR_PREPARE_WAIT_TIMEOUT, (int)(currentTimeUs/1000));
					return;
				}
			} 
			catch (InterruptedException e) 
			{
			}
		}
		
		try
		{
			if(!resume)
			{
				TagLogger.debug(TAG, getTag()+" Starting decoder");
				if(extractor==null)
				{
					TagLogger.error(TAG, getTag()+" Call to video start without extractor ready!");
					return;					
				}
				//create decoder
				MediaFormat format = extractor.getTrackFormat(videoTrack);
				
				// A decoder left over from a pause is stopped and released before its replacement
				// is created.
				if(decoder!=null)
				{
					decoder.stop();
					decoder.release();
				}
				
				decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
				
				Surface surface = new Surface(surfaceTexture);
				
				//init and create/start decoder
				decoder.configure(format,surface, null, 0);
				surface.release();
				
				decoder.start();
			}
			
			startVideoThread();			
		}
		catch(Exception ex)
		{
			TagLogger.error(TAG, getTag()+" Error preparing video decoder "+ex.getMessage());
			ex.printStackTrace();
			// On failure both decoder and extractor are dropped, so a later start finds no
			// extractor and returns early.
			if(decoder!=null)
			{
				decoder.stop();
				decoder.release();
				decoder = null;
			}
			if(extractor!=null)
			{
				extractor.release();
				extractor = null;
			}
			if(errorListener!=null)
				errorListener.onError(producerWrapper,VPROC_ERR_VIDEO_START, (int)(currentTimeUs/1000));			
		}
	}
	
	/**
	 * Alternates between feeding one compressed sample and pulling one decoded frame, each with a
	 * 2 ms timeout. It ends on end of stream, on stop or pause, on an interrupt while waiting for
	 * a frame to be consumed, or when an unconsumed frame is not handled by the error listener.
	 */
	private void runVideoLoop()
	{
		ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
		boolean inputDone = false;
		boolean outputDone = false;
		long prevTimestamp = -1;

		// Cleared here and set only when output reaches end of stream, so hasSectionChanged can
		// tell whether the section that just ended is still the one under the clock.
		endSection = null;		

		synchronized(stateLock)
		{
			stopped = false;
		}
		
		while (!outputDone)
		{
			if (stopRequested || paused)
			{
				TagLogger.debug(TAG, getTag()+" Stopping/pausing video play.");
				break;
			}

			// Feed more data to the decoder.
			if (!inputDone)
			{
				int timeout = 2000; // us

				int inputBufIndex = decoder.dequeueInputBuffer(timeout);
				if (inputBufIndex >= 0)
				{
					// -1 means no input has been queued yet. The first queued sample records the
					// start time, and the first decoded frame logs the startup lag and sets it to
					// 0.
					if (prevTimestamp == -1)
						prevTimestamp = System.nanoTime();
					ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
					// Read the sample data into the ByteBuffer.  This neither respects nor
					// updates inputBuf's position, limit, etc.
					inputBuf.rewind();
					
					int chunkSize = extractor.readSampleData(inputBuf, 0);
					// A negative size means the extractor has no more samples; the end-of-stream
					// buffer lets the decoder drain its remaining frames and then flag end of
					// stream on output.
					if (chunkSize < 0)
					{
						// Send an empty frame with the end-of-stream flag.
						decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					}
					else
					{
						if (extractor.getSampleTrackIndex() != videoTrack)
						{
							 TagLogger.warn(TAG,getTag()+" WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + videoTrack);
						}

						long presentationTimeUs = extractor.getSampleTime();

						// The sample's source timestamp travels through the codec and comes back
						// in bufferInfo.presentationTimeUs.
						decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0 /*flags*/);

						extractor.advance();
					}
				}
				
			}

			if (!outputDone)
			{
				int timeout = 2000; //us
				
				int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, timeout);
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					// no output available yet
				}
				else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					// not important for us, since we're using Surface
				} 
				else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{

					decoder.getOutputFormat();
				}
				else if (decoderStatus < 0)
				{
					// Any other negative status is reported with the raw status value in place of
					// a time.
					TagLogger.error(TAG,getTag()+" Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
					if(errorListener!=null)
						errorListener.onError(producerWrapper,VPROC_ERR_UNKNOWN,decoderStatus);
				}
				else
				{ // decoderStatus >= 0
					if (prevTimestamp != 0)
					{
						long endWhen = System.nanoTime();
						TagLogger.debug(TAG,getTag()+" startup lag " + ((endWhen - prevTimestamp) / 1000000.0) + " ms");
						prevTimestamp = 0;
					}

					// The ByteBuffers are null references, but we still get a nonzero
					// size for the decoded data.
					boolean doRender = (bufferInfo.size != 0);

					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						outputDone = true;
						endSection = currentSection;
					}

					// Converts the frame's source time to timeline time using the rate and the
					// offset set in prepareVideo.
					long thisFrame = (long) (playbackRate*bufferInfo.presentationTimeUs+sectionOffsetUs);
					// Compares source time, as seekVideoTo stores the target in source
					// microseconds. Frames up to and including the target are decoded but hidden,
					// and the first later frame clears the target.
					if(silentSeekTargetUs!=-1 && bufferInfo.presentationTimeUs<=silentSeekTargetUs)
					{
						TagLogger.debug(TAG, getTag()+" Silent seeking from I-frame at " + thisFrame/1000);
						doRender = false;
					}
					else
					{
						silentSeekTargetUs = -1;
						// 1000/30 is integer division, so the tolerance is 33,000 us. With
						// nextDrawTimeUs=5,000,000, a frame at 4,950,000 is below 4,967,000 and is
						// dropped as sameFrame, while a frame at 4,980,000 is rendered.
						if(thisFrame<nextDrawTimeUs-1000/30*1000)
						{
							TagLogger.warn(TAG, getTag()+"  Skip surface drawing frame with timestamp:" + thisFrame/1000
									+ " as next draw time is:" +nextDrawTimeUs/1000);
							notifyFrame((long) (playbackRate*bufferInfo.presentationTimeUs+sectionOffsetUs),OutputStatus.sameFrame);
							doRender = false;
						}
					}
					// Releasing with render set pushes the frame to the SurfaceTexture, which
					// later triggers onFrameAvailable and the newFrame callback.
					decoder.releaseOutputBuffer(decoderStatus, doRender);
					if(doRender)
					{
						//wait for callback to complete so we can be sure that frameAvailable on SurfaceTexture has been called
						synchronized(frameLock)
						{
							try 
							{
								// Waits for onOutputConsumed to set outputConsumed. The flag is
								// cleared again after each frame, so every rendered frame needs
								// its own signal within frameWaitMs.
								frameLock.wait(frameWaitMs);
							}
							catch (InterruptedException e1)
							{
								// pause and stopPlayback interrupt this thread; the flag is
								// cleared so a signal meant for this frame is not counted for a
								// later one.
								outputConsumed = false;
								return;
							}								
							
							// A timeout caused by stop or pause just ends the loop. Otherwise the
							// error listener decides whether to continue (returns true) or end
							// playback.
							if(!outputConsumed)
							{
								if (stopRequested || paused)
									return;
								TagLogger.error(TAG,getTag()+" Video Output NOT consumed with Timestamp: " +
										(bufferInfo.presentationTimeUs+sectionOffsetUs)/1000);
								
								if(errorListener==null)
								{
									TagLogger.error(TAG,getTag()+" Error not handled. Stopping video playback. ");
									return;
								}
								else
								{
									boolean handled = errorListener.onError(producerWrapper,VPROC_ERR_VIDEO_OUTPUT,
											(int)((bufferInfo.presentationTimeUs+sectionOffsetUs)/1000));
									TagLogger.error(TAG,getTag()+" Error handled (playback will try to continue): "+handled);
									if(!handled)
										return;
								}
							}
							else
							{
				 				outputConsumed = false;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The photo thread's finally block marks playback stopped and wakes waitForStop, as the video
	 * thread's does.
	 */
	private void startPhotoThread()
	{
		photoThread = new Thread("VisualExtractor photo "+label)
		{
			@Override
			public void run()
			{
				try
				{
					runPhotoLoop();
				}
				catch(Throwable tr)
				{
					TagLogger.warn(TAG, getTag()+" Exception occured in photo loop: ",tr);
					if(errorListener!=null)
						errorListener.onError(producerWrapper, VPROC_ERR_PHOTO_THREAD, (int)(currentTimeUs/1000));
				}
				finally
				{
					synchronized(stateLock)
					{
						TagLogger.info(TAG,getTag()+" Stop photo completed");
						stopped = true;
						stateLock.notifyAll();
					}
				}
			}
		};
		photoThread.start();
	}
	
	public void resetPhotoClock()
	{
		// Starts the clock just over one frame before zero. With frameDurationUs=40000,
		// photoTimestamp becomes -40001, so at current time 0 the check 0 < -1 fails and a frame
		// is emitted at once.
		photoTimestamp = -(frameDurationUs + 1);
	}
	
	/**
	 * Emits a photo frame whenever the clock has moved at least frameDurationUs since the last
	 * one, polling every 5 ms. Each frame then waits, like video, for onOutputConsumed.
	 */
	private void runPhotoLoop()
	{	
		synchronized(stateLock)
		{
			stopped = false;
		}
		// Starting time a bit before 0 so frame 0 is considered 
		resetPhotoClock();
		
		while(!stopRequested && !paused)
		{
			long current = currentTimeUs;
			// Before the section starts, or with no section, the last frame time follows the clock
			// so no frame is emitted.
			if(currentSection==null || (current/1000<currentSection.getTargetStart()))
				photoTimestamp = current;
			
			// Example with frameDurationUs=40000 and the last frame at 1,000,000: a clock of
			// 1,030,000 keeps waiting, and 1,040,000 emits a frame.
			if(photoTimestamp==current || current<photoTimestamp+frameDurationUs)
			{
				//not yet
				try
				{
					Thread.sleep(5);
				}
				catch(InterruptedException ex)
				{
					break;
				}
				continue;
			}
			photoTimestamp = current;
			notifyFrame(photoTimestamp,OutputStatus.newFrame);
			//wait for callback to complete so we can be sure that frameAvailable on SurfaceTexture has been called
			synchronized(frameLock)
			{
				try 
				{
					frameLock.wait(frameWaitMs);
				}
				catch (InterruptedException e1)
				{
					outputConsumed = false;
					return;
				}								
				
				if(!outputConsumed)
				{
					if (stopRequested || paused)
					{
						TagLogger.debug(TAG, getTag()+" Stopping/pausing photo play...");
						return;
					}
					// photoTimestamp was just set to current, so the gap is nonzero only if
					// photoTimestamp was changed during the wait, for instance by resetPhotoClock
					// from a seek. Such a stall is only logged, while an ordinary missed frame
					// goes to the error listener.
					if(Math.abs(photoTimestamp-current)>frameDurationUs*3)
					{
						TagLogger.warn(TAG,getTag()+" (Stalled) Photo Output NOT consumed with Timestamp: " +
								photoTimestamp);
					}
					else
					{
						TagLogger.error(TAG,getTag()+" Photo Output NOT consumed with Timestamp: " +
								photoTimestamp);
						if(errorListener!=null)
							errorListener.onError(producerWrapper,VPROC_ERR_PHOTO_OUTPUT, (int)(photoTimestamp/1000));
					}
				}
				else
				{
	 				outputConsumed = false;
				}					
			}
		}
	}

	/**
	 * Builds the timeline time from bufferInfo. It still describes the rendered frame because the
	 * video loop blocks on frameLock after rendering and does not dequeue again before this
	 * callback.
	 */
	@Override
	public void onFrameAvailable(final SurfaceTexture surfaceTexture)
	{
		long thisFrame = (long) (playbackRate*bufferInfo.presentationTimeUs+sectionOffsetUs);
		notifyFrame(thisFrame,OutputStatus.newFrame);
	}
	
	/**
	 * Repeated identical times are ignored unless async forces processing; the time is passed on
	 * in milliseconds.
	 */
	public void updateTimestamp(long timeus,boolean async)
	{
		if(timeus!=currentTimeUs || async)
		{
			currentTimeUs = timeus;
			onTimestamp(timeus/1000,false);
		}
	}

	/**
	 * Selects and prepares the section for the given time when none is current. When a section is
	 * current, it stops playback once no section is at this time and none begins within
	 * VPROC_PREFETCH_MS. In both cases it completes a pending cross-section seek when nothing more
	 * needs preparing.
	 */
	private void onTimestamp(long timestampMs,boolean forceResetPhotoClock)
	{
		if(currentSection==null)
		{
			VisualTrackSection vs = sectionList.getVisualSectionAt(timestampMs);
			if(vs==null)
			{
				// Prefetch example: at 9400 ms with the next boundary at 10000, 10000 < 10150, so
				// the next section is prepared ahead of time.
				if(sectionList.findNextBoundary(timestampMs)<timestampMs+VPROC_PREFETCH_MS)
				{
					TagLogger.info(TAG, getTag()+" Prefetching next section at "+timestampMs);
					currentSection = sectionList.getVisualSectionAt(sectionList.findNextBoundary(timestampMs));
					mediaType = currentSection.getMediaType();
					startPrepare(forceResetPhotoClock);
				}
				else
				{
					mediaType = VisualTrackSection.MediaType.unknown;
					if(seekTargetMs!=-1)
						finishSeek();
				}
			}
			else
			{
				currentSection = vs;
				mediaType = currentSection.getMediaType();
				startPrepare(forceResetPhotoClock);
			}
		}
		else
		{
			//no section now and none coming soon: stop playback
			if(sectionList.getVisualSectionAt(timestampMs)==null &&
					sectionList.findNextBoundary(timestampMs)>=timestampMs+VPROC_PREFETCH_MS)
			{
				// stopPlayback is called while holding stateLock; the section is cleared only if
				// the playback thread has already ended.
				synchronized(stateLock)
				{
					if(!stopRequested)
						stopPlayback(true);
					if(stopped)
					{
						mediaType = VisualTrackSection.MediaType.unknown;
						currentSection = null;
					}
				}
			}
			if(seekTargetMs!=-1)
				finishSeek();
		}
	}
		
	/**
	 * Asset-backed sections read through activity, so preparing one afterwards throws inside the
	 * prepare methods and ends in the placeholder photo fallback.
	 */
	@Override
	public void detachActivity()
	{
		activity = null;
	}
	
	/**
	 * Does nothing while a playback thread runs unpaused, or while another start is in progress.
	 * Video resumes with its existing decoder after a pause and otherwise builds a new one; photo
	 * always starts a new pacing thread. With an unknown media type nothing is started.
	 */
	@Override
	public void start()
	{
		TagLogger.info(TAG, getTag()+" Start playing "+mediaType);
		synchronized(stateLock)
		{
			if(!stopped && !paused)
			{
				TagLogger.warn(TAG, getTag()+" Trying to start playing while previous not finished!");
				return;
			}
		}
		
		if(starting)
		{
			TagLogger.error(TAG, getTag()+" Already started!");
			return;
		}
		starting = true;
		stopRequested = false;
		try
		{
			if(mediaType==VisualTrackSection.MediaType.video)
			{
				if(paused)
				{
					paused = false;
					startVideo(true);
				}
				else 
					startVideo(false);
			}
			else if(mediaType==VisualTrackSection.MediaType.photo)
			{
				paused = false;
				startPhotoThread();
			}
		}
		catch(Exception ex)
		{
			TagLogger.error(TAG,"VE: Error starting to play media. Previous callback provided more details.");
			ex.printStackTrace();
		}
		finally
		{		
			starting = false;
		}	
	}

	/**
	 * Waits up to 1 s for an active prepare. On timeout it reports an error and returns without
	 * setting stopRequested, so playback keeps running. Interrupting the threads wakes them from
	 * their sleeps and frame waits so they notice the flag.
	 */
	private void stopPlayback(boolean removeDecoder)
	{
		TagLogger.info(TAG, getTag()+" Stop requested");
		//wait for prepare to complete
		long now = System.currentTimeMillis();
		while(preparing)
		{
			TagLogger.warn(TAG, getTag()+" Delaying stop until previous prepare completes...");
			try 
			{
				Thread.sleep(50);
				if(Math.abs(System.currentTimeMillis()-now)>1000)
				{
					TagLogger.error(TAG,getTag()+" Error while stopping extractor: previous prepare wait timeout");
					if(errorListener!=null)
						errorListener.onError(producerWrapper,VPROC_ERR_STOP_WAIT_TIMEOUT, -1L);
					return;
				}
			} 
			catch (InterruptedException e)
			{
			}
		}
		if(removeDecoder)
		{
			if(photoThread!=null)
				photoThread.interrupt();
			if(videoThread!=null)
				videoThread.interrupt();
		}
		synchronized(stateLock)
		{
			stopRequested = true;
		}
		// For a photo section, the photo texture is handed to the sink for a final frame extract.
		if (currentSection!=null)
		{
			if(currentSection.getMediaType()==VisualTrackSection.MediaType.photo)
				photoSink.queueFrameExtract(photoIndex);
		}
	}
	
	@Override
	public void stop()
	{
		stopPlayback(true);
	}
	
	/**
	 * Interrupting ends both loops at once. The video thread's finally block then keeps the
	 * decoder and extractor so start can resume.
	 */
	@Override
	public void pause()
	{
		TagLogger.info(TAG, getTag()+" Pausing...");
		paused = true;
		if(photoThread!=null)
			photoThread.interrupt();
		if(videoThread!=null)
			videoThread.interrupt();
	}
	
	/**
	 * Stops playback if it is still running, blocks with no timeout until the thread ends, and
	 * only then frees codec, extractor and bitmap, so no loop still uses them.
	 */
	@Override
	public void release()
	{
		TagLogger.debug(TAG, getTag()+" Releasing");
		if(!stopped && !stopRequested)
			stop();
		waitForStop(-1);
		try
		{
		if(decoder!=null)
			decoder.release();
		if(extractor!=null)
			extractor.release();
		}
		catch(Throwable tr)
		{
			TagLogger.warn(TAG, getTag()+" Error releasing video resources: ",tr);
			if(errorListener!=null)
				errorListener.onError(producerWrapper, VPROC_ERR_RELEASE, (int)(currentTimeUs/1000));
		}
		photoExtractor.releaseBitmap();
		TagLogger.debug(TAG, getTag()+" Released");
	}
	
	@Override
	public boolean isRunning()
	{
		return !stopped;
	}
	
	/**
	 * True when a section lies under the current clock and either no video has reached end of
	 * stream in this run or the section that ended is not that one.
	 */
	public boolean hasSectionChanged()
	{
		return (endSection==null || endSection!= sectionList.getVisualSectionAt(currentTimeUs/1000))
				&& sectionList.getVisualSectionAt(currentTimeUs/1000)!=null;
	}
	
	@Override
	public void prepare() 
	{
		startPrepare(false);
	}

	/**
	 * Waits up to 2.5 s for a previous prepare, and also for a seek unless forced. On timeout it
	 * continues anyway. The media type and section are read by the new thread, so they must be set
	 * before this call.
	 */
	private void startPrepare(final boolean forceResetPhotoClock)
	{
		TagLogger.debug(TAG, getTag()+" Async preparation starting...");
		long now = System.currentTimeMillis();
		while(preparing || (seeking && !forceResetPhotoClock))
		{
			TagLogger.warn(TAG, getTag()+" (PrepareAsync) Waiting for previous preparation/seek to complete in order to start new...");
			try 
			{
				Thread.sleep(50);
				if(Math.abs(System.currentTimeMillis()-now)>2500)
				{
					TagLogger.error(TAG,"VE: Error while preparing extractor: previous prepare wait timeout");
					break;
				}
			} 
			catch (InterruptedException e)
			{
			}
		}
		preparing = true;
		prepared = false;
		// Resetting the clock to -1 makes the next updateTimestamp count as a change whatever time
		// it brings.
		currentTimeUs = -1;
		
		//prepare video or photo data on a separate thread
		new Thread("VisualExtractor prepare "+label)
		{
			@Override
			public void run()
			{
				try
				{
					if(mediaType==VisualTrackSection.MediaType.video)
						VisualExtractor.this.prepareVideo(currentSection);
					else if(mediaType==VisualTrackSection.MediaType.photo)
						VisualExtractor.this.preparePhoto(currentSection);
				}
				catch(Throwable tr)
				{
					TagLogger.warn(TAG,getTag()+" Error occured preparing playback section: ",tr);
					tr.printStackTrace();
					if(errorListener!=null)
						errorListener.onError(producerWrapper,VPROC_ERR_PREPARE_THREAD,(int)(currentTimeUs/1000));
				}
			}
		}.start();
	}
	
	@Override
	public void setFrameListener(CompletionListener listener) 
	{
		stateListener = listener;		
	}
	
	@Override
	public void setErrorListener(ErrorListener2 listener)
	{
		errorListener = listener;
	}
			
	@Override
	public void setCompletionListener(InfoListener listener) 
	{
		seekListener = listener;
	}

	/**
	 * Clearing seeking releases the waits in seek and startPrepare.
	 */
	private void notifySeekComplete() 
	{
		seeking = false;
		if(seekListener!=null)
			seekListener.onSeekComplete(producerWrapper);
	}
	
	@Override
	public void setPreparedListener(PreparedListener listener) 
	{
		preparedListener = listener;
	}

	/**
	 * A pending cross-section seek is finished first so the new section is positioned at the
	 * target before listeners hear of it. preparing is cleared last, so threads waiting in seek,
	 * stopPlayback and startPrepare only proceed after the prepared listener has returned.
	 */
	private void onPrepareComplete(boolean firstPrepare)
	{
		if(seekTargetMs!=-1)
			finishSeek();		
		prepared = true;
		if(preparedListener!=null)
			preparedListener.onPrepared(new MediaProducerWrapper(this),firstPrepare);
		preparing = false;
	}
	
	/**
	 * Reads the rotation in degrees from the video metadata. It returns 0 when the value is
	 * missing or not a number, since Integer.parseInt throws NumberFormatException for null too,
	 * and also below API 18.
	 */
	public static int readRotation(TrackSection section, String label,Activity activity)
	{
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		
	    if(section.getSourceType()==TrackSection.SourceType.file)
	    	metaRetriever.setDataSource(section.getSourcePath());
	    else if(section.getSourceType()==TrackSection.SourceType.asset)
	    {
	    	AssetManager manager = activity.getAssets();
	    	try
			{
				@SuppressWarnings("resource")
				AssetFileDescriptor fd = manager.openFd(section.getAssetPath());
				try
				{
					metaRetriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("TrackSection can't open file descriptor!");
			}
	    			
	    }
		else
			throw new RuntimeException("TrackSection source type unknown!");
	    
		int orientation = 0;
		
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			String deg = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			try
			{
				TagLogger.info(TAG, "VE"+label+" Video rotation read: "+deg);
				orientation = Integer.parseInt(deg);
			}
			catch(NumberFormatException ex)
			{
				
			}
			finally
			{
				try { metaRetriever.release(); } catch (java.io.IOException ignored) { /* release() throws since API 29 */ }
			}
		}
		
		return orientation;
	}
	
	/**
	 * Swaps width and height for 90 and 270 degree rotations, then applies an aspect-fit scale
	 * against the profile size. The compound assignments truncate to int; for example, if
	 * computeScale returned 0.375 for a 1080x1920 portrait video, the section size would become
	 * 405x720.
	 */
	private void scaleToOutput(int w_original,int h_original,int rotation)
	{
		//TODO: check rotation for lollipop+, should be handled differently
		
		int orientation = rotation;
	    int RW = profile.getWidth(),
	    	RH = profile.getHeight();
	    int vw = w_original, vh = h_original;
		
	    int tempI;
	    
	    //if orientation == 90 or 270 - swap sizes as textures will be rotated
	    if (orientation==90 || orientation==270)
	    {
	    	tempI = vw;
	    	vw = vh;
	    	vh = tempI;
	    }
	    
	    //compute scale: to output width or height	    
	    double scale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit,vw,vh,RW,RH);
	    vw*=scale;
	    vh*=scale;
	    
		TagLogger.info(TAG, getTag()+" (Scaled) video to output size (w/h):"+vw+"  "+vh);

		//update section size
		currentSection.setSize(vw, vh);
		// Before Lollipop the rotation is stored in the section through setTrackIndex; from
		// Lollipop on, 0 is stored.
		int rot = android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP? orientation:0;
		currentSection.setTrackIndex(rot);
	}

	public boolean isPaused()
	{
		return paused;
	}
	
	public void setHighResAllowed(boolean allow)
	{
		allowHighRes = allow;
	}

	private PhotoExtractor photoExtractor;
	
	private boolean allowHighRes;
	
	private CompositionHandler photoSink;
	private EglWindowSurface eglSurface;	

	private VisualTrackSection.MediaType mediaType;
	
	/**
	 * Polled without locks by seek, stopPlayback and startPrepare, so it must be volatile.
	 */
	private volatile boolean preparing;
	private boolean prepared;
	
	/**
	 * Timeline offset in microseconds added after the rate scaling; see prepareVideo for its
	 * derivation.
	 */
	private long sectionOffsetUs;
	
	/**
	 * Timeline target in milliseconds of a cross-section seek, or -1 when none is pending.
	 */
	private int seekTargetMs;
	private volatile boolean seeking;
	 
	private Activity activity;
	
	
	private VisualTrackSection currentSection;
	/**
	 * The section whose video reached end of stream in the current run, or null.
	 */
	private VisualTrackSection endSection;
	
	/**
	 * Clock time in microseconds of the last photo frame emitted; written by the photo thread and
	 * by resetPhotoClock.
	 */
	private volatile long photoTimestamp;
	private int photoIndex;
		
	private MediaCodec decoder;
	private MediaExtractor extractor;
	/**
	 * Shared by the video thread, which fills it on each dequeue, and onFrameAvailable, which
	 * reads the timestamp of the frame just rendered.
	 */
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private int videoTrack;
	
	//visual data track to render 
	private final VisualTrack sectionList;
	
	private Thread videoThread;
	private Thread photoThread;
	
	//flags to stop all threads 
	private volatile boolean stopRequested;
	private volatile boolean paused;
	/**
	 * True whenever no video or photo thread is running; changed under stateLock.
	 */
	private volatile boolean stopped;
	private volatile boolean starting;		
	
	//target surface to render to
	private SurfaceTexture surfaceTexture;
	private final Object stateLock = new Object();
	private final Object frameLock = new Object();
	/**
	 * Set by onOutputConsumed and cleared by the playback thread after each frame, all under
	 * frameLock.
	 */
	private volatile boolean outputConsumed;

	/**
	 * Draw time reported by the consumer; video frames more than 33 ms before it are dropped.
	 */
	private volatile long nextDrawTimeUs;

	// Run time state
	private volatile long currentTimeUs = -1;
	/**
	 * Minimum clock step in microseconds between photo frames.
	 */
	private long frameDurationUs = -1;
	/**
	 * Maximum time in milliseconds a playback thread waits for the consumer to take a frame.
	 */
	private long frameWaitMs = -1;
	private String label;
	
	/**
	 * Speed factor of the current video section; it scales source timestamps into timeline time.
	 */
	private float playbackRate;
	
	private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
	
	//render callback
	private FrameCallback frameCallback;

	//Listeners
	private CompletionListener stateListener;
	private ErrorListener2 errorListener;
	private InfoListener seekListener;
	private PreparedListener preparedListener;

	private HelixVideoTranscoder.Profile profile;
	
	/**
	 * Look-ahead in milliseconds: a section starting within this window of the clock is prepared
	 * early, and playback stops only when none does.
	 */
	private static final int VPROC_PREFETCH_MS = 750;
	/**
	 * Microseconds added to a video seek target before snapping to the previous sync frame.
	 */
	private static final int DECODER_REQUIRED_TIME_ADVANCE = 1000;	
	/**
	 * Error codes passed to the error listener, mostly with the current time in milliseconds as
	 * the second value.
	 */
	private static final int VPROC_ERR_PHOTO_OUTPUT = -4001;
	private static final int VPROC_ERR_PHOTO_PREPARE = -4002;
	private static final int VPROC_ERR_VIDEO_INDEX = -4003;
	private static final int VPROC_ERR_VIDEO_PREPARE = -4004;
	private static final int VPROC_ERR_PREPARE_WAIT_TIMEOUT = -4005;
	private static final int VPROC_ERR_VIDEO_START = -4006;
	private static final int VPROC_ERR_VIDEO_OUTPUT = -4007;
	private static final int VPROC_ERR_UNKNOWN = -4008;
	private static final int VPROC_ERR_SEEK = -4009;
	private static final int VPROC_ERR_PREPARE_THREAD = -4010;
	private static final int VPROC_ERR_VIDEO_THREAD = -4011;
	private static final int VPROC_ERR_PHOTO_THREAD = -4012;
	private static final int VPROC_ERR_RELEASE = -4013;
	private static final int VPROC_ERR_STOP_WAIT_TIMEOUT = -4014;
	private static final int VPROC_ERR_VIDEO_QUALITY = -4015;
}
