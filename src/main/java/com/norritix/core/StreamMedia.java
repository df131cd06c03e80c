/*
 * Downloads a playable content item on a background thread into a timestamped cache file on
 * external storage, and starts the music or video player on that file once enough bytes have
 * arrived. startStreaming stops any running download, opens the item's streaming input stream and
 * spawns a thread running downloadAudioIncrement. That thread copies data while holding the lock
 * and posts messages to the handler, which either calls startMediaPlayer or shows a slow-stream
 * toast and stops the players. restartPlayback and hitBuffer raise the startSize threshold so the
 * player waits for more data; the flags, counters and streams are shared between the download
 * thread and callers.
 */
package com.norritix.core;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.VideoFullscreenActivity;
import com.norritix.views.music.Playback;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.SongItem;
import com.jalrorio.providers.VideoItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class StreamMedia {
	/**
	 * Message codes posted by the download thread and dispatched by handler to startMediaPlayer or
	 * to the slow-stream handling.
	 */
	private final int START_PLAYER_MSG = 1;
	private final int STREAMING_STOPED = 2;
	private ContentItem mItem;
	private Thread downloadThread;
	/**
	 * Set by interrupt, by startStreaming to stop a previous download, and by the 60-second check;
	 * the copy loop exits once it is true, and startMediaPlayer then ignores start messages.
	 */
	private boolean isInterrupted;
	private InputStream inputStream;
	private File targetFile;
	private RandomAccessFile outputStream;
	private Playback playback;
	private VideoFullscreenActivity video;
	/**
	 * Held by the download thread for the whole copy; startStreaming polls it while waiting for a
	 * previous thread to end.
	 */
	private ReentrantLock lock;
	private boolean started;
	/**
	 * loadSize is the first start threshold, startSize the byte count that triggers a start,
	 * totalKbRead the bytes written so far (it counts bytes), and startTime the CPU time when
	 * waiting began.
	 */
	private long loadSize;
	private long startSize;
	private long totalKbRead;
	private long startTime;
	/**
	 * True when a start message is handled after the download thread has cleared itself, meaning
	 * the whole file is on disk.
	 */
	private boolean doneFinal;
	
	public StreamMedia() {
		mItem = null;
		downloadThread = null;
		isInterrupted = false;
		inputStream = null;
		targetFile = null;
		outputStream = null;
		playback = null;
		video = null;
		lock = new ReentrantLock();
		started = false;
		loadSize = 0;
		startSize = 0;
		totalKbRead = 0;
		startTime = 0;
		doneFinal = false;
	}
	
	/**
	 * Returns true only when a download thread was started; non-playable items, an uncreatable
	 * cache directory or a null input stream give false, and IOExceptions from sizing the file or
	 * opening the stream close the file and propagate.
	 */
	public boolean startStreaming(ContentItem item) throws IOException {
		boolean res = false;
		if (downloadThread != null) {
			// Asks the running thread to stop, then loops until its finally block clears
			// downloadThread; each tryLock waits up to a second while that thread still holds the
			// lock.
			isInterrupted = true;
			boolean isLocked = false;
			try {
				while (downloadThread != null) {
					isLocked = lock.tryLock(1000, TimeUnit.MILLISECONDS);
					if (isLocked) {
						lock.unlock();
						isLocked = false;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
            } finally { 
	           // Make sure to unlock so that we don't cause a deadlock
    	       if (isLocked) lock.unlock();
        	}
			System.gc();
		}
		// Removes the previous cache file whether its download finished or was stopped.
		if (targetFile != null)
			targetFile.delete();
		if (item.getPlayable())	{
			File targetDir = new File(Environment.getExternalStorageDirectory(),
					"HubCache");
			if (targetDir.exists() || targetDir.mkdirs())	{
				String ext = item.getExtension();
				if (ext.length() == 0)
					ext = "mp4";
				// The name is the current millisecond count plus the item's extension, with mp4
				// used when the extension is empty, for example 12345.mp4.
				String fileName = String.valueOf(System.currentTimeMillis()) + "." + ext;
				targetFile = new File(targetDir,
						fileName);
				targetFile.deleteOnExit();
				outputStream = new RandomAccessFile(targetFile, "rw");
				if (outputStream != null) {
					try {
						// Preallocates the file to the item's full size and writes from offset 0.
						outputStream.setLength(item.getFileSize());
						outputStream.seek(0L);
						NodeBase node = item.getNode();
						inputStream = node.getStreamingInputStream(item);
					} catch (IOException e) {
						outputStream.close();
						throw e;
					}
					if (inputStream == null)
						outputStream.close();
					else {
						// Cleared before the thread starts so an interrupt aimed at the previous
						// download does not stop this one.
						isInterrupted = false;
						doneFinal = false;
						cloneItem(item);
			    		Runnable r  = new Runnable(){
			    			public void run(){
			    				try {
			    					// IOExceptions from the download thread are dropped here.
			    					downloadAudioIncrement();	
			    				}	catch(IOException e){}  						
			    			}
			    		};
			    		downloadThread = new Thread(r);
			    		downloadThread.start();
						res = true;
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Start threshold: the streaming size, reduced to a quarter when above 768000 bytes, then
	 * capped at 2048000 for video or 768000 otherwise. A 10,000,000-byte video gives 2,500,000,
	 * capped to 2,048,000; a 2,000,000-byte song gives 500,000; a 500,000-byte song waits for the
	 * whole file.
	 */
	public void downloadAudioIncrement() throws IOException {
		lock.lock();
		try {
			totalKbRead = 0;
			long maxStartSize;
			if (mItem.getContentType() == ContentItem.ContentType.Video)
				maxStartSize = 2048000L;
			else
				maxStartSize = 768000L;
			startSize = mItem.getStreamingFileSize();
			if (startSize > 768000L)
				startSize = mItem.getStreamingFileSize()/4;
			if (startSize > maxStartSize)
				startSize = maxStartSize;
            loadSize = startSize;
			started = false;
			byte[] buf = new byte[64 * 1024];
			// getElapsedCpuTime is in milliseconds of process CPU time, so the /1000 below yields
			// seconds and the 60-second limit counts CPU time, not wall time.
			startTime = android.os.Process.getElapsedCpuTime(); 
			do {
				int numread = inputStream.read(buf);
				if (numread <= 0)
					break;
				outputStream.write(buf, 0, numread);
				totalKbRead += numread;
				// Posts the start message once, the first time the byte count reaches startSize.
				if (!started && (totalKbRead >= startSize) && !isInterrupted)	{
					started = true;
	                handler.sendEmptyMessage(START_PLAYER_MSG);
				}
				// While still waiting to start, more than 60 seconds since startTime stops the
				// download and posts the slow-stream message.
				if (!started && !isInterrupted)	{
					long endTime = android.os.Process.getElapsedCpuTime(); 
					long dlTime = (endTime - startTime)/1000;
					if (dlTime > 60)	{
						isInterrupted = true;
						handler.sendEmptyMessage(STREAMING_STOPED);
					}
				}
			} while (!isInterrupted);
			// The stream ended before reaching startSize, as with a short file, so the player is
			// started on what was read.
			if (!started && !isInterrupted)	{
				started = true;
                handler.sendEmptyMessage(START_PLAYER_MSG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reached without a start only when an exception ended the copy, so the slow-stream
			// path runs.
			if (!started && !isInterrupted)	{
				handler.sendEmptyMessage(STREAMING_STOPED);
			}
			// Nested finally blocks close both streams, clear downloadThread and release the lock
			// even if a close throws; startStreaming's wait ends only when downloadThread becomes
			// null.
			try {
				inputStream.close();
			} finally {
				inputStream = null;
				try {
					outputStream.close();
				} finally {
					outputStream = null;
					downloadThread = null;
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Runs on the handler's thread; when the download has already ended it sets doneFinal so
	 * restartPlayback stops waiting for more data.
	 */
	public void startMediaPlayer() {
		if (!isInterrupted)	{
			if (downloadThread == null)
				doneFinal = true;
			if (mItem.getContentType() == ContentItem.ContentType.Video)	{
				if (video != null)
					video.playStreamFile(targetFile.getAbsolutePath());
			}	else	{
				if (playback != null)
					playback.playStreamFile(targetFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * toPlay = loadSize - (totalKbRead - startSize). With loadSize and startSize 768000 and
	 * totalKbRead 1,000,000, toPlay is 536,000; while downloading, started is reset and startSize
	 * becomes 1,536,000, so another start message fires at that count and the 60-second timer
	 * restarts. With no download running it returns false if doneFinal or toPlay > 0, otherwise
	 * posts a start at once.
	 */
	public boolean restartPlayback()	{
		boolean result = true;
		long toPlay = loadSize - (totalKbRead - startSize);
		if ((downloadThread != null) && (toPlay > 0))	{
			started = false;
			startSize = totalKbRead + toPlay;
			startTime = android.os.Process.getElapsedCpuTime(); 
		}
		else	{
			if (doneFinal || (toPlay > 0))
				result = false;
			else
                handler.sendEmptyMessage(START_PLAYER_MSG);
		}
		return result;
	}
	
	/**
	 * Music and video items are copied into new SongItem or VideoItem objects, which getDuration's
	 * casts rely on; other types keep the caller's reference.
	 */
	private void cloneItem(ContentItem item)	{
		if (item.getContentType() == ContentItem.ContentType.Music)	{
			mItem = new SongItem(item.getNode());
			mItem.copy(item);
		}
		else
			if (item.getContentType() == ContentItem.ContentType.Video)	{
				mItem = new VideoItem(item.getNode());
				mItem.copy(item);
			}
			else
				mItem = item;
	}

    /**
     * The no-argument Handler binds to the looper of the thread constructing StreamMedia, so
     * player calls and toasts run there, not on the download thread.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_PLAYER_MSG: {
                	startMediaPlayer();
                	break;
                }
                case STREAMING_STOPED:	{
                	String message;
            		if ((mItem.getContentType() == ContentItem.ContentType.Video) &&
            				(VideoFullscreenActivity.singletone != null))	{
        		   		message = VideoFullscreenActivity.singletone.getString(R.string.media_stream_slow);
        		   		Toast.makeText(VideoFullscreenActivity.singletone, message, Toast.LENGTH_LONG).show();
        		   	}
            		else	{
            			if ((mItem.getContentType() == ContentItem.ContentType.Music) &&
        				(NorriTixActivity.singletone != null))	{
            		   		message = NorriTixActivity.singletone.getString(R.string.media_stream_slow);
            		   		Toast.makeText(NorriTixActivity.singletone, message, Toast.LENGTH_LONG).show();
            			}
            		}
            		clearLoadingDialog();
                	break;
                }
            }
        }
    };

	public void setPlayback(Playback pb) {
		synchronized(this) {
			playback = pb;
		}	
	}

	public void setVideo(VideoFullscreenActivity vfa) {
		video = vfa;		
	}

	/**
	 * Stops the audio player and, for video, hides the loading dialog before stopping the video
	 * player.
	 */
	private void clearLoadingDialog()	{
		if (playback != null)
			playback.stop();
		if (video != null)	{
    		if (VideoFullscreenActivity.singletone != null)
    			VideoFullscreenActivity.singletone.toggleLoadingDialog(false);
    		video.stop(true, false);
    	}
	}

	/**
	 * The copy loop notices this only after its current read returns.
	 */
	public void interrupt()	{
		isInterrupted = true;
	}

	/**
	 * Returns the item's duration cast to int and multiplied by 1000, or 0 when there is no item
	 * or it is neither music nor video.
	 */
	public int getDuration()	{
		int duration = 0;
		if (mItem != null)	{
			if (mItem.getContentType() == ContentItem.ContentType.Music)	{
				SongItem item = (SongItem)mItem;
				duration = (int)item.getDuration() * 1000;
			}	else if (mItem.getContentType() == ContentItem.ContentType.Video)	{
				VideoItem item = (VideoItem)mItem;
				duration = (int)item.getDuration() * 1000;
			}
		}
		return duration;
	}

	/**
	 * Only on API levels up to FROYO and before the download completes. It compares (pos+1000)/dur
	 * with startSize over the streaming size: pos 29000 and dur 100000 give 0.30, startSize 768000
	 * of 3,072,000 gives 0.25, so startSize becomes the bytes read so far and true is returned.
	 */
	public boolean hitBuffer(int pos, int dur)	{
		boolean hit = false;
    	if (	((Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)) && !doneFinal	)	{
    		float posRatio = (float)(pos+1000)/(float)dur;
    		float loadRatio = (float)startSize/(float)mItem.getStreamingFileSize();
    		if (posRatio > loadRatio)	{
    			startSize = totalKbRead;
    			hit = true;
    		}
    	}
    	return hit;
	}
}
