package com.altarel.transcoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.altarel.util.TagLogger;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The surface transcoding engine: the extractor feeds the source's video samples to a decoder
 * that renders onto the input surface of an H.264 encoder, while the source's audio samples are
 * queued as they are and written between the encoded video frames. Subclasses drain the encoder
 * into the muxer ({@link #drainEncoder(boolean)}).
 */
@SuppressLint("NewApi")
public abstract class EncoderBase extends HelixVideoTranscoder {

    /** Bits of {@link #drainEncoder(boolean)}'s result. */
    protected static final int PROCESSED_LOOK_FOR_VIDEO = 1;
    protected static final int PROCESSED_END_OF_STREAM = 2;

    private static final String OUTPUT_MIME = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000L;

    protected MediaExtractor extractor;
    protected Surface inputSurface;
    /** Duration of one output frame, used to order audio against video. */
    protected long frameDurationUs = 1000000L / FRAME_RATE;
    /** Presentation time of the last video sample written, -1 before the first. */
    protected long lastVideoPts = -1;
    protected boolean hasBaseTime = false;
    protected long baseTimeUs = 0;

    private MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
    private long lastRenderedMs = 0;
    /** Set once the decoder has passed its end of stream on, so the encoder is drained to its end. */
    private boolean inputEndOfStreamSentToEncoder = false;
    /** Set when the source already fits the profile and nothing is written. */
    private boolean noTranscodingNeeded = false;

    protected EncoderBase(File input, File output, Format format, Profile profile, TranscodingListener listener, Context context) {
        super(input, output, format, profile, listener, context);
    }

    /**
     * Writes what the encoder has ready to the muxer, with the queued audio that goes before it.
     *
     * @param endOfStream whether the input has ended, so the encoder is drained to its end
     * @return PROCESSED_* bits
     */
    protected abstract int drainEncoder(boolean endOfStream) throws Exception;

    @Override
    State transcode() {
        State result;
        changeState(State.STATE_TRANSCODING);
        try {
            prepareCodecs();
            if (noTranscodingNeeded) {
                result = State.STATE_FINISHED_NO_TRANSCODING_NEEDED;
            } else {
                while (!outputDone) {
                    checkCancelled();
                    processInput();
                    processOutput();
                }
                completeProgress();
                result = State.STATE_FINISHED;
            }
        } catch (TranscodingException e) {
            error = e;
            result = e.getResult();
        } catch (Exception e) {
            TagLogger.error("RP-Transcode", "transcoding failed", e);
            error = e;
            result = State.STATE_FAILED;
        } finally {
            releaseAll();
        }
        if (result != State.STATE_FINISHED && result != State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
            outputFile.delete();
        }
        changeState(result);
        notifyListeners(result);
        return result;
    }

    @Override
    void prepareCodecs() throws Exception {
        extractor = new MediaExtractor();
        extractor.setDataSource(inputFile.getAbsolutePath());

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }
            if (sourceVideoTrack == -1 && mime.startsWith("video/")) {
                sourceVideoTrack = i;
            } else if (sourceAudioTrack == -1 && mime.startsWith("audio/")) {
                sourceAudioTrack = i;
            }
        }
        if (sourceVideoTrack == -1) {
            throw new TranscodingException(State.STATE_FAILED, "no video track in " + inputFile);
        }

        inputFormat = extractor.getTrackFormat(sourceVideoTrack);
        durationMs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) / 1000 : 0;
        if (timeRange.getEndMs() > 0) {
            durationMs = Math.min(durationMs > 0 ? durationMs : Long.MAX_VALUE, timeRange.getEndMs()) - timeRange.getStartMs();
        } else if (durationMs > 0) {
            durationMs -= timeRange.getStartMs();
        }

        // A source already within the profile, with no range to cut, is left as it is.
        if (!needsTranscoding() && timeRange.getStartMs() == 0 && timeRange.getEndMs() < 0) {
            noTranscodingNeeded = true;
            return;
        }

        extractor.selectTrack(sourceVideoTrack);
        if (sourceAudioTrack != -1) {
            extractor.selectTrack(sourceAudioTrack);
        }
        if (timeRange.getStartMs() > 0) {
            extractor.seekTo(timeRange.getStartMs() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        bitrate = profile.getAdjustedBitrate();
        MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        TagLogger.debug("RP-Transcode", "encoder format: " + outputFormat);

        encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        outputBuffers = encoder.getOutputBuffers();

        decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inputFormat, inputSurface, null, 0);
        decoder.start();
        inputBuffers = decoder.getInputBuffers();

        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Moves one sample from the extractor: video to the decoder, audio to the queue. At the end of
     * the source or of the time range the decoder gets its end of stream.
     */
    @Override
    void processInput() throws Exception {
        if (inputDone) {
            return;
        }
        int track = extractor.getSampleTrackIndex();
        long sampleTimeUs = extractor.getSampleTime();
        boolean pastRange = timeRange.getEndMs() > 0 && sampleTimeUs > timeRange.getEndMs() * 1000;

        if (track < 0 || pastRange) {
            int index = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
                inputEndOfStream = true;
            }
            return;
        }

        long outputTimeUs = sampleTimeUs - timeRange.getStartMs() * 1000;
        if (track == sourceVideoTrack) {
            int index = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return;
            }
            ByteBuffer buffer = decoder.getInputBuffer(index);
            int size = extractor.readSampleData(buffer, 0);
            decoder.queueInputBuffer(index, 0, Math.max(size, 0), outputTimeUs, extractor.getSampleFlags());
            lastInputTimeUs = sampleTimeUs;
        } else if (track == sourceAudioTrack) {
            if (outputTimeUs >= 0) {
                QueuedBuffer queued = outputQueue.poll();
                int capacity = (int) Math.max(extractor.getSampleSize(), 1);
                if (queued == null || queued.buffer == null || queued.buffer.capacity() < capacity) {
                    queued = new QueuedBuffer(ByteBuffer.allocateDirect(Math.max(capacity, 64 * kilobyte)));
                }
                queued.reset();
                queued.buffer.clear();
                int size = extractor.readSampleData(queued.buffer, 0);
                queued.set(track, outputTimeUs, 0, Math.max(size, 0), 0);
                inputQueue.add(queued);
            }
        }
        extractor.advance();
    }

    /**
     * Takes one frame from the decoder onto the encoder's surface (frames before the range start
     * are dropped), then drains the encoder.
     */
    @Override
    void processOutput() throws Exception {
        if (!outputDone && !inputEndOfStreamSentToEncoder) {
            int index = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US);
            if (index >= 0) {
                boolean endOfStream = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean render = decoderInfo.size != 0 && !endOfStream && decoderInfo.presentationTimeUs >= 0;
                decoder.releaseOutputBuffer(index, render);
                if (render) {
                    frameCount++;
                    long frameMs = decoderInfo.presentationTimeUs / 1000;
                    advanceProgress((int) Math.max(frameMs - lastRenderedMs, 0));
                    lastRenderedMs = Math.max(frameMs, lastRenderedMs);
                    lastOutputTimeUs = decoderInfo.presentationTimeUs;
                }
                if (endOfStream) {
                    inputEndOfStreamSentToEncoder = true;
                }
            }
        }
        int processed = drainEncoder(inputEndOfStreamSentToEncoder);
        if ((processed & PROCESSED_END_OF_STREAM) != 0 || inputEndOfStreamSentToEncoder) {
            outputDone = true;
        }
    }

    private void releaseAll() {
        releaseDecoder();
        releaseEncoder();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        releaseMuxer();
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
