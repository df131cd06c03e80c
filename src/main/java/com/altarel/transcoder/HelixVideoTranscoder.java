/*
 * Abstract base for Android MediaCodec video transcoders: create picks a concrete transcoder
 * through EncoderDrainer.createEncoder, and subclasses supply prepareCodecs, processInput,
 * processOutput and transcode. Before sizing, a subclass must set inputFormat. needsTranscoding
 * then reads its dimensions and the chosen Profile to work out the output width and height, with
 * per-device width snapping and bitrate halving. setupMuxer builds the MediaOutput once and adds
 * the source's video and audio tracks. Codec, buffer-index and queue fields are state shared with
 * the subclass loop, listeners get state and progress callbacks, and the release methods tear down
 * codecs and the muxer.
 */
package com.altarel.transcoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.altarel.util.TagLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class which allows to transcode video content to match encoding profile parameters
 */
@SuppressLint("NewApi")
public abstract class HelixVideoTranscoder {


    /**
     * Width bands with exclusive bounds that adjustWidth moves a width out of on a "Nexus 4"
     * model. A width inside a band goes to the nearer bound, and a tie goes to the upper bound.
     */
    protected static final int defectWidthRanges[][] = new int[][]{{416, 610}, {896, 1250}};
    protected static int one = 1;
    protected static int four = 4;
    protected static int eight = 8;
    protected static int sixteen = 16;
    protected static int thirtyTwo = 32;
    /**
     * Written by cancel() and read through isCancelled and checkCancelled, all synchronized on
     * this instance, so a cancel from another thread is seen by the transcoding loop.
     */
    protected boolean cancelled = false;

    // Transcoding parameters
    protected static int kilobyte = 1024;
    protected static int megabyte = kilobyte * 1024;
    /**
     * Held per transcoder. The constructor sets it to start 0 and end -1.
     */
    protected TimeRange timeRange;
    /**
     * Only a default; the constructor always overwrites it with the profile it is given.
     */
    protected Profile profile = Profile.HD720;
    /**
     * Denominator for advanceProgress; while it is zero or negative, progress stays at 0.
     */
    protected long durationMs;
    // General variables
    protected MediaCodec decoder = null;
    protected MediaCodec encoder;
    /**
     * Output size: set by needsTranscoding, and swapped there for 90 or 270 degree rotation.
     */
    protected int width;
    protected int height;
    protected File inputFile;
    protected File outputFile;
    protected Context context;
    protected Format format;
    protected MediaOutput muxer;
    protected MediaFormat inputFormat = null;
    /**
     * -1 means the source has no such track; setupMuxer adds a muxer track only when the index is
     * not -1.
     */
    protected int sourceVideoTrack = -1;
    protected int sourceAudioTrack = -1;
    protected int bitrate = 2000000;

    // Buffer variables
    protected MediaCodec.BufferInfo bufferInfo;
    /**
     * Codec buffer indices start at -1, which MediaCodec never hands out as a valid buffer index.
     */
    protected int decoderOutputIndex = -1;
    protected byte[] pendingBytes = null;
    protected int encoderInputIndex = -1;
    protected int encoderOutputIndex = -1;
    /**
     * Filled only before LOLLIPOP, by updateOutputBuffers; later API levels fetch buffers by index
     * instead.
     */
    protected ByteBuffer[] outputBuffers;
    protected byte[] codecConfig = null;
    protected int decoderInputIndex = -1;
    protected ByteBuffer[] inputBuffers;
    protected LinkedList<QueuedBuffer> inputQueue = new LinkedList<QueuedBuffer>();
    protected LinkedList<QueuedBuffer> outputQueue = new LinkedList<QueuedBuffer>();
    /**
     * Changed through changeState, which notifies listeners only when the value actually differs.
     */
    protected State state = State.STATE_IDLE;
    protected Exception error = null;
    /**
     * addListener keeps this free of duplicates, so each listener gets each callback once.
     */
    protected List<TranscodingListener> listeners = new ArrayList<TranscodingListener>();
    /**
     * Percentage from 0 to 100, raised by advanceProgress and set to 100 by completeProgress.
     */
    protected float progress = 0.0f;
    protected long processedBytes = 0;
    protected int frameCount = 0;
    /**
     * Track indices returned by muxer.addTrack; they stay -1 for a track the source lacks.
     */
    protected int videoTrackIndex = -1;
    protected int audioTrackIndex = -1;
    protected long processedMs;
    /**
     * Guards setupMuxer so the muxer is created and started at most once per instance.
     */
    private boolean muxerReady = false;
    protected boolean inputEndOfStream = false;
    protected long lastInputTimeUs = 0;
    protected long lastOutputTimeUs = 0;
    protected int pendingFrames = 0;
    protected final Object lock = new Object();
    protected boolean inputDone = false;
    protected boolean outputDone = false;
    protected boolean finished = false;
    /**
     * Static, so setLogTag and setLogLevel on any instance change these for every instance.
     */
    public static String logTag = null;
    public static int logLevel = 0;

    public static long seekStartMs = -1;
    public static long seekEndMs = -1;
    public static long elapsedMs = 0;

    /**
     * Starts with a TimeRange of 0 to -1, which setTimeRange may replace while the state is still
     * STATE_IDLE.
     */
    protected HelixVideoTranscoder(File input, File output, Format mediaFormat, Profile profile, TranscodingListener listener, Context context) {
        this.inputFile = input;
        this.outputFile = output;
        this.profile = profile;
        this.context = context;
        this.format = mediaFormat;
        addListener(listener);
        timeRange = new TimeRange(0, -1);
    }

    /**
     * Creates a transcoder object with transcoding parameters
     *
     * @param input     Input file for transcoding
     * @param output    Ouput file for transcoding
     * @param mediaFormat
     *            Target format for transcoding
     * @param profile
     *            Transcoding profile - desired output parameters
     * @param listener
     *            Progress listener
     * @param context
     *            Transcoding context (for reading input file)
     * @param engine
     *            Transcoding engine to use
     * @return the created transcoder
     */
    public static HelixVideoTranscoder create(File input, File output, Format mediaFormat, Profile profile,
                                                TranscodingListener listener, TranscodingEngine engine, Context context)
            throws TranscodingException {
        HelixVideoTranscoder transcoder = null;
        // AUTO_DETECTED needs API 18 (JELLY_BEAN_MR2) or later and throws with
        // STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE below it.
        if (engine == TranscodingEngine.AUTO_DETECTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");
            }

            transcoder = EncoderDrainer.createEncoder(input, output, mediaFormat, profile, listener, context);
        } else if (engine == TranscodingEngine.SURFACE_ANDROID_WRITER) {
            // SURFACE_ANDROID_WRITER uses the same factory but skips the API level check.
            transcoder = EncoderDrainer.createEncoder(input, output, mediaFormat, profile, listener, context);
        } else {
            // SURFACE_HELIX_WRITER, BUFFERED_ENCODING and a null engine all end here and throw as
            // unsupported.
            throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");
        }

        return transcoder;
    }

    /**
     * Cancels execution of transcoding process
     */
    public synchronized void cancel() {
        // Only sets the flag; a running transcode stops when it next calls isCancelled or
        // checkCancelled.
        cancelled = true;
    }

    /**
     * Indicates current state of transcoder
     *
     * @return One of the states of {@link State} enumeration
     */
    public State getState() {
        return state;
    }

    /**
     * Retrieves output file after successful transcoding
     *
     * @return Output file
     */
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Retrives input file
     *
     * @return Input file
     */
    public File getInputFile() {
        return inputFile;
    }

    /**
     * Retrieves screen width for decoding surface calculated for video for transcoding
     *
     * @return Screen width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Retrieves screen height for decoding surface calculated for video for transcoding
     *
     * @return Screen height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Adds transcoding listener
     *
     * @param listener transcoding listener
     */
    public void addListener(TranscodingListener listener) {
        // contains compares with equals, so adding an equal listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Configure trace settings
     *
     * @param tag   log tag used in logging output
     */
    public void setLogTag(String tag) {
        logTag = tag;
    }

    /**
     * Configure trace settings
     *
     * @param level logging level
     */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    /***
     * Change state to new assiging old state Notify all listeners about state change
     *
     * @param state
     */
    protected void changeState(State state) {
        // Same-state calls are ignored. On a real change the field is updated first, then each
        // listener's onStateNotified runs.
        if (state != this.state) {
            this.state = state;
            for (TranscodingListener listener : listeners) {
                listener.onStateNotified(state, this);
            }
        }
    }

    /**
     * Unlike changeState, this leaves the state field alone and calls onStateChanged on every
     * call, even if the state has not changed.
     */
    protected void notifyListeners(State state) {
        for (TranscodingListener listener : listeners) {
            listener.onStateChanged(state, this);
        }
    }

    /**
     * Adds range for this transcoding
     *
     * @param range TimeRange value
     */
    public void setTimeRange(TimeRange range) {
        // Ignored once the state has left STATE_IDLE or when range is null, so the range can't
        // change in the middle of a run.
        if (state == State.STATE_IDLE && range != null) {
            timeRange = range;
        }
    }

    /**
     * Adds the video track, then the audio track, and starts the output only after both, because
     * tracks are added before start. A format for an absent track (index -1) is never read. If
     * creation or addTrack throws, muxerReady stays false and a later call tries again.
     */
    protected void setupMuxer(MediaFormat inputVideoFormat, MediaFormat inputAudioFormat) throws Exception {

        if (muxerReady == false) {

            TagLogger.debug("RP-Transcode", "InputFile : " + inputFile.getAbsolutePath());
            TagLogger.debug("RP-Transcode", "OutputFile : " + outputFile.getAbsolutePath());
            TagLogger.debug("RP-Transcode", "OutputFile : " + format);

            muxer = MediaOutput.createOutput(inputFile.getAbsolutePath(),
                    outputFile.getAbsolutePath(), format, context);

            if (sourceVideoTrack != -1) {
                videoTrackIndex = muxer.addTrack(inputVideoFormat);
                TagLogger.verbose("RP-Transcode", "Selecting Muxer format to be outputVideoFormat mime: "
                        + inputVideoFormat.getString(MediaFormat.KEY_MIME));
            }
            if (sourceAudioTrack != -1) {
                audioTrackIndex = muxer.addTrack(inputAudioFormat);
                TagLogger.verbose("RP-Transcode", "Selecting Muxer format to be outputAudioFormat mime: "
                        + inputAudioFormat.getString(MediaFormat.KEY_MIME));
            }
            // Marking ready only after start succeeds means a failed start is retried, not
            // silently skipped.
            muxer.start();
            muxerReady = true;
        }
    }

    /**
     * Exact, case-sensitive match on Build.MODEL.
     */
    protected static boolean isNexus4Device() {
        if (Build.MODEL.equals("Nexus 4"))
            return true;
        else
            return false;
    }

    /**
     * list (boards) and listHardware (exempt hardware) are parallel by index. A board match flags
     * the device unless that slot's hardware name equals Build.HARDWARE, and only slot 4 has such
     * an exemption. The result is true for model "Nexus 4" or "HTC One", or for manufacturer
     * exactly "samsung" on a flagged board. Build fields are logged first for diagnosis.
     */
    protected static boolean isDeviceWithEncoderDefect() {

        String list[] = new String[5];
        list[0] = "smdk4x12";
        list[1] = "MSM8960";
        list[2] = "universal5410";
        list[3] = "universal5420";
        list[4] = "universal5422";

        String listHardware[] = new String[5];
        listHardware[0] = null;
        listHardware[1] = null;
        listHardware[2] = null;
        listHardware[3] = null;
        listHardware[4] = "universal5422";

        boolean checkHardwarewithDef = false;
        String model = Build.MODEL;
        boolean isNexus4Device = false;

        TagLogger.debug("RP-Transcode", "Version release :" + Build.VERSION.RELEASE);
        TagLogger.debug("RP-Transcode", "Model :" + Build.MODEL);
        TagLogger.debug("RP-Transcode", "Display :" + Build.DISPLAY);
        TagLogger.debug("RP-Transcode", "MANUFACTURER :" + Build.MANUFACTURER);
        TagLogger.debug("RP-Transcode", "HARDWARE :" + Build.HARDWARE);
        TagLogger.debug("RP-Transcode", "PRODUCT :" + Build.PRODUCT);
        TagLogger.debug("RP-Transcode", "Board :" + Build.BOARD);
        TagLogger.debug("RP-Transcode", "BRAND :" + Build.BRAND);
        TagLogger.debug("RP-Transcode", "DEVICE :" + Build.DEVICE);
        TagLogger.debug("RP-Transcode", "FINGERPRINT :" + Build.FINGERPRINT);
        TagLogger.debug("RP-Transcode", "HOST :" + Build.HOST);
        TagLogger.debug("RP-Transcode", "ID :" + Build.ID);
        TagLogger.debug("RP-Transcode", "TAGS :" + Build.TAGS);
        TagLogger.debug("RP-Transcode", "TYPE :" + Build.TYPE);
        TagLogger.debug("RP-Transcode", "UNKNOWN :" + Build.UNKNOWN);

        // Stops at the first board match; a board that matches no entry leaves the flag false.
        for (int i = 0; i < 5; i++) {
            if (list[i].equals(Build.BOARD)) {
                String hardwareName = listHardware[i];
                TagLogger.info("RP-Transcode", "board with defect :" + Build.BOARD);
                checkHardwarewithDef = true;

                if ((hardwareName != null) && (hardwareName.equals(Build.HARDWARE))) {
                    TagLogger.info("RP-Transcode", "hardware no defect excepetion used for: " + Build.HARDWARE);
                    checkHardwarewithDef = false;
                } else {
                    TagLogger.error("RP-Transcode", "hardware with defect for: " + Build.HARDWARE);
                    checkHardwarewithDef = true;
                }
                break;
            }
        }

        // The Samsung clause needs both the lowercase manufacturer string and a flagged board. The
        // model checks need neither.
        if (model.equals("Nexus 4") || ((Build.MANUFACTURER.equals("samsung")) && (checkHardwarewithDef == true))
                || (model.equals("HTC One"))) {
            isNexus4Device = true;
        } else {
            isNexus4Device = false;
        }

        return isNexus4Device;
    }


    /**
     * Only applies on a "Nexus 4" model; any other device gets inWidth back unchanged. Example:
     * 500 lies in (416, 610), and 610-500=110 is greater than 500-416=84, so it returns 416. For
     * 513 the distances tie at 97, so it returns 610. A width of 416 is on a bound, not inside the
     * band, so it stays 416.
     */
    protected static int adjustWidth(int inWidth) {

        int outWidth = inWidth;
        boolean nexus4Device = isNexus4Device();

        if (nexus4Device == true) {
            for (int i = 0; i < defectWidthRanges.length; i++) {
                if ((inWidth > defectWidthRanges[i][0]) && (inWidth < defectWidthRanges[i][1])) {
                    if ((defectWidthRanges[i][1] - inWidth) > (inWidth - defectWidthRanges[i][0])) {
                        outWidth = defectWidthRanges[i][0];
                    } else {
                        outWidth = defectWidthRanges[i][1];
                    }
                }
            }

            TagLogger.debug("RP-Transcode", "adjustWidthofNexus4 : isNexus4Device = true inWidth :" + inWidth
                    + ", outWidth: " + outWidth);
        }

        return outWidth;
    }


    /**
     * Halves the bitrate on devices known to have encoder defects
     *
     */
    protected static int adjustBitrateOfSpecificDev(int inBitrate) {

        // Halves the bitrate on devices that isDeviceWithEncoderDefect flags, e.g. 2000000 becomes
        // 1000000; other devices get the input back.
        int outBitrate = inBitrate;
        boolean moto_or_samsung = isDeviceWithEncoderDefect();

        if (moto_or_samsung == true) {
            outBitrate = (int) (inBitrate * 0.5f);
            TagLogger.debug("RP-Transcode", "adjustBitrateOfSpecificDev : isNexus4Device = true inBitrate :"
                    + inBitrate + ", outBitrate: " + outBitrate);
        }

        return outBitrate;
    }

    /**
     * Read input file parameters - weight and height Check if need to do anything according to current profile
     * parameters
     *
     * @return True if some changes need to be done for transcoding with current profile Otherwise return false
     */
    protected boolean needsTranscoding() {

        // Precondition: inputFormat must already hold KEY_WIDTH and KEY_HEIGHT, and it is still
        // null unless a subclass has set it. width and height start at the source size and stay
        // there unless the resizing branch changes them.
        boolean needTranscode = false;

        int frameWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int frameHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        TagLogger.debug("RP-Transcode", "Input width = " + frameWidth + " height = " + frameHeight);

        TagLogger.debug("RP-Transcode", "profile.isResizing: " + profile.isResizing());

        int suggestedOutputWidth = 0;
        int suggestedOutputHeight = 0;

        width = frameWidth;
        height = frameHeight;

        suggestedOutputWidth = profile.getWidth();
        suggestedOutputHeight = profile.getHeight();

        // Portrait means width less than height, so the profile's target dimensions are swapped. A
        // square frame is treated as landscape.
        if (frameWidth < frameHeight) {
            TagLogger.info("RP-Transcode", "Height is bigger than width PORTRAIT, inputWidth =" + frameWidth
                    + ", inputHeight = " + frameHeight);
            suggestedOutputWidth = profile.getHeight();
            suggestedOutputHeight = profile.getWidth();
        }

        // NOCOMPRESS never asks for transcoding and keeps the source size, but the rotation swap
        // below still applies.
        if(profile != Profile.NOCOMPRESS) {

        // isResizing is false only for ResizeMode.NORESIZE. In that case transcoding is required
        // at the source size.
        if (profile.isResizing() == false) {
            needTranscode = true;
            TagLogger.verbose("RP-Transcode", "mOutputWidht =" + width + ", mOutputHeight = " + height);
        } else if (suggestedOutputWidth < width) {

            if (frameWidth < frameHeight) {

                // Portrait path: the long side, held in suggestedOutputHeight, goes through
                // adjustWidth, and width keeps the aspect ratio. Example: 1080x1920 with HD720
                // gives height 1280 and width 1280*1080/1920 = 720. This path does not round to
                // 32.
                height = adjustWidth(suggestedOutputHeight);
                width = (height * frameWidth) / frameHeight;

            } else {

                // Landscape example: 1920x1080 with HD720 gives adjustWidth(1280) = 1280, roundUp
                // keeps 1280, and height = 1280*1080/1920 = 720. Integer division truncates any
                // fractional height.
                width = adjustWidth(suggestedOutputWidth);
                width = roundUp(width, 32);
                height = (width * frameHeight) / frameWidth;
            }
            needTranscode = true;

            TagLogger.verbose("RP-Transcode", "suggestedOutputWidth :" + suggestedOutputWidth
                    + "suggestedOutputHeight :" + suggestedOutputHeight);
            TagLogger.verbose("RP-Transcode", "mOutputWidht =" + width + ", mOutputHeight = " + height);
        }
        }

        // On LOLLIPOP and later, a 90 or 270 degree rotation tag swaps the final width and height,
        // whichever branch ran above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int rotation = getRotation();
            if(rotation == 90 || rotation == 270) {
                int temp = width;
                width = height;
                height = temp;
            }
            TagLogger.verbose("RP-Transcode", "rotation : " + rotation + ", mOutputWidht =" + width + ", mOutputHeight = " + height);
        }
        return needTranscode;
    }

    /**
     * Opens a fresh MediaMetadataRetriever on each call. Any failure to read or parse the rotation
     * tag, such as an absent tag that makes parseInt throw, is logged, and 0 is returned.
     */
    public int getRotation() {

        int rotationDegrees = 0;
        MediaMetadataRetriever mmr = null;

        try {

            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(inputFile.getAbsolutePath());


            String rotationDegreesStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotationDegrees = Integer.parseInt(rotationDegreesStr);

            TagLogger.debug("RP-Transcode", "rotationValue : " + rotationDegrees);
        } catch (Exception ex) {
            TagLogger.debug("RP-Transcode", "get METADATA_KEY_VIDEO_ROTATION failed : " + inputFile);
        } finally {
            try { mmr.release(); } catch (java.io.IOException ignored) { /* release() throws since API 29 */ }
        }

        return rotationDegrees;
    }

    protected synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Throws a TranscodingException carrying STATE_CANCELED, so the transcoding loop can abort
     * simply by calling this between steps.
     */
    synchronized void checkCancelled() throws TranscodingException {
        if (cancelled) {
            throw new TranscodingException(State.STATE_CANCELED, " The transcode was canceled from outside source");
        }
    }

    /**
     * Integer round-up to a multiple: (1250+31)/32*32 = 1280, and 1280 stays 1280.
     */
    private int roundUp(int numToRound, int multiple) {
        return (numToRound + multiple - 1) / multiple * multiple;
    }

    /**
     * Release decoder
     */
    protected void releaseDecoder() {
        // Failures of flush or stop are logged and swallowed so release still runs. Setting the
        // field to null makes a second call do nothing.
        if (decoder != null) {
            try {
                decoder.flush();
                decoder.stop();
            } catch (Exception e) {
                TagLogger.debug("RP-Transcode", "releaseDecoder flush/stop failed");
            }

            decoder.release();

            decoder = null;
        }
    }

    /**
     * Release encoder
     */
    protected void releaseEncoder() {
        TagLogger.debug("RP-Transcode", "releasing encoder objects");
        // Same teardown as releaseDecoder: flush or stop errors are ignored so release always
        // runs, and the field is cleared.
        if (encoder != null) {
            try {
                encoder.flush();
                encoder.stop();
            } catch (Exception e) {
                TagLogger.debug("RP-Transcode", "releaseEncoder flush/stop failed");
            }

            encoder.release();

            encoder = null;
        }
    }

    protected void releaseMuxer() {
        // Exceptions are printed and the field is still cleared. muxerReady is left true, so
        // setupMuxer will not create a new output on this instance afterward.
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
    }


    /**
     * Calculates and notifies about transcoding progress
     *
     * @param processedFrames amount processed since last update, measured against the duration
     */
    protected void advanceProgress(int processedFrames) {

        // The argument is added to processedMs and measured against durationMs, so it is treated
        // as milliseconds. Zero returns at once.
        if (processedFrames == 0) {
            return;
        }

        float prevProgress = progress;

        processedMs += processedFrames;

        if (durationMs > 0) {
            // The division is long integer math, so the fraction is dropped: processedMs 1234 over
            // durationMs 10000 gives 123400/10000 = 12, stored as 12.0.
            progress = 100 * processedMs / durationMs;
        } else {
            progress = 0.0f;
        }

        // Listeners are called only when progress rises, so repeated or zero-gain updates send
        // nothing.
        if (progress > prevProgress) {
            for (TranscodingListener listener : listeners) {
                listener.onProgress(progress, this);
            }
        }
    }

    protected void completeProgress() {
        float prevProgress = progress;
        // Forces 100 and notifies only if progress was below it, so a second call sends no
        // callback.
        progress = 100.f;
        if (progress > prevProgress) {
            for (TranscodingListener listener : listeners) {
                listener.onProgress(progress, this);
            }
        }
    }

    /**
     * Main transcoding procedure
     *
     * @return result of transcoding of type {@link State}
     */
    abstract State transcode();

    /**
     * Initialize the encoder and decoder objects.
     *
     * @throws Exception
     */
    abstract void prepareCodecs() throws Exception;

    /**
     * Process input data
     *
     * @throws Exception
     */
    abstract void processInput() throws Exception;

    /**
     * Process output data
     *
     * @throws Exception
     */
    abstract void processOutput() throws Exception;


    /**
     * Output container format
     */
    public enum Format {
        /**
         * Each container constant carries a fixed int code stored in mVal.
         */
        FORMAT_MP4_NON_PROGRESSIVE(32),
        FORMAT_MP4_PROGRESSIVE(33),
        FORMAT_HLS(34),
        FORMAT_DASH(35),
        FORMAT_TS(36);

        private final int mVal;
        Format(int val) {
            mVal = val;
        }
    }

    /**
     * Transcoder state
     */
    public enum State {
        STATE_IDLE, STATE_TRANSCODING, STATE_FINISHED, STATE_CANCELED, STATE_FINISHED_NO_TRANSCODING_NEEDED, STATE_ERROR_NOT_ENOUGH_RESOURCES, STATE_FAILED, STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, STATE_UKNOWN;
    }

    /**
     * Transcoding profiles with different parameters to be used for transocding. To be applied to video input
     *
     */
    public enum Profile {
        /**
         * Arguments are width, height and bitrate. Example: STANDARD's bitrate is 1024*1536 =
         * 1572864 and HD720's is 1024*1024*9 = 9437184.
         */
        STANDARD(864, 486, 1024 * 1536),
        ENHANCED(896, 504, 1024 * 3584), HD720(1280, 720, 1024 * 1024 * 9),
        HD1080P(1920, 1080, 1024 * 1024 * 36),

        ENHANCED_PLUS(896, 504, 1024 * 5500),
        ENHANCED_ULTRA(896, 504, 1024 * 6500),

        NEAR_HD720(1252, 704, 1024*7000),
        HD720_PLUS(1280, 720, 1024*1024*11),
        HD720_ULTRA(1280, 720, 1024*1024*13),

        //Start HLS
        HLSLOWCASTING(896,503,1024 * 3500),
        HLSLOWNOCASTING(864, 486, 1024 * 1500),
        HLSMEDIACASTING(1250, 703, 1024*6500),
        HLSMEDIANOCASTING(896, 503, 1024 * 3500),
        HLSHIGHCASTING(1280,720,1024*1024*11),
        HLSHIGHNOCASTING(1248, 703, 1024*6500),

        /**
         * Integer.MAX_VALUE sizes mean no real target; needsTranscoding checks for NOCOMPRESS by
         * identity and skips sizing.
         */
        NOCOMPRESS(Integer.MAX_VALUE, Integer.MAX_VALUE, 1024 * 1024 * 36);


        /**
         * mBitrate and mResize are mutable fields on enum constants, so setBitrate or
         * setResizeMode on a constant changes it for every user in the process.
         */
        private int mBitrate;

        private final int mWidth;
        private final int mHeight;

        private ResizeMode mResize;


        Profile(int width, int height, int bitrate) {
            mWidth = width;
            mHeight = height;
            mBitrate = bitrate;
            mResize = ResizeMode.FROM_PROFILE;
        }

        /**
         * Dimensions come from the constant itself under FROM_PROFILE, otherwise from the
         * ResizeMode; under NORESIZE that means Integer.MAX_VALUE.
         */
        public final int getWidth() { return mResize.isFromProfile() ? mWidth : mResize.getWidth(); }
        public final int getHeight() { return mResize.isFromProfile() ? mHeight : mResize.getHeight(); }
        /**
         * Runs the device check and possible halving on each call; getBitrate returns the stored
         * value untouched.
         */
        public final int getAdjustedBitrate() { return adjustBitrateOfSpecificDev(mBitrate); }
        public final int getBitrate() { return mBitrate; }

        public final void setBitrate(int bitrate)
        { mBitrate = bitrate; }

        public final void setResizeMode(ResizeMode mode)
        {
            mResize = mode;
        }

        public final boolean isResizing()
        {
            return mResize.isSized();
        }

        /**
         * An out-of-range or negative ordinal falls back to ENHANCED. Ordinals follow declaration
         * order, so reordering constants changes which stored number maps to which profile.
         */
        public static Profile fromOrdinal(int ordinal)
        {
            Profile prof = ENHANCED;
            try
            {
                prof = Profile.values()[ordinal];
            }
            catch (Exception e)
            {
                TagLogger.warn("RP-Transcode", "Selecting ordinal profile number which is no longer available");
            }
            return prof;
        }
    } // Profile

    public enum ResizeMode {
        /**
         * Integer.MIN_VALUE in both fields marks FROM_PROFILE, and Integer.MAX_VALUE in both marks
         * NORESIZE. isSized is false only for the latter.
         */
        FROM_PROFILE(Integer.MIN_VALUE, Integer.MIN_VALUE),
        SIZE_720(1280, 720),
        SIZE_414(736, 414),
        NORESIZE(Integer.MAX_VALUE, Integer.MAX_VALUE);

        private final int mWidth;
        private final int mHeight;

        ResizeMode(int width, int height)
        {
            mWidth = width;
            mHeight = height;
        }

        final boolean isFromProfile()
        {
            return (mWidth == Integer.MIN_VALUE &&
                    mHeight == Integer.MIN_VALUE);
        }

        public final boolean isSized()
        {
            return (mWidth != Integer.MAX_VALUE ||
                    mHeight != Integer.MAX_VALUE);
        }

        public final int getWidth()
        { return mWidth; }

        public final int getHeight()
        { return mHeight; }

    } // ResizeMode

    /**
     * A start at or below 0 is stored as 0. The end is stored exactly as given, including the -1
     * the transcoder constructor uses.
     */
    public static class TimeRange {
        private final long startMs;

        private final long endMs;

        public TimeRange(long start, long end) {
            if (start > 0) {
                startMs = start;
            } else {
                startMs = 0;
            }

            endMs = end;
        }

        long getStartMs() {
            return startMs;
        }

        long getEndMs() {
            return endMs;
        }

        @Override
        public String toString() {
            return "Range : From " + startMs + " ms ---> to :" + endMs + " ms";
        }

    } // TimeRange

    /**
     * Trascoding performance listener
     *
     */
    public interface TranscodingListener {
        /**
         * onStateNotified comes from changeState, only on a real change. onStateChanged comes from
         * notifyListeners on every call. onProgress comes only when progress increases.
         */
        public void onProgress(float progress, HelixVideoTranscoder transcoder);

        public void onStateChanged(State state, HelixVideoTranscoder transcoder);

        public void onStateNotified(State state, HelixVideoTranscoder transcoder);
    } // TranscodingListener

    /**
     * Transcoding engine selection
     *
     */
    public enum TranscodingEngine {
        AUTO_DETECTED,
        SURFACE_ANDROID_WRITER,
        SURFACE_HELIX_WRITER,
        BUFFERED_ENCODING;
    }

    /**
     * Inner class, so each instance is tied to its transcoder. reset clears info through
     * BufferInfo.set and rewinds any buffer, but leaves bufferIndex as it was.
     */
    class QueuedBuffer {
        ByteBuffer buffer;
        MediaCodec.BufferInfo info;
        int bufferIndex;

        public QueuedBuffer(ByteBuffer b) {
            info = new MediaCodec.BufferInfo();
            buffer = b;
        }

        public QueuedBuffer() {
            info = new MediaCodec.BufferInfo();
        }

        /**
         * Copies the values straight into info and records the codec buffer index.
         */
        public void set(int index, long time, int flags, int len, int offset) {
            info.flags = flags;
            info.offset = offset;
            info.presentationTimeUs = time;
            info.size = len;
            bufferIndex = index;
        }

        void reset() {
            info.set(0, 0, 0, 0);
            if (buffer != null) {
                buffer.rewind();
            }
        }
    }

    /**
     * Before LOLLIPOP, caches the output buffer array of the encoder field; on LOLLIPOP and later
     * it does nothing, since getOutputBuffer fetches each buffer by index.
     */
    public void updateOutputBuffers(MediaCodec encoder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = this.encoder.getOutputBuffers();
        }
    }

    /**
     * Before LOLLIPOP, index must be within the array last cached by updateOutputBuffers.
     */
    public ByteBuffer getOutputBuffer(MediaCodec encoder, int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return outputBuffers[index];
        } else {
            return encoder.getOutputBuffer(index);
        }
    }

    /**
     * True only before LOLLIPOP for INFO_OUTPUT_BUFFERS_CHANGED, which tells the caller to refresh
     * through updateOutputBuffers.
     */
    public boolean isOutputBuffersChanged(int result) {
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {
            return true;
        } else
            return false;
    }
}
