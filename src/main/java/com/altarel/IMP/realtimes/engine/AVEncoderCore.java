/*
 * Encodes a rendered composition and its PCM audio into one MP4. The constructor starts both
 * encoders and opens the muxer without starting it. The caller renders into getInputSurface,
 * queues audio with fillAudioEncoder, and calls drainEncoder for each type to move encoded output
 * on. When each encoder reports its format, onFormat adds a track; once both tracks exist, it
 * starts the muxer and flushes the samples held until then. muxerLock guards the muxer, track
 * indexes, started flag and pending list. Draining both types with endOfStream before release lets
 * the file be finished.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.altarel.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The story export's encoder pair: an H.264 video encoder fed through its input surface (the
 * composition renders into it) and an AAC audio encoder fed with 16-bit PCM, both written into one
 * MP4 file. The muxer starts once both encoders have reported their output format; samples that
 * come earlier are held until then.
 */
@TargetApi(18)
public class AVEncoderCore {
    public enum EncoderType { audio, video }

    private static final String TAG = "RP-RT-Engine";
    /**
     * Each dequeue waits up to 10 ms, so 200 empty end-of-stream polls come to about 2 s.
     */
    private static final long TIMEOUT_US = 10000;
    /** Bounds the wait for the end of stream in one final drain (about 2 s). */
    private static final int MAX_EOS_TRIES = 200;

    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    /**
     * Guards muxer, videoTrack, audioTrack, muxerStarted and pending, which onFormat, write and
     * release all touch.
     */
    private final Object muxerLock = new Object();
    /**
     * Stays -1 until onFormat adds the track; the muxer starts only when both indexes are 0 or
     * more.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    /**
     * Copies of samples that arrived before the muxer started, kept in arrival order.
     */
    private final List<PendingSample> pending = new ArrayList<>();
    /**
     * One BufferInfo per encoder, reused by every drainEncoder call for that type.
     */
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    /**
     * Used only to turn a byte offset within a PCM chunk into a time offset.
     */
    private final int pcmSampleRate;
    private final int pcmChannels;

    /**
     * Owns its data and info, because the codec's buffer goes back to the encoder right after
     * write returns.
     */
    private static class PendingSample {
        final EncoderType type;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;

        PendingSample(EncoderType type, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.type = type;
            this.data = data;
            this.info = info;
        }
    }

    public AVEncoderCore(int width, int height, int videoBitRate, int frameRate, int audioBitRate,
                         int audioSampleRate, int audioChannels, File outputFile) throws IOException {
        pcmSampleRate = audioSampleRate;
        pcmChannels = audioChannels;
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        // Surface color format makes the encoder take frames from createInputSurface, which must
        // be called after configure and before start.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every second.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoEncoder = MediaCodec.createEncoderByType("video/avc");
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        try {
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSampleRate, audioChannels);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
            audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();

            // The muxer is created unstarted, because tracks can only be added before start and
            // they arrive later in onFormat.
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            // Frees the already running video encoder and its surface before rethrowing.
            releaseInputSurface();
            release();
            throw e;
        }
        TagLogger.debug(TAG, "AVEncoderCore " + width + "x" + height + " " + videoBitRate + "bps, audio "
                + audioSampleRate + "Hz/" + audioChannels + " -> " + outputFile);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void releaseInputSurface() {
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * Queues PCM data (16-bit) into the audio encoder, in as many input buffers as it takes.
     */
    public void fillAudioEncoder(byte[] data, long timestampUs, boolean endOfStream) {
        // The loop runs at least once, so an empty array still queues one zero-length buffer,
        // which can carry the end-of-stream flag alone.
        int offset = 0;
        do {
            int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
            // A negative index means no input buffer freed up within 10 ms.
            if (index < 0) {
                // Let the encoder make room, then retry.
                drainEncoder(EncoderType.audio, false);
                continue;
            }
            ByteBuffer buffer = audioEncoder.getInputBuffer(index);
            buffer.clear();
            int length = Math.min(buffer.remaining(), data.length - offset);
            // Whole frames before this piece, converted to microseconds; for example offset 4096,
            // stereo, 44100 Hz gives 4096/4 = 1024 frames and 1024000000/44100 = 23219 µs after
            // the start.
            long pieceTimeUs = timestampUs + offset / (2L * pcmChannels) * 1000000L / pcmSampleRate;
            buffer.put(data, offset, length);
            offset += length;
            // Only the piece that ends the array gets the end-of-stream flag.
            boolean last = offset >= data.length;
            audioEncoder.queueInputBuffer(index, 0, length, pieceTimeUs,
                    endOfStream && last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } while (offset < data.length);
    }

    /**
     * Scales 16-bit little-endian PCM by volume, clipping at the sample range.
     */
    public byte[] scaleAudio(byte[] data, float volume) {
        byte[] out = new byte[data.length];
        // A trailing odd byte is skipped and stays 0 in the output.
        for (int i = 0; i + 1 < data.length; i += 2) {
            // The low byte is masked and the high byte keeps its sign; bytes 0x00, 0x80 give
            // -32768.
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            int scaled = Math.round(sample * volume);
            // For example 20000 at volume 2 gives 40000, clipped to 32767.
            scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            out[i] = (byte) scaled;
            out[i + 1] = (byte) (scaled >> 8);
        }
        return out;
    }

    /**
     * Moves what the encoder has produced into the muxer. With endOfStream the video encoder is
     * told the input ended, and the drain goes on until the encoder reports its end of stream.
     */
    public void drainEncoder(EncoderType type, boolean endOfStream) {
        MediaCodec codec = type == EncoderType.video ? videoEncoder : audioEncoder;
        MediaCodec.BufferInfo info = type == EncoderType.video ? videoInfo : audioInfo;
        // Encoders are null after release, so a later drain does nothing.
        if (codec == null) {
            return;
        }
        if (endOfStream && type == EncoderType.video) {
            // Only the surface-fed video encoder is signalled here; audio gets its end of stream
            // from the flag fillAudioEncoder queues.
            codec.signalEndOfInputStream();
        }
        int tries = 0;
        while (true) {
            int status = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without endOfStream the drain stops at the first empty poll; with it, it keeps
                // polling up to MAX_EOS_TRIES times for the end-of-stream buffer.
                if (!endOfStream || ++tries > MAX_EOS_TRIES) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onFormat(type, codec.getOutputFormat());
            } else if (status >= 0) {
                ByteBuffer data = codec.getOutputBuffer(status);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The format change already gave the muxer the codec config.
                    info.size = 0;
                }
                if (info.size > 0 && data != null) {
                    // Limits the buffer to the valid bytes the encoder reported before they are
                    // written or copied.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    write(type, data, info);
                }
                // The buffer is returned only after write has written or copied its bytes.
                codec.releaseOutputBuffer(status, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void onFormat(EncoderType type, MediaFormat format) {
        synchronized (muxerLock) {
            if (type == EncoderType.video) {
                videoTrack = muxer.addTrack(format);
            } else {
                audioTrack = muxer.addTrack(format);
            }
            // The muxer starts when the second track is added, and the held samples go out first
            // so each track stays in time order.
            if (videoTrack >= 0 && audioTrack >= 0 && !muxerStarted) {
                muxer.start();
                muxerStarted = true;
                for (PendingSample sample : pending) {
                    muxer.writeSampleData(sample.type == EncoderType.video ? videoTrack : audioTrack, sample.data, sample.info);
                }
                pending.clear();
            }
        }
    }

    private void write(EncoderType type, ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            if (muxerStarted) {
                muxer.writeSampleData(type == EncoderType.video ? videoTrack : audioTrack, data, info);
            } else {
                // Copies the valid bytes now, since the codec reuses its buffer after
                // releaseOutputBuffer.
                ByteBuffer copy = ByteBuffer.allocate(info.size);
                copy.put(data);
                copy.flip();
                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                // The copy begins at position 0, so its offset is 0 while size, time and flags
                // stay the same.
                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                pending.add(new PendingSample(type, copy, copyInfo));
            }
        }
    }

    /**
     * Stops and releases both encoders and finishes the file.
     */
    public void release() {
        // Encoders are stopped before the muxer; an IllegalStateException from stop is ignored so
        // their release still happens, for example when the constructor fails before start.
        synchronized (muxerLock) {
            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                } catch (IllegalStateException ignored) {
                }
                videoEncoder.release();
                videoEncoder = null;
            }
            if (audioEncoder != null) {
                try {
                    audioEncoder.stop();
                } catch (IllegalStateException ignored) {
                }
                audioEncoder.release();
                audioEncoder = null;
            }
            if (muxer != null) {
                try {
                    // The muxer is stopped only if it started; if both formats never arrived, the
                    // held samples are dropped.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (IllegalStateException e) {
                    TagLogger.error(TAG, "AVEncoderCore muxer stop failed: " + e.getMessage());
                }
                muxer.release();
                muxer = null;
                muxerStarted = false;
            }
        }
    }
}
