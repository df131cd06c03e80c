package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The backup may not use the network that is up.
 */
public class NetworkNotAllowedException extends MessageException {

    private static final long serialVersionUID = 1L;

    public NetworkNotAllowedException() {
        super();
    }

    public NetworkNotAllowedException(String message) {
        super(message);
    }
}
