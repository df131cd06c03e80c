/*
 * Marks an image load as failed with an HTTP status, which the caller can read back from the
 * exception.
 */
package com.altarel.IMP.imagemanager;

import java.io.IOException;

/*
 * Exception for non-zero / invalid response status
 */
final class ImageLoadingException extends IOException {


    private static final long serialVersionUID = -5899135491846828247L;

    /**
     * Passed in by whoever throws this exception; nothing here checks its value.
     */
    private int mHttpStatus;

    public ImageLoadingException(String theDetailMessage, int theHttpStatus) {
        super(theDetailMessage);
        mHttpStatus = theHttpStatus;
    }


    public final int getHttpStatus() {
        return mHttpStatus;
    }
}
