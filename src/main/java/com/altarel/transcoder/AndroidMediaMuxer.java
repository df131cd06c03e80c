/*
 * Adapts Android's MediaMuxer to the MediaOutput sink interface and writes MPEG-4 files.
 * Construction goes through createMuxer and fails with a TranscodingException unless MP4
 * non-progressive output is requested. Callers then add tracks, start, write samples, stop and
 * release, and each call is forwarded to the wrapped muxer.
 */
package com.altarel.transcoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.State;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AndroidMediaMuxer extends MediaOutput {

    private MediaMuxer muxer;
    
    public static MediaOutput createMuxer(String intput, String outputFile, Format format, Context context)  throws TranscodingException
    {
        return new AndroidMediaMuxer(intput, outputFile,  format, context);
    }
    
    @SuppressLint("NewApi")
    private AndroidMediaMuxer(String input, String outputFile,  Format format, Context context) throws TranscodingException
    {
    	super(input, outputFile, format, context);
    	
    	TagLogger.debug("RP-Transcode","new AndroidMediaMuxer");

        try {  
            // Any other format, and an IOException from opening the output path, both surface as
            // STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE.
            if (format != Format.FORMAT_MP4_NON_PROGRESSIVE) {
                throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "this devices does not support this output format");
            }
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,"this devices does not support this output format");
        }
    }

    @Override
	void start() {
        // Below API 21 the input's rotation metadata is copied as an orientation hint, which
        // MediaMuxer accepts only before start. Other angles such as 45 are ignored, and on newer
        // releases this method sets no hint.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	int rotation = super.getRotation();
        	if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)
        	 {
                muxer.setOrientationHint(rotation);
            }
        }
       muxer.start();
    }

    @Override
    void stop() throws Exception{
       muxer.stop();
    }

    @Override
	void release() throws Exception{
       muxer.release();
    }

    @Override
    int addTrack(MediaFormat format) {
        return  muxer.addTrack(format);
    }

    @Override
    void writeSample(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIndex, buffer, info);
    }
}
