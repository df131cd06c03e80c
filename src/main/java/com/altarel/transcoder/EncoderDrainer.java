/*
 * Drains encoded video from the encoder into the muxer and interleaves queued audio buffers by
 * timestamp. drainEncoder is called repeatedly. Without endOfStream it handles at most one encoded
 * buffer per call. With endOfStream it signals end of input, polls until the encoder emits its
 * end-of-stream buffer, then flushes every remaining queued audio buffer. It works on inherited
 * state: encoder, bufferInfo, the muxer and its track indices, lastVideoPts, baseTimeUs,
 * inputQueue and outputQueue. It returns bit flags that tell the caller whether a video buffer or
 * the end of stream was seen.
 */
package com.altarel.transcoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.QueuedBuffer;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingListener;
import com.altarel.util.TagLogger;

import java.io.File;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class EncoderDrainer extends EncoderBase {

    public static EncoderDrainer createEncoder(File input, File output, Format format, Profile profile, TranscodingListener listener, Context context) 
    {
        return new EncoderDrainer(input, output, format, profile, listener, context);
    }
    
    /**
     * Returns 0 when no encoded buffer was dequeued. PROCESSED_LOOK_FOR_VIDEO is set once any
     * output buffer is handled, and PROCESSED_END_OF_STREAM is added when the end-of-stream buffer
     * arrives.
     */
    @Override
    protected int drainEncoder(boolean endOfStream) throws Exception {
        
    	int processedPackets=0;
    	TagLogger.debug("RP-Transcode", "drainEncoder(" + endOfStream + ")");
    	if (endOfStream) {
            TagLogger.debug("RP-Transcode", "sending EOS to encoder");
            encoder.signalEndOfInputStream();
        }
    	
        while (true) {
            // Waits up to 10 ms (10000 microseconds) for an output buffer.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At end of stream a timeout is not final, so the loop keeps polling until the
                // buffer carrying BUFFER_FLAG_END_OF_STREAM appears.
                if (endOfStream) {
                    TagLogger.debug("RP-Transcode","no output available, spinning to await EOS");
                    continue;
                } 
                break;
            } 
            if (isOutputBuffersChanged(encoderStatus) ) {
                updateOutputBuffers(encoder);
                continue;
            } 
            
            if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = encoder.getOutputFormat();
                TagLogger.debug("RP-Transcode","encoder output format changed: " + newFormat);

                MediaFormat audioFormat = null;
                // The audio track format comes from the extractor only when the source has audio;
                // otherwise setupMuxer receives null for it.
                if (sourceAudioTrack != -1)
                    audioFormat = extractor.getTrackFormat(sourceAudioTrack);
                setupMuxer(newFormat, audioFormat);

                continue;
            } else if (encoderStatus < 0) {
                TagLogger.warn("RP-Transcode","unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            	continue;
            }
           // get encoded buffer that needs to be written.
            ByteBuffer encoderOutputBuffer = getOutputBuffer(encoder, encoderStatus);

            if (encoderOutputBuffer == null) {
                throw new Exception("encoderOutputBuffer " + encoderStatus + " was null");
            }

            // Codec config data is not written as a sample; zeroing size skips the write below
            // while the buffer is still released.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    TagLogger.debug("RP-Transcode", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
            }
            
            boolean isEOS = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (bufferInfo.size != 0 ) {
            	 long videoTime = bufferInfo.presentationTimeUs;
            	 
            	 if(lastVideoPts!=-1) {
            	     TagLogger.verbose("RP-Transcode", "VIDEO sample at: "+videoTime+ ", mLastVideoPts "+lastVideoPts);
	                 // A non-increasing timestamp is only repaired on the final buffer. With
	                 // lastVideoPts 1,000,000 and frameDurationUs 33,333, an EOS buffer stamped
	                 // 1,000,000 is written at 1,033,333. Other out-of-order buffers are written
	                 // unchanged after the warning.
	                 if(videoTime <= lastVideoPts) {
	                	 
	                	 if(isEOS) {
	                		 bufferInfo.presentationTimeUs = lastVideoPts + frameDurationUs;
	                		 TagLogger.verbose("RP-Transcode", "VIDEO sample at: "+videoTime+ " modified pts " + bufferInfo.presentationTimeUs);
	                	 }
	                	 
	                	 TagLogger.warn("RP-Transcode",  "Wrong VIDEO pts sequenct at: "+videoTime+ " mLastVideoPts "+lastVideoPts);
	                	 
	                 }
            	 }
            	 
                TagLogger.verbose("RP-Transcode", "Writing VIDEO sample at: "+videoTime);

                muxer.writeSample(videoTrackIndex, encoderOutputBuffer, bufferInfo);
                TagLogger.verbose("RP-Transcode", "sent " + bufferInfo.size + " bytes to muxer");

                // The base time is the first written frame's original timestamp, while
                // lastVideoPts keeps the possibly adjusted one.
                if(!hasBaseTime) {
                    baseTimeUs = videoTime;
                    hasBaseTime = true;
                }
                lastVideoPts = bufferInfo.presentationTimeUs;
                
                // Queued audio is consumed from the head until a buffer lies beyond this frame's
                // slot, which leaves it for a later frame.
                QueuedBuffer inbuf = inputQueue.peek();
                while(inbuf !=null) {
                    long audioTime = inbuf.info.presentationTimeUs;

                    TagLogger.verbose("RP-Transcode", "Writing NON video in peek audioPresentationTime : "+audioTime);

                    // Audio stamped before the first written video frame moves to outputQueue
                    // without being written to the muxer.
                    if(hasBaseTime && audioTime < baseTimeUs) {
                        inputQueue.poll();
                        this.outputQueue.add(inbuf);
                    } else {
                        // With videoTime 2,000,000 and frameDurationUs 33,333, audio at 2,020,000
                        // is written now, while audio at 2,040,000 stays queued.
                        if(audioTime < videoTime+frameDurationUs) {
                            TagLogger.verbose("RP-Transcode", "in AndroidSrufaceVideo Writing NON video sample from track " + inbuf.bufferIndex + "at: "+videoTime+" <= "+inbuf.info.presentationTimeUs + " < " +(videoTime+frameDurationUs));
                            muxer.writeSample(audioTrackIndex, inbuf.buffer, inbuf.info);
                           
                            inputQueue.poll();
                            this.outputQueue.add(inbuf);
                        } else {
                            break;
                        }
                    }
                    inbuf = inputQueue.peek();
                }
            }
            processedPackets |= PROCESSED_LOOK_FOR_VIDEO;
            
            // The buffer is released without rendering, including config buffers whose size was
            // zeroed.
            encoder.releaseOutputBuffer(encoderStatus, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            	processedPackets |= PROCESSED_END_OF_STREAM;
                if (!endOfStream) {
                    TagLogger.warn("RP-Transcode","reached end of stream unexpectedly");
                } else {
                    TagLogger.debug("RP-Transcode","end of stream reached");
                }
                break;      // out of while
            } else if(!endOfStream){ 
            	break;
            }
        }

        // After end of stream every remaining queued audio buffer is written regardless of
        // timestamp, including any before baseTimeUs, and is moved to outputQueue.
        if(endOfStream) {
            // make sure all paused audio is written out.
            QueuedBuffer inbuf = inputQueue.poll();
            int inputPackets = 0;
            while(inbuf!=null) {
                inputPackets++;
                TagLogger.verbose("RP-Transcode", "Writing Audio video sample at the end... from track " + inbuf.bufferIndex + "at: "+inbuf.info.presentationTimeUs);
                muxer.writeSample(audioTrackIndex, inbuf.buffer, inbuf.info);
                this.outputQueue.add(inbuf);
                inbuf = inputQueue.poll();
            }
            if(inputPackets > 1) {
                TagLogger.info("RP-Transcode","Did write out " + inputPackets + " non audio packets at the end of the stream!");
            }
        }
        return processedPackets;
    }

    private EncoderDrainer(File input, File output, Format format, Profile profile, TranscodingListener listener, Context context)
    {
       super(input, output, format, profile, listener, context);
    }
}
