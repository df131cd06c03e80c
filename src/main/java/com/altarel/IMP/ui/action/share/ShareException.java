package com.altarel.IMP.ui.action.share;

/**
 * ShareException is thrown when sharing fails; it carries a reason code and an optional target.
 */
public class ShareException extends Exception {

    private static final long serialVersionUID = -851445796767867993L;

    private String mTarget;
    private int mReason;

    
    public ShareException(String message, int reason) {
        super(message);
        mReason = reason;
    }
    
    /**
     * Wraps another exception; the reason is always 0 here, and the target stays null until
     * setTarget is called.
     */
    public ShareException(Exception e) {
        super(e);
        mReason = 0;
    }
    
    public String getTarget() {
        return mTarget;
    }
    
    public void setTarget(String target) {
        mTarget = target;
    }

    public int getReason() {
        return mReason;
    }
}
