package com.altarel.IMP.activity.gallery;

/**
 * Extends Throwable, not Exception, so catch (Exception) does not catch it. Callers must catch it
 * by type.
 */
public class VideoPlayerException extends Throwable {

    public static final int ERROR_GENERAL = 0;

    public static final int ERROR_HLS_NOT_READY = 1;

    /**
     * legal content only
     */
    public static final int ERROR_LEGAL = 2;

    /**
     * legal content, with a specific format which is not available in C/S from any devices
     * user should be advised to use PC
     */
    public static final int ERROR_LEGAL_FORMAT_NOT_AVAILABLE_PC_DEVICE = 3;

    /**
     * Legal content, with a specific format but without a single device able to serve it.
     */
    public static final int ERROR_LEGAL_FORMAT_NOT_AVAILABLE_GENERAL = 4;


    /**
     * Legal content, still optimizing
     */
    public static final int ERROR_LEGAL_OPTIMIZING_VIDEO = 5;

    private static final long serialVersionUID = -357956394443357818L;

    private int mErrorType;
    private Object mExtras;

    /**
     * The resolver puts a Long retry time in extras for ERROR_HLS_NOT_READY. The three-argument
     * constructor leaves them null.
     */
    public VideoPlayerException(String message, Throwable cause, int errorType, Object extras) {
        super(message, cause);
        mErrorType = errorType;
        mExtras = extras;
    }

    public VideoPlayerException(String message, Throwable cause, int errorType) {
        this(message, cause, errorType, null);
    }

    /**
     * @return the errorType.
     */
    public int getErrorType() {
        return mErrorType;
    }

    public Object getExtras() {
        return mExtras;
    }
}
