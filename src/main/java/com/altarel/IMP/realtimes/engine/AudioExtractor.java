/*
 * Decodes an audio track section by section on a background thread and hands each decoded PCM
 * chunk to a frame callback, then to an optional encoder. The decode loop feeds extractor samples
 * into a MediaCodec and pulls decoded output. For each non-empty chunk it waits on outputLock
 * until onOutputConsumed signals that the player took the frame. Playback state lives in state
 * under stateLock, which awaitStopped waits on. decodeSection uses codec and extractor as already
 * set up, so openSource for offset 0 must run before startDecoding. Static helpers read a source's
 * duration, join compressed audio files into one MPEG-4 file and count a file's samples.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Audio extractor with PTS signalling between extractor and player and codec
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AudioExtractor implements MediaSource {
    /**
     * The state starts as Stopped, so awaitStopped returns at once until startDecoding moves it to
     * Retrieving.
     */
    public AudioExtractor(VisualExtractor.FrameCallback listener, AudioTrack track) {
        this.frameListener = listener;
        this.track = track;

        synchronized (stateLock) {
            state = State.Stopped;
        }
    }

    public void setSampleListener(AudioEncoder sampleListener) {
        this.sampleListener = sampleListener;
    }

    public boolean isPlaying() {
        boolean result;
        synchronized (stateLock) {
            result = state == State.Playing;
        }
        return result;
    }

    public boolean hasSourceAtPosition() {
        // timeUs is in microseconds and sections are looked up in milliseconds, so 2,500,000 us
        // asks for the section at 2500 ms.
        return this.track.getAudioSectionAt(timeUs / 1000) != null;
    }

    public void setTimeUs(long newTimeUs) {
        // timeMs is recomputed only when the time really changes and always stays timeUs divided
        // by 1000.
        if (newTimeUs != this.timeUs) {
            this.timeUs = newTimeUs;
            this.timeMs = this.timeUs / 1000;
        }
    }

    /**
     * Sets Retrieving synchronously before the thread starts, so a caller that checks state at
     * once does not see Stopped.
     */
    public void startDecoding(final Activity activity) {
        synchronized (stateLock) {
            state = State.Retrieving;
        }
        inputDequeueCount = 0;
        trackIndex = -1;

        loopThread = new Thread("AudioDecoder Loop") {
            @Override
            public void run() {
                try {
                    boolean doAnotherRound = true;

                    long currentOffset = 0;
                    // Determining the source duration
                    AudioTrackSection firstSection = AudioExtractor.this.track.getAudioSectionAt(0);
                    // The duration is in milliseconds, or -1 if it cannot be read, and the first
                    // section's length is used as the step for every later round.
                    int sourceDuration = AudioExtractor.getSourceDuration(firstSection, activity);
                    TagLogger.info("RP-RT-Engine", "Audio source length = " + sourceDuration);
                    // canSeek is false only when the path string equals exactly "flac"; every
                    // other value allows direct seeks.
                    AudioExtractor.this.canSeek = isSeekableMime(firstSection.getUrl().getSourcePath());

                    while (doAnotherRound) {
                        stopRequested = false;
                        // decodeSection returns true only when the codec reported output end of
                        // stream, so a threshold exit or a stop ends the rounds.
                        doAnotherRound = decodeSection(currentOffset);

                        // With a 30000 ms source, the second round starts at timeline offset 30000
                        // and the third at 60000.
                        currentOffset += sourceDuration; // duration

                        if (doAnotherRound && AudioExtractor.this.track.getType() == AudioTrack.AudioTrackType.RegularAudio) {
                            // decodeSection released the codec, so a new extractor and codec are
                            // opened for the section at the new offset.
                            openSource(currentOffset, activity);
                        } else {
                            TagLogger.debug("RP-RT-Engine", "Finished audio extraction. Closing audio stream.");
                            doAnotherRound = false;

                            // Marks the run as over before telling the encoder to stop its audio
                            // input.
                            stopRequested = true;

                            if (AudioExtractor.this.sampleListener != null) {
                                AudioExtractor.this.sampleListener.requestStopAudio();
                            }
                        }
                        TagLogger.debug("RP-RT-Engine", "AudioXtract Audio track finished. Will loop again="+doAnotherRound+" Time offset for next playback="+currentOffset);
                    }
                } catch (Throwable t) {
                    // A section that throws, for example when the consumer does not acknowledge a
                    // frame in time, ends all rounds here.
                    t.printStackTrace();
                    // A section that throws, such as the consumer timeout, skips the end of
                    // decodeSection, so its codec is released and Stopped set here.
                    releaseCodec();
                    synchronized (stateLock) {
                        state = AudioExtractor.State.Stopped;
                        stateLock.notifyAll();
                    }
                }
            }
        };
        loopThread.start();
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 when no
     * track has one.
     */
    private static int findAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Any failure while attaching the source, including the inner ones, is rethrown as one generic
     * RuntimeException, so the cause message is lost.
     */
    public void openSource(long currentOffset, Activity activity) throws IOException {
        extractor = new MediaExtractor();
        // These defaults apply only until the track format is read a few lines below.
        sampleRate = 44100;
        channelCount = 2;

        AudioTrackSection section;
        try {
            section = track.getAudioSectionAt(currentOffset);

            if (section.getSourceType() == TrackSection.SourceType.file) {
                extractor.setDataSource(section.getSourcePath());
            } else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetManager assetManager = activity.getAssets();
                AssetFileDescriptor fd = null;

                try {
                    fd = assetManager.openFd(section.getAssetPath());
                    try {
                        extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        fd.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            } else {
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot load data from the source!");
        }

        int audioTrackIndex = findAudioTrack(extractor);
        MediaFormat mediaFormat = extractor.getTrackFormat(audioTrackIndex);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

        // The decoder is chosen from the track's MIME type and needs no output surface because it
        // yields raw PCM buffers.
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(mediaFormat, null, null, 0);
        codec.start();

        // The real sample rate and channel count replace the defaults, so getSampleRate and
        // getChannelCount are valid only after this point.
        sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        TagLogger.debug("RP-RT-Engine", "AudioXtract mime "+ mime);
        TagLogger.debug("RP-RT-Engine", "AudioXtract sampleRate "+ sampleRate);
        TagLogger.debug("RP-RT-Engine", "AudioXtract numChannels "+ channelCount);

        extractor.selectTrack(audioTrackIndex);


        TagLogger.debug("RP-RT-Engine", "AudioXtract startSeekToRequested "+ (section.getSourceStart()));
        // Section start times are in milliseconds and the extractor works in microseconds, so a
        // 1500 ms start seeks to 1,500,000.
        seekExtractor(extractor, section.getSourceStart() * 1000);
        TagLogger.debug("RP-RT-Engine", "AudioXtract startSeekToObtained " + extractor.getSampleTime());
    }


    /**
     * When seeking is not allowed the extractor is stepped forward one sample at a time until it
     * reaches the target or runs out. This path can only move forward.
     */
    private void seekExtractor(MediaExtractor extractor, long requestedPosition) {
        if (!canSeek) {
            while (true) {
                long currentPos = extractor.getSampleTime();
                // A sample time of -1 means the extractor has no more samples, which stops the
                // stepping.
                if (currentPos == -1 || currentPos >= requestedPosition)
                    break;
                extractor.advance();
            }
        } else {
            // A sync seek lands on the nearest sync sample, so the first decoded time can differ
            // from the requested one.
            extractor.seekTo(requestedPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
    }


    private static boolean isSeekableMime(String url) {
        return !"flac".equals(url);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }


    /**
     * Initial audio source for decode
     */
    protected MediaExtractor extractor;

    /**
     * Current decoding codec
     */
    protected MediaCodec codec;

    /**
     * Elapsed extraction time with resolution in microseconds.
     */
    private volatile long timeUs;

    /**
     * Elapsed extraction time with resolution in milliseconds.
     */
    private volatile long timeMs;

    /**
     * Audio/extractor event source
     */
    private VisualExtractor.FrameCallback frameListener;

    private Thread loopThread;

    /**
     * The largest number of consecutive loop passes that yield no output data before decodeSection
     * gives up.
     */
    private static final int LOOP_THRESHOLD = 50;

    /**
     * Set by onOutputConsumed and cleared by the decode loop after each wait. It is read only
     * while outputLock is held.
     */
    private volatile boolean outputConsumed;
    private final Object outputLock = new Object();

    /**
     * true when the extractor can seek directly instead of stepping through the samples
     */
    private boolean canSeek;

    /**
     * Counts every input dequeue attempt, including ones that time out. It is reset by
     * startDecoding.
     */
    protected int inputDequeueCount;

    /**
     * Set by requestStop and by the decode thread, and reset at the start of each round.
     */
    protected Boolean stopRequested = false;
    private final Object stateLock = new Object();

    /**
     * Written under stateLock and read by isPlaying and awaitStopped.
     */
    State state = State.Retrieving;

    /**
     * Callback to handle audio sample signalling
     */
    private AudioEncoder sampleListener;

    /**
     * Current sampleRate setup
     */
    protected int sampleRate;

    /**
     * Current channelCount setup
     */
    protected int channelCount;

    /**
     * Current audio track index
     */
    protected int trackIndex;

    protected AudioTrack track;
    /**
     * Holds the last input buffer index from the codec, which is negative when the dequeue timed
     * out.
     */
    protected int inputBufferIndex;

    public enum State {
        Retrieving, Stopped, Playing
    }

    /**
     * Loop over the contents, decoding the audio stream of a section and sending to the encoder.
     *
     * According to the time offset given, a new section of the audio will be selected.
     *
     * @param currentOffset Current position regarding the timeline.
     */
    private boolean decodeSection(long currentOffset) {
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;

        // Before Lollipop, buffers are reached through arrays taken once from the codec. From
        // Lollipop on, they are fetched per index.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
        }

        // The section supplies the source start used to rebase timestamps and the gain curve for
        // the encoder.
        AudioTrackSection audioSection = this.track.getAudioSectionAt(currentOffset);

        // loop over the section of audio
        int numOfLoops = 0;
        boolean hasOutputEnded = false;
        boolean hasInputEnded = false;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The loop ends on output end of stream, after LOOP_THRESHOLD passes without data, or on a
        // stop request.
        while (!hasOutputEnded && numOfLoops < LOOP_THRESHOLD && !stopRequested) {
            ++numOfLoops;

            // feed one sample in
            if (!hasInputEnded) {
                // Waits at most 2000 microseconds for a free input buffer, so a busy codec does
                // not stall output draining.
                inputBufferIndex = codec.dequeueInputBuffer(2000);
                ++inputDequeueCount;
                if (inputBufferIndex >= 0) {
                    ByteBuffer inBuf;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inBuf = codecInputBuffers[inputBufferIndex];
                    } else {
                        inBuf = codec.getInputBuffer(inputBufferIndex);
                    }
                    int sampleSize = extractor.readSampleData(inBuf, 0);
                    long presentationTimeUs = 0;

                    // A negative size means the source is exhausted, so an empty buffer flagged
                    // END_OF_STREAM is queued and no more input is fed.
                    if (sampleSize < 0) {
                        TagLogger.debug("RP-RT-Engine", "AudioXtract saw input EOS.");
                        hasInputEnded = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    codec.queueInputBuffer(inputBufferIndex, 0, sampleSize,
                            presentationTimeUs,
                            hasInputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!hasInputEnded) {
                        extractor.advance();
                    }
                } else {
                    TagLogger.warn("RP-RT-Engine", "AudioXtract Error, cannot get input buffers! inputBufIndex "+ inputBufferIndex);
                }
            }

            int res = codec.dequeueOutputBuffer(info, 2000);
            // The end-of-stream flag is checked even when no buffer index was returned, because
            // the flags of the last dequeue stay in info.
            if (info.flags != 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    TagLogger.debug("RP-RT-Engine", "AudioXtract saw output EOS.");
                    hasOutputEnded = true;
                }
            }
            if (res >= 0 && !hasOutputEnded) {
                int outputBufIndex = res;
                // Real data resets the idle counter, so LOOP_THRESHOLD counts only consecutive
                // empty passes.
                if (info.size > 0) {
                    numOfLoops = 0;
                }

                ByteBuffer outBuf;
                if (Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
                    outBuf = codecOutputBuffers[outputBufIndex];
                } else {
                    outBuf = codec.getOutputBuffer(outputBufIndex);
                }

                // Copies the decoded bytes out so the codec buffer can go back right away while
                // the chunk is still in use.
                final byte[] chunk = new byte[info.size];
                outBuf.get(chunk); // Read the buffer all at once.
                outBuf.clear(); // Reset for reuse

                // Empty buffers skip the consumer handshake and go straight back to the codec.
                if (chunk.length > 0) {
                    synchronized (stateLock) {
                        state = State.Playing; // Emit this state only when there is data available
                    }

                    // PTS per track/section but with its timebase on whole track time to allow correct playback
                    long currentTimeUs = ((currentOffset * 1000)
                                        + info.presentationTimeUs)
                                        - (audioSection.getSourceStart() * 1000);

                    // Holding outputLock while notifying means a consumer on another thread cannot
                    // run onOutputConsumed until wait releases the lock, so its signal cannot come
                    // too early and be missed.
                    synchronized (outputLock) {
                        notifyFrame(currentTimeUs, VisualExtractor.OutputStatus.newFrame);

                        // Wait for the audio output to be consumed (audio player)
                        try {
                            // Returns when notified or after 5000 ms. The outputConsumed flag, not
                            // the return, decides what happened.
                            outputLock.wait(5000); // waits for notifyAll, at most 5 seconds
                        } catch (InterruptedException ex) {
                            // An interrupt from requestStop leaves the loop without passing this
                            // chunk to the encoder.
                            break;
                        }

                        // No acknowledgement and no stop means a timeout. The exception ends
                        // decodeSection and is handled in the loop thread.
                        if (outputConsumed) {
                            outputConsumed = false;
                        } else if (!stopRequested) {
                            TagLogger.error("RP-RT-Engine", "Audio Output NOT consumed with Original Timestamp: "+info.presentationTimeUs);
                            throw new RuntimeException("Waiting for output consumed timeout!");
                        } else {
                            break;
                        }
                    }

                    // notifying encoder
                    if (sampleListener != null) {
                        // For encoder, time is adjusted according to whole mix
                        sampleListener.queueAudioFrame(chunk, currentTimeUs, audioSection.getGainAt((int)((info.presentationTimeUs / 1000) + currentOffset)));
                    }
                }

                // Each dequeued output buffer is given back to the codec, even when empty, so the
                // codec can keep decoding.
                codec.releaseOutputBuffer(outputBufIndex, false);
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
                TagLogger.debug("RP-RT-Engine", "output buffers have changed.");
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = codec.getOutputFormat();
                TagLogger.debug("RP-RT-Engine", "output format has changed to " + outFormat);
            } else {
                TagLogger.debug("RP-RT-Engine", "dequeueOutputBuffer returned "+ res);
            }
        }

        TagLogger.debug("RP-RT-Engine", "AudioXtract stopping...");
        // The codec is released at the end of every section, so openSource must run again before
        // the next decodeSection.
        releaseCodec();
        synchronized (stateLock) {
            state = State.Stopped;
            // Wakes any thread blocked in awaitStopped.
            stateLock.notifyAll();
        }
        stopRequested = true;

        TagLogger.debug("RP-RT-Engine", "AudioXtract Stop completed");

        return hasOutputEnded;
    }

    /**
     * Frames are reported with a null final argument and only when a listener is set.
     */
    private void notifyFrame(long time, VisualExtractor.OutputStatus status) {
        if (frameListener != null) {
            frameListener.onFrame(this, time, status, null);
        }
    }

    /**
     * Signals that the given output is now freed for new data
     */
    @Override
    public void onOutputConsumed(long originalTimestamp) {
        // Sets the flag under the same lock the decoder waits on and wakes it. A flag set while no
        // one is waiting still counts for the next check.
        synchronized (outputLock) {
            outputConsumed = true;
            outputLock.notifyAll();
        }
    }


    /**
     * The null check makes repeated calls harmless. Here the codec is stopped before it is
     * released.
     */
    public void releaseCodec() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    /**
     * The interrupt breaks a pending output wait, and the flag ends the decode loop at its next
     * check.
     */
    public void requestStop() {
        TagLogger.debug("RP-RT-Engine", "AudioXtract Stop requested");
        if (loopThread != null) {
            loopThread.interrupt();
        }
        stopRequested = true;
    }

    /**
     * A value of zero or less waits with no limit. A positive value waits once and returns false
     * if the state is still not Stopped. An interrupt also returns false.
     */
    public boolean awaitStopped(long millisToWait) {
        synchronized (stateLock) {
            while (state != State.Stopped) {
                try {
                    if (millisToWait <= 0) {
                        stateLock.wait();
                    } else {
                        stateLock.wait(millisToWait);
                        if (state != State.Stopped) {
                            // Timed out without being stopped.
                            TagLogger.warn("RP-RT-Engine", "AudioXtract Waiting for stop elapsed allowed acceptable period");
                            return false;
                        }
                    }
                } catch (InterruptedException ex) {
                    TagLogger.warn("RP-RT-Engine", "AudioXtract Waiting for stop interrupted.");
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns the specified audio source duration
     *
     * @param trackSection audio track
     * @return audio source duration (ms). -1 if cannot determine the duration
     */
    public static int getSourceDuration(TrackSection trackSection, Activity activity) {
        // Any failure, including an unreadable or missing duration, is caught below and turned
        // into -1.
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();

            TrackSection.SourceType type = trackSection.getSourceType();
            if (type == TrackSection.SourceType.file) {
                mmr.setDataSource(trackSection.getSourcePath());
            } else if (type == TrackSection.SourceType.asset) {
                AssetManager assetManager = activity.getAssets();
                AssetFileDescriptor fd = null;

                try {
                    fd = assetManager.openFd(trackSection.getAssetPath());
                    try {
                        mmr.setDataSource(fd.getFileDescriptor(),
                                fd.getStartOffset(), fd.getLength());
                    } finally {
                        fd.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            } else if (type == TrackSection.SourceType.httpStream) {
                // HTTP sources are opened by URL with an empty header map.
                mmr.setDataSource(trackSection.getUrl().toString(), new HashMap<String, String>());
            } else {
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }
            String length = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds. If it is null or not a number, the parse
            // throws and the method returns -1.
            return Integer.parseInt(length);
        } catch(Throwable t) {
            t.printStackTrace();
            TagLogger.error("RP-RT-Engine", "AudioXtract Cannot determine audio source length!");
            return -1;
        } finally {
            if (mmr != null) {
                // The retriever is released in every case, and the checked exception that newer
                // platforms declare on release is ignored.
                try { mmr.release(); } catch (java.io.IOException ignored) { /* release() throws since API 29 */ }
            }
        }
    }

    /**
     * Copies the compressed samples of each file into one MPEG-4 audio track without re-encoding.
     * Each file's timestamps are shifted by the time its predecessors reached.
     */
    public static void concatenateAudio(String concatAudioFilePath, ArrayList<String> audioToConcatFilePaths) {

        MediaExtractor audioExtractor = null;
        MediaMuxer mediaMuxer = null;
        try {
            mediaMuxer = new MediaMuxer(concatAudioFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Every sample is read into this one 1024-byte buffer, which is reused across samples
            // and files.
            ByteBuffer inputBuffer = ByteBuffer.allocate(1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int audioTrackIndex = -1;
            long currentOffsetUs = 0;
            for (int i = 0; i < audioToConcatFilePaths.size(); i++) {

                // Files whose count is 0 or -1 (unreadable) are skipped entirely.
                int samples = countSamples(audioToConcatFilePaths.get(i));
                if (samples > 0) {

                    audioExtractor = new MediaExtractor();
                    audioExtractor.setDataSource(audioToConcatFilePaths.get(i));

                    int audioInputTrackIndex = findAudioTrack(audioExtractor);
                    if (audioInputTrackIndex >= 0) {

                        audioExtractor.selectTrack(audioInputTrackIndex);

                        // The muxer track is created from the first usable file's format and
                        // started only once. Later files must match that format.
                        if (audioTrackIndex < 0) {
                            audioTrackIndex = mediaMuxer.addTrack(audioExtractor.getTrackFormat(audioInputTrackIndex));
                            mediaMuxer.start();
                        }

                        boolean sawEOS = false;
                        int frameCount = 0;
                        long sampleTime = 0;
                        while (!sawEOS) {
                            bufferInfo.offset = 0;
                            bufferInfo.size = audioExtractor.readSampleData(inputBuffer, 0);

                            if (bufferInfo.size < 0) {
                                bufferInfo.size = 0;
                                sawEOS = true;
                                // The next file's offset is the last sample time seen, not the
                                // file's full duration. If file A's last sample is at 9,976,000
                                // us, file B's samples start at 9,976,000 us plus their own times.
                                currentOffsetUs = currentOffsetUs + sampleTime;
                            } else {
                                sampleTime = audioExtractor.getSampleTime();
                                bufferInfo.presentationTimeUs = currentOffsetUs + audioExtractor.getSampleTime();
                                bufferInfo.flags = audioExtractor.getSampleFlags();

                                audioExtractor.getSampleTrackIndex();

                                // countSamples counts successful advance calls, which is one less
                                // than the number of samples. So every file except the last has
                                // its final sample left out, and the last file is written in full.
                                if (frameCount < samples || i == audioToConcatFilePaths.size() - 1) {
                                    mediaMuxer.writeSampleData(audioTrackIndex, inputBuffer, bufferInfo);
                                }

                                audioExtractor.advance();

                                frameCount++;
                            }
                        }
                        audioExtractor.release();
                        audioExtractor = null;
                    } else {
                        // This exception is not an IOException, so it leaves the method, though
                        // the finally block still releases the extractor and muxer.
                        throw new RuntimeException("Cannot find audio track in given file");
                    }
                }
            }
        } catch (IOException e) {
            TagLogger.error("RP-RT-Engine", "Error merging compressed audio: " + e);
            e.printStackTrace();
        } finally {

            // An extractor is still held here only when an exception broke out of a file's loop.
            if (audioExtractor != null) {
                audioExtractor.release();
            }

            if (mediaMuxer != null) {
                mediaMuxer.stop();
                mediaMuxer.release();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int countSamples(String fileName) {
        // Counts how many times the extractor can advance on track 0, which is one less than the
        // number of samples, and returns -1 on any failure.
        MediaExtractor extractor = new MediaExtractor();
        int frameCount = 0;
        try {
            extractor.setDataSource(fileName);
            extractor.selectTrack(0);

            while (extractor.advance()) {
                frameCount++;
            }
        } catch (Throwable t) {
            return -1;
        } finally {
            extractor.release();
        }
        return frameCount;
    }
}
