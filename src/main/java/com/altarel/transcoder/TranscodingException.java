/*
 * Exception carrying a HelixVideoTranscoder.State outcome. TranscodeManager's worker reads it
 * through getResult and stores it as the failed session's state.
 */
package com.altarel.transcoder;

public class TranscodingException extends Exception {

	private static final long serialVersionUID = 1L;
	private HelixVideoTranscoder.State mResult;
	
    public TranscodingException(HelixVideoTranscoder.State result) {
        mResult = result;
    }

    public TranscodingException(HelixVideoTranscoder.State failedCodecNotSupported,
            String string) {
            this(failedCodecNotSupported);
    }

    public HelixVideoTranscoder.State getResult() {
        return mResult;
    }
}
