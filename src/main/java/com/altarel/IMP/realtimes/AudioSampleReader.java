/*
 * Decodes the first audio track of a composition's opening source on a worker thread and turns
 * each decoded PCM buffer into one normalized peak level. The levels collect in an
 * AudioSampleInfo, and progress, completion and errors go through AudioSampleCallback. start()
 * spawns the thread, which opens an asset or file descriptor and runs decodeSamples. That method
 * feeds extractor samples into a MediaCodec decoder, jumping ahead by stepUs between inputs, and
 * drains output buffers into peaks. The sample info, cached format, track index and totalFrames
 * persist across runs, so a later start() resumes from the previous end time.
 */
package com.altarel.IMP.realtimes;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * it extracts audio samples from audio sources into an array then it notifies its listeners
 */
@TargetApi(16)
public class AudioSampleReader
{
	private final URL sourceUrl;
	private Thread thread;
	private AudioSampleCallback callback;
	/**
	 * Volatile because cancel() writes it from the caller's thread while the worker reads it after
	 * each decode-loop iteration.
	 */
	private volatile boolean cancelled;
	private final long stepUs;
	/**
	 * Maximum microseconds to measure; -1 means measure to the end of the source.
	 */
	private long durationLimit;
	private AssetFileDescriptor assetFd;
	private FileDescriptor sourceFd;
	private MediaFormat mediaFormat;
	private int audioTrackIndex;
	/**
	 * Peak count produced by the first, full-source pass; a later pass from a non-zero start stops
	 * once it has added this many peaks.
	 */
	private int totalFrames;
	private Object lock = new Object();
	/**
	 * Shared across runs: its end time becomes the next run's start time and new peaks are
	 * appended to it.
	 */
	private final AudioSampleInfo sampleInfo;
	/**
	 * False only for sources with the flac extension; skipToTime uses it to choose between seeking
	 * and stepping sample by sample.
	 */
	private boolean seekable;

	/**
	 *
	 * @param sampleStep - audio sample step size in microsecond
	 * @param duration - audio extraction duration  limit
	 */
	public AudioSampleReader(AudioTrack composition, AudioSampleCallback callback, long sampleStep, long duration)
	{
		if( composition == null || callback == null )
			throw new IllegalArgumentException("you can't pass null as argument");
		sourceUrl = composition.getAudioSectionAt(0L).getUrl();
		seekable = isSeekableCodec(sourceUrl.getExtension());
		this.callback = callback;
		// Enforces a 200,000 µs floor: a request of 50,000 becomes 200,000, while 500,000 is kept.
		this.stepUs = Math.max(sampleStep, 200000); // min value for step
		this.durationLimit = duration;
		sampleInfo = new AudioSampleInfo();
	}

	/**
	 * it starts audio decoding and samples extraction in a separate thread
	 */
	public void start()
	{
		synchronized(lock)
		{
			if( thread != null )
			{
				thread.interrupt();
				thread = null;
			}
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// openSource sets only one of the two descriptors, so this check holds on
						// every run and the source is reopened each time.
						if( assetFd == null || sourceFd == null )
							openSource();
						// The first run starts at end time 0, meaning the whole source; later runs
						// start where the previous run ended.
						decodeSamples(sampleInfo.getEndTime(), sampleInfo, callback);
						if( !cancelled )
							callback.onDataReady(sampleInfo);
					}
					catch( Exception e )
					{
						// Any failure is passed to onError unless cancel() has already cleared the
						// callback.
						if( callback != null )
							callback.onError(e);
					}
				}
			};
			thread = new Thread(runnable, "AudioSampleReader");
			thread.start();
		}
	}
	private void openSource() throws Exception
	{
		synchronized(lock)
		{
			// Asset URLs carry the asset path in their p query parameter; other schemes go through
			// openDescriptor.
			if( sourceUrl.getScheme().equalsIgnoreCase("asset") )
				assetFd = openAsset(sourceUrl.getQueryParam("p"));
			else
				sourceFd = openDescriptor(sourceUrl);
		}
	}

	private void decodeSamples(final long startTime, AudioSampleInfo sampleInfo, final AudioSampleCallback callback) throws Exception
	{
		// A start time of 0 selects the full-source pass, which stops by elapsed time and records
		// totalFrames; any other start stops by frame count.
		final boolean isFullSource = (startTime == 0);

		long start = System.currentTimeMillis();

		MediaExtractor extractor;
		MediaCodec mMediaCodec = null;
		MediaMetadataRetriever metadataRetriever;
		extractor = new MediaExtractor();
		metadataRetriever = new MediaMetadataRetriever();

		{
			try
			{

				if( assetFd != null )
				{
					FileDescriptor fd = assetFd.getFileDescriptor();
					long offset = assetFd.getStartOffset();
					long length = assetFd.getLength();
					extractor.setDataSource(fd, offset, length);
					metadataRetriever.setDataSource(fd, offset, length);
				}
				else
				{
					// A null sourceFd, which openDescriptor returns for unsupported schemes,
					// throws here and the exception reaches onError.
					if( !sourceFd.valid() )
						openSource();
					extractor.setDataSource(sourceFd);
					metadataRetriever.setDataSource(sourceFd);
				}


				if( mediaFormat == null )
				{
					int numTracks = extractor.getTrackCount();
					// Find first audio track
					for( int i = 0; i < numTracks; i++ )
					{
						MediaFormat format = extractor.getTrackFormat(i);
						String mime = format.getString(MediaFormat.KEY_MIME);
						// The first track whose MIME type contains audio is chosen and cached, so
						// later runs skip this search.
						if( mime.contains("audio") )
						{
							audioTrackIndex = i;
							mediaFormat = extractor.getTrackFormat(i);
						}
						if( mediaFormat != null )
							break;
					}
				}

				if( mediaFormat == null )
				{
					throw new IOException("Failed to decode  media format");
				}

				int WORK_TIMEOUT = 5000;
				int inputChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
				int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				// Duration metadata is in milliseconds and is converted to microseconds below:
				// 12500 becomes 12,500,000.
				long size = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

				long size1 = size * 1000;
				sampleInfo.setStartTime(size1);
				long currentSize = size1;
				// The measured span is the rest of the source after startTime, capped by
				// durationLimit when set: 12,500,000 total, start 0 and limit 10,000,000 give
				// 10,000,000.
				if( durationLimit != -1 )
					currentSize = Math.min(durationLimit, currentSize - startTime);
				else
					currentSize = size1 - startTime;
				if( TagLogger.isLoggable("RP-RealTimes", Log.DEBUG) )
					TagLogger.debug("RP-RealTimes", "Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" + inputChannelCount + " duration(us):" + size1);

				mMediaCodec = MediaCodec.createDecoderByType(mime);
				if( mMediaCodec == null )
				{
					throw new IOException("Failed to create decoder for type: " + mediaFormat.toString());
				}

				mMediaCodec.configure(mediaFormat, null, null, 0);
				mMediaCodec.start();
				ByteBuffer[] codecInputBuffers = mMediaCodec.getInputBuffers(); // MediaCodec is
				// a
				// state
				// machine...
				ByteBuffer[] mOutputBuffers = mMediaCodec.getOutputBuffers();
				extractor.selectTrack(audioTrackIndex);

				long samplesSum = 0;
				boolean sawInputEOS = false;
				boolean sawOutputEOS = false;

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				// Counts iterations since the last output buffer with data; ten in a row end
				// decoding even without an end-of-stream flag.
				int numEmptyOutputs = 0;
				long srcTime = 0;
				long presentationTimeUs = 0;

				long nextSampleTime = startTime;

				skipToTime(extractor, nextSampleTime);
				while( !sawOutputEOS&& numEmptyOutputs < 10 )
				{
					numEmptyOutputs++;
					if( !sawInputEOS )
					{
						int inputBufIndex = mMediaCodec.dequeueInputBuffer(WORK_TIMEOUT);
						if( inputBufIndex >= 0 )
						{

							ByteBuffer codecInputBuffer = codecInputBuffers[inputBufIndex];
							int sampleSize = extractor.readSampleData(codecInputBuffer, 0);
							// A negative size means no more samples; an empty buffer flagged end
							// of stream is still queued so the decoder flushes its remaining
							// output.
							if( sampleSize < 0 )
							{
								sampleSize = 0;
								sawInputEOS = true;
							}
							else
							{
								srcTime = extractor.getSampleTime();
								// Progress is queued inputs times stepUs over the span: with
								// stepUs 200,000 and a span of 10,000,000, each input adds 0.02.
								presentationTimeUs += stepUs;
								callback.onProgressChanged(size == 0 ? 0.0F : (float)presentationTimeUs / currentSize);
							}

							int flags = sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
							mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, srcTime, flags);

							if( !sawInputEOS )
							{
								// After each queued sample the extractor jumps ahead by stepUs, so
								// the decoder receives one compressed sample per step.
								if( stepUs != 0 )
								{
									nextSampleTime += stepUs;
									skipToTime(extractor, nextSampleTime);
								}
								else
								{
									extractor.advance();
								}
							}
						}
					}

					// Other negative results, such as a timeout or a format change, are ignored
					// and the loop continues.
					int result = mMediaCodec.dequeueOutputBuffer(bufferInfo, WORK_TIMEOUT);
					if( result >= 0 )
					{
						int outputBufIndex = result;
						if( bufferInfo.size > 0 )
						{
							numEmptyOutputs = 0;
						}
						ByteBuffer buf = mOutputBuffers[outputBufIndex];
						final ByteOrder order = ByteOrder.nativeOrder();
						ShortBuffer originalSamples = buf.order(order).asShortBuffer();
						buf.clear();
						if( bufferInfo.size > 0 )
						{
							// Frames are shorts divided by channels: 4096 bytes of stereo output
							// are 2048 shorts, hence 1024 frames.
							int numSamples = originalSamples.remaining() / inputChannelCount;
							// peak absolute sample per channel
							int[] maxSample = new int[inputChannelCount];
							for( int i = 0; i < numSamples; i++ )
							{
								for( int channel = 0; channel < inputChannelCount; channel++ )
								{
									int sample = Math.abs(originalSamples.get(i * inputChannelCount + channel));
									maxSample[channel] = Math.max(sample, maxSample[channel]);
								}
							}
							// One peak per output buffer: the loudest channel's absolute maximum,
							// scaled by Short.MAX_VALUE so 16384 gives about 0.5.
							float maxVal = 0;
							for( int i = 0; i < inputChannelCount; i++ )
								maxVal = Math.max(maxVal, maxSample[i]);
							sampleInfo.addSample(maxVal / Short.MAX_VALUE);
							samplesSum++;

						}
						mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
						if( (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 )
						{
							sawOutputEOS = true;
						}
					}
					else if( result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED )
					{
						// Indices from later dequeues refer to the new array, so the array is
						// fetched again.
						mOutputBuffers = mMediaCodec.getOutputBuffers();
					}

					// The full pass stops once progress time exceeds the span; later passes stop
					// after as many peaks as the full pass produced.
					if( isFullSource ?  presentationTimeUs > currentSize : samplesSum == totalFrames)
						break;

					// Returns without setting end time or duration; the finally block still
					// releases the codec, retriever and extractor.
					if( cancelled )
						return;
				}
				sampleInfo.setEndTime(startTime + currentSize);
				// Per-peak duration is end time over peak count: 10,000,000 over 50 peaks gives
				// 200,000. With no peaks this long division throws ArithmeticException, which
				// reaches onError.
				sampleInfo.setDuration(sampleInfo.getEndTime() / sampleInfo.getSampleCount());
				if( isFullSource )
					totalFrames = sampleInfo.getSampleCount();
			}
			finally
			{
				if( mMediaCodec != null )
				{
					mMediaCodec.stop();
					mMediaCodec.release();
				}
				try { metadataRetriever.release(); } catch (java.io.IOException ignored) { /* release() throws since API 29 */ }
				extractor.release();
			}
		}
		if( TagLogger.isLoggable("RP-RealTimes", Log.DEBUG) )
		{
			TagLogger.debug("RP-RealTimes", "Completed in: " + (System.currentTimeMillis() - start));
			TagLogger.debug("RP-RealTimes", "Frame #: " + sampleInfo.getSampleCount());
		}

		callback.onProgressChanged(1);
	}

	private void skipToTime(MediaExtractor extractor, long stepTimeUs)
	{
		// Non-seekable sources advance one sample at a time until the sample time reaches the
		// target or reads -1 at the end; seekable ones jump to the closest sync sample, which may
		// lie before or after the target.
		if( !seekable )
		{
			while( true )
			{
				long currentTime = extractor.getSampleTime();
				if( currentTime == -1 )
					break;
				if( currentTime < stepTimeUs )
					extractor.advance();
				else
					break;
			}
		}
		else
			extractor.seekTo(stepTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	}

	/**
	 * it cancels audio sample extraction
	 */
	public void cancel()
	{
		// The worker sees the flag after its current loop iteration and returns without calling
		// onDataReady.
		cancelled = true;
		callback = null;
		if( thread != null )
		{
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * All three methods are called on the worker thread, not the thread that called start().
	 */
	public interface AudioSampleCallback
	{
		void onDataReady(AudioSampleInfo sampleData);

		void onError(Exception e);

		void onProgressChanged(float progress);
	}

	// holds the extracted audio sample array
	public static class AudioSampleInfo
	{
		private long startTime;
		private long endTime;
		private long duration;
		/**
		 * Backing storage grows by a factor of 1.6; only the first sampleCount entries hold peaks.
		 */
		private float[] samples = new float[1024];
		private int sampleCount = 0;
		private int capacity = 1024;

		protected void addSample(float sample)
		{
			// Compares capacity with the count before incrementing, so the 1025th sample grows
			// 1024 slots to 1638 and is written at index 1024.
			if( capacity <= sampleCount++ )
				growCapacity();
			samples[sampleCount - 1] = sample;
		}

		public int getSampleCount()
		{
			return sampleCount;
		}

		public long getStartTime()
		{
			return startTime;
		}

		protected void setStartTime(long startTime)
		{
			this.startTime = startTime;
		}

		public float[] getSamples()
		{
			// Returns a new array trimmed to sampleCount; changing it does not affect the stored
			// peaks.
			float[] samplesCopy = new float[sampleCount];
			System.arraycopy(samples, 0, samplesCopy, 0, samplesCopy.length);
			return samplesCopy;
		}

		public long getEndTime()
		{
			return endTime;
		}

		protected void setEndTime(long endTime)
		{
			this.endTime = endTime;
		}

		public long getDuration()
		{
			return duration;
		}

		protected void setDuration(long duration)
		{
			this.duration = duration;
		}

		private void growCapacity()
		{
			capacity *= 1.6F;
			float[] copy = new float[capacity];
			System.arraycopy(samples, 0, copy, 0, samples.length);
			samples = copy;
		}
	}

	private static AssetFileDescriptor openAsset(String src) throws IOException
	{
		return AppContext.getInstance().getActivity().getAssets().openFd(src);
	}

	private static FileDescriptor openDescriptor(final URL srcUrl) throws IOException, InterruptedException
	{
		FileDescriptor descriptor = null;
		String scheme = srcUrl.getScheme();
		if( scheme.equalsIgnoreCase("file") )
			descriptor = openFile(srcUrl.getPath());
		else if( scheme.equalsIgnoreCase("vzw") )
		{
			// vzw URLs are unwrapped by VerizonDevice and their spec is opened as a file path.
			URL orgUrl = VerizonDevice.unwrapUrl(srcUrl);
			descriptor = openFile(orgUrl.getSpec());
		}
		else if( scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") )
			descriptor = openFile(srcUrl.getSpec());
		return descriptor;
	}

	private static boolean isSeekableCodec(String codec)
	{
		boolean result = true;
		// The comparison is exact, so only the lowercase flac extension counts as non-seekable.
		if( "flac".equals(codec) )
			result = false;
		return result;
	}

	private static FileDescriptor openFile(String srcPath) throws IOException
	{
		File file = new File(srcPath);
		FileInputStream inputStream = new FileInputStream(file);
		return inputStream.getFD();
	}
}
