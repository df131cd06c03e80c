package com.altarel.IMP.realtimes;

/**
 * A story's media could not be fetched from the cloud while its assets were cached; the cause is
 * the download's own failure.
 */
public class ACMCloudException extends Exception {
    private static final long serialVersionUID = 1L;

    public ACMCloudException(Throwable cause) {
        super(cause);
    }
}
