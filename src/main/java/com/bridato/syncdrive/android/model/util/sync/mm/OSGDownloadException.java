package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * An attachment of a restored message could not be downloaded from the object store.
 */
public class OSGDownloadException extends MessageException {

    private static final long serialVersionUID = 1L;

    public OSGDownloadException(Throwable cause) {
        super(cause);
    }
}
