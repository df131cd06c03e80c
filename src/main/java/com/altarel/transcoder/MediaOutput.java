/*
 * Defines the abstract media sink that encoded tracks are written into, together with a factory
 * and a helper that reads the input's rotation. createOutput returns an AndroidMediaMuxer only for
 * MP4 non-progressive output and null for any other format, so callers must check the result.
 * Subclasses implement adding tracks, starting, writing samples, stopping and releasing.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.util.TagLogger;

import java.nio.ByteBuffer;

public abstract class MediaOutput
{

    /**
     * Track index constants: -1 for a track not yet added, and 0 and 1 for the first two tracks.
     */
    protected final int unsetTrackIndex = -1;
    protected final int firstTrackIndex = 0;
    protected final int secondTrackIndex = 1;
    protected String outputPath    = null;
    protected String inputPath     = null;
    protected Context context      = null;
    protected Format format; 
    
    public static MediaOutput createOutput(String inputPath, String outputPath, Format format, Context context) throws Exception
    {
        MediaOutput output = null;
        if(format == Format.FORMAT_MP4_NON_PROGRESSIVE) 
        {
            TagLogger.debug("RP-Transcode","format = FORMAT_MP4_NON_PROGRESSIVE create AndroidMediaMuxer ");
            output = AndroidMediaMuxer.createMuxer(inputPath, outputPath, format, context);
        }
        else
            TagLogger.debug("RP-Transcode","format don't support return null ");
        return output;
    }
    
    public MediaOutput(String input, String output, Format format, Context context) throws TranscodingException
    {
        this.outputPath = output;
        this.inputPath = input;
        this.format = format;
        this.context = context;
    }
    
    /**
     * Returns the input's video rotation in degrees, or 0 when the metadata cannot be read or
     * parsed. A missing key makes parseInt fail on null, and that failure lands in the catch.
     */
    public int getRotation() {
        int degrees = 0; // by default don't rotate
        
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputPath);
            degrees = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            TagLogger.debug("RP-Transcode","rotation : "+degrees);
             } catch(Exception e) {
            TagLogger.debug("RP-Transcode","get METADATA_KEY_VIDEO_ROTATION failed : " + inputPath);
        } finally {
            try { retriever.release(); } catch (java.io.IOException ignored) { /* release() throws since API 29 */ }
        }    
        return degrees;
    }
    
    /**
     * In AndroidMediaMuxer each call forwards to MediaMuxer, which expects tracks to be added
     * before start and samples to be written only between start and stop.
     */
    abstract void start() throws Exception;
    abstract void stop() throws Exception;
    abstract void release() throws Exception;
    abstract int addTrack(MediaFormat format);
    abstract void writeSample(int index, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) throws Exception  ;
    
     }
