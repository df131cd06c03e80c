/*
 * Plays a preview audio file from a URL by decoding it on a background thread. play() starts a
 * thread that first asks any earlier thread to stop and waits for it to exit, because both threads
 * use the same extractor, codec and track fields. prepare() then builds a MediaExtractor, a
 * MediaCodec decoder and a streaming AudioTrack for the first track. playLoop() moves samples from
 * the extractor to the decoder and decoded PCM to the track until end of stream, a stop request or
 * release. One lock guards the state, stop and release flags, entering STOPPED wakes
 * waitUntilStopped(), and listener callbacks are posted to the constructor's Handler.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Simple wrapper object used to play the audio file associated with a featured theme for preview.
 * This object uses MediaExtractor and MediaCodec/AudioTrack to decode and play back the file. */

@TargetApi(18)
public class FeaturedTracksPreviewAudioPlayer
{
    /**
     * Playback phase read by isPlaying(), isStopped() and waitUntilStopped().
     */
    public enum FeaturedTracksPreviewAudioPlayerState
    {
        RETRIEVING,             // retrieving the audio onto which to attempt playback
        PLAYING,                // playback started
        STOPPED                 // default state
    }

    /**
     * Failures passed to onError(); each one that prepare() reports is followed by
     * ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET from the loop thread.
     */
    public enum FeaturedTracksPreviewAudioPlayerError
    {
        ITEM_TO_PREVIEW_NOT_SET,
        ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET,
        MEDIA_EXTRACTOR_DATASOURCE_ERROR,
        MEDIA_FORMAT_ERROR,
        WRONG_MIME_TYPE,
        MEDIA_CODEC_IO_ERROR,
        MEDIA_CODEC_INIT_ERROR,
        UNSPECIFIED_ERROR,
    }

    /**
     * Both callbacks run on the Handler's thread, not on the loop thread, in the order they were
     * posted.
     */
    public interface PlayerListener
    {
        void onStateChanged(final FeaturedTracksPreviewAudioPlayerState state);
        void onError(final FeaturedTracksPreviewAudioPlayerError error);
    }

    /**
     * Replaced by the constructor argument; a null handler turns all listener callbacks off.
     */
    private Handler handler = new Handler();
    private PlayerListener listener;

    /** States */

    private FeaturedTracksPreviewAudioPlayerState state = FeaturedTracksPreviewAudioPlayerState.RETRIEVING;
    /**
     * Set by stop() and by a newly started thread to end the earlier playLoop(); playLoop() clears
     * it when it starts and sets it again when it ends.
     */
    private boolean stopRequested = false;
    /**
     * Never cleared once set: play() and prepare() then return early, and playLoop() exits at its
     * next check.
     */
    private boolean released = false;
    /**
     * Guards state, stopRequested and released, and is the monitor that waitUntilStopped() waits
     * on.
     */
    private final Object lock = new Object();
    private String url;
    /**
     * Most recent loop thread; play() hands it to the next thread to wait on, and stop()
     * interrupts it.
     */
    private Thread loopThread;

    /** Extractor, Codec, AudioTrack */

    private MediaExtractor extractor;
    private MediaCodec codec;
    private AudioTrack audioTrack;

    /**
     * Format of track 0, filled by prepare() and reset by releaseResources().
     */
    private String mimeType = null;
    private int sampleRate = 0;
    private int channelCount = 0;

    /**
     * Time of the last sample read, as MediaExtractor reports it in microseconds; the
     * end-of-stream input buffer reuses it.
     */
    private long presentationTime = 0l;

    /**
     * The player starts in STOPPED, so the field's RETRIEVING initializer is never seen; handler_
     * may be null, which silences callbacks.
     */
    public FeaturedTracksPreviewAudioPlayer(final Handler handler_)
    {
        synchronized (lock)
        {
            state = FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }
        handler = handler_;
    }

    public void setListener(final PlayerListener listener_)
    {
        listener = listener_;
    }

    public boolean isPlaying()
    {
        synchronized (lock)
        {
            return (state == FeaturedTracksPreviewAudioPlayerState.PLAYING);
        }
    }

    public boolean isStopped()
    {
        synchronized (lock)
        {
            return (state == FeaturedTracksPreviewAudioPlayerState.STOPPED);
        }
    }

    public boolean isReleased()
    {
        synchronized (lock)
        {
            return released;
        }
    }

    /**
     * Invalid input returns before any thread starts. RETRIEVING is set at once, so isStopped()
     * turns false before the thread runs, but no state callback fires until prepare().
     */
    public void play(final String url_)
    {
        if (hasReleased())
        {
            return;
        }

        if ((url_ == null) || (url_.isEmpty()))
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_TO_PREVIEW_NOT_SET);
            return;
        }

        url = url_;
        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        // Captured before loopThread is replaced, so the new thread waits for exactly the thread
        // it supersedes.
        final Thread previousThread = loopThread;
        loopThread = new Thread("FeaturedTracksPreviewAudioPlayer Loop")
        {
            @Override
            public void run()
            {
                // An earlier preview is asked to stop, and this thread waits until it has freed
                // the shared codec, track and extractor. A stop() during the wait ends this thread.
                boolean interrupted = false;
                // Polls in 100 ms steps and sets the flag on each pass, so the earlier loop still
                // ends even if it has just cleared the flag on entering playLoop().
                while ((previousThread != null) && previousThread.isAlive())
                {
                    setStopRequested(true);
                    try
                    {
                        previousThread.join(100);
                    }
                    catch (final InterruptedException e)
                    {
                        interrupted = true;
                    }
                }
                if (interrupted)
                {
                    return;
                }

                try
                {
                    // On failure the listener gets prepare()'s specific error and then
                    // ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET; any partly built objects are freed
                    // before STOPPED.
                    if (prepare(url_))
                    {
                        playLoop();
                    }
                    else
                    {
                        releaseResources();
                        notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET);
                        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    }
                }
                catch (final Throwable t)
                {
                    // Any other failure ends the thread with UNSPECIFIED_ERROR, frees what was
                    // created and moves to STOPPED.
                    notifyError(FeaturedTracksPreviewAudioPlayerError.UNSPECIFIED_ERROR);
                    t.printStackTrace();
                    releaseResources();
                    setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                }
            }
        };
        loopThread.start();
    }

    /**
     * Works asynchronously: the state reaches STOPPED only when the loop thread finishes, so a
     * caller that needs that point must use waitUntilStopped().
     */
    public void stop()
    {
        // Interrupt loop thread
        if (loopThread != null)
        {
            // Ends a thread that is still waiting for its predecessor; the flag below ends a
            // running playLoop().
            loopThread.interrupt();
        }

        setStopRequested(true);
    }

    /**
     * Only sets the flag; the loop thread frees the codec, track and extractor when it notices,
     * and from then on play() does nothing.
     */
    public void release()
    {
        setReleased(true);
    }

    /**
     * Returns true if the state is or becomes STOPPED, and false on timeout, interruption, or a
     * non-positive millis while not STOPPED. It waits at most one period: with millis 500 while
     * PLAYING, a setState(STOPPED) within 500 ms wakes it and it returns true; otherwise it
     * returns false after about 500 ms.
     */
    public boolean waitUntilStopped(final long millis)
    {
        synchronized (lock)
        {
            while (state != FeaturedTracksPreviewAudioPlayerState.STOPPED)
            {
                // If 0 timeout is specified, can just return now, state != STOPPED
                if (millis <= 0)
                {
                    return false;
                }

                try
                {
                    // Releases the lock while waiting so the loop thread can call setState(); a
                    // millis of 0 here would block forever, hence the earlier check.
                    lock.wait(millis);

                    // If state is still not STOPPED after the wait, treat it as a timeout
                    if (state != FeaturedTracksPreviewAudioPlayerState.STOPPED)
                    {
                        return false;
                    }
                }
                catch (final Exception e)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs on the loop thread after a successful prepare(). Each pass feeds at most one input
     * buffer and drains at most one output buffer, and each dequeue waits up to 1000 microseconds.
     * It ends by freeing everything and posting STOPPED.
     */
    private void playLoop()
    {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        ByteBuffer[] inputBuffers = null, outputBuffers = null;

        // Before API 21, buffers are reached by index into these arrays; later versions fetch each
        // buffer by its index.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }

        // Clears the flag that this thread set while waiting for its predecessor, so that this
        // loop does not end at once.
        setStopRequested(false);
        setState(FeaturedTracksPreviewAudioPlayerState.PLAYING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.PLAYING);

        for (boolean sawEOS = false, sawOutputEOS = false; (!sawOutputEOS) && !isStopRequested() && !hasReleased(); )
        {
            if (!sawEOS)
            {
                final int inputBufferIndex = codec.dequeueInputBuffer(1000);
                if (inputBufferIndex >= 0)
                {
                    ByteBuffer buffer;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        buffer = inputBuffers[inputBufferIndex];
                    }
                    else
                    {
                        buffer = codec.getInputBuffer(inputBufferIndex);
                    }

                    // A negative size means end of data; an empty buffer flagged END_OF_STREAM is
                    // then queued so the decoder can flush its last output.
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize < 0)
                    {
                        sampleSize = 0;
                        sawEOS = true;
                    }
                    else
                    {
                        presentationTime = extractor.getSampleTime();
                    }

                    codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTime, sawEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!sawEOS)
                    {
                        // The extractor is not advanced after end of stream, and sawEOS stops any
                        // further input.
                        extractor.advance();
                    }
                }
            }

            // Before API 21 a change of output buffers refreshes the array; other negative indices
            // are ignored, and the loop simply comes round again.
            final int outputBufferIndex = codec.dequeueOutputBuffer(info, 1000);
            if ((outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
            {
                outputBuffers = codec.getOutputBuffers();
            }
            if (outputBufferIndex >= 0)
            {
                // Buffers that carry only flags, such as a final end-of-stream buffer, have size 0
                // and are released without writing.
                if (info.size > 0)
                {
                    ByteBuffer buffer;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        buffer = outputBuffers[outputBufferIndex];
                    }
                    else
                    {
                        buffer = codec.getOutputBuffer(outputBufferIndex);
                    }

                    // Copied out because the output buffer goes back to the codec below.
                    final byte[] chunk = new byte[info.size];
                    buffer.get(chunk);
                    buffer.clear();

                    if (chunk.length > 0)
                    {
                        // Writes 16-bit PCM as set up in prepare(); in stream mode this write
                        // blocks until the track accepts the data, which paces decoding to
                        // playback.
                        audioTrack.write(chunk, 0, chunk.length);
                    }
                }
                // Every dequeued output buffer is handed back, even an empty one, so the decoder
                // keeps buffers to fill.
                codec.releaseOutputBuffer(outputBufferIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    sawOutputEOS = true;
                }
            }
        }

        // Reached on end of output, on a stop request or on release.
        releaseResources();
        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
        setStopRequested(true);
        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
    }

    private boolean prepare(final String url_)
    {
        if (hasReleased())
        {
            return false;
        }

        // Increase priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // Notify retrieving state
        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        // Create new extractor
        extractor = new MediaExtractor();

        // Initialize data source
        try
        {
            if (url_ != null)
            {
                extractor.setDataSource(url_);
            }
        }
        catch (final Exception e)
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_EXTRACTOR_DATASOURCE_ERROR);
            return false;
        }

        final MediaFormat format;
        try
        {
            // Only track 0 is used; a missing sample rate or channel count key throws and is
            // reported as MEDIA_FORMAT_ERROR.
            format = extractor.getTrackFormat(0);
            mimeType = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        catch (final Exception e)
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_FORMAT_ERROR);
            return false;
        }

        // Initialize audio decoder
        if ((format == null) || (!mimeType.startsWith("audio/")))
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.WRONG_MIME_TYPE);
            return false;
        }

        try
        {
            codec = MediaCodec.createDecoderByType(mimeType);
        }
        catch (final IOException e)
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_IO_ERROR);
            return false;
        }

        if (codec == null)
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_INIT_ERROR);
            return false;
        }

        // No surface and no flags, because the output is raw audio that playLoop() reads back.
        codec.configure(format, null, null, 0);
        codec.start();

        // Initialize audio output
        final int channelConfiguration = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The track uses the smallest buffer the platform allows for this rate and layout.
        final int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        // Started before any data is written; in stream mode, sound begins as playLoop() writes.
        audioTrack.play();

        // Must be selected before playLoop() calls readSampleData().
        extractor.selectTrack(0);

        return true;
    }

    /**
     * Each object is nulled after release, so a second call does nothing, and a failed prepare()
     * can call this with only some objects created. The flush drops audio not yet played.
     */
    private void releaseResources()
    {
        if (codec != null)
        {
            try
            {
                codec.stop();
            }
            catch (final IllegalStateException e)
            {
                // A codec in an error state may refuse stop; it is still released below.
            }
            codec.release();
            codec = null;
        }

        if (audioTrack != null)
        {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (extractor != null)
        {
            extractor.release();
            extractor = null;
        }

        mimeType = null;
        sampleRate = 0;
        channelCount = 0;

        presentationTime = 0l;
    }

    /**
     * Calls notifyAll only on STOPPED, because waitUntilStopped() is the only waiter.
     */
    private void setState(final FeaturedTracksPreviewAudioPlayerState state_)
    {
        synchronized (lock)
        {
            state = state_;
            if (state_ == FeaturedTracksPreviewAudioPlayerState.STOPPED)
            {
                lock.notifyAll();
            }
        }
    }

    /**
     * Posts to the handler and does nothing if the handler or listener is null at post time.
     */
    private void notifyState(final FeaturedTracksPreviewAudioPlayerState state)
    {
        if ((listener != null) && (handler != null))
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onStateChanged(state);
                }
            });
        }
    }

    private void notifyError(final FeaturedTracksPreviewAudioPlayerError error)
    {
        if ((listener != null) && (handler != null))
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onError(error);
                }
            });
        }
    }

    private boolean isStopRequested()
    {
        synchronized (lock)
        {
            return stopRequested;
        }
    }

    private void setStopRequested(final boolean stopRequested_)
    {
        synchronized (lock)
        {
            stopRequested = stopRequested_;
        }
    }

    private boolean hasReleased()
    {
        synchronized (lock)
        {
            return released;
        }
    }

    private void setReleased(final boolean released_)
    {
        synchronized (lock)
        {
            released = released_;
        }
    }
}
