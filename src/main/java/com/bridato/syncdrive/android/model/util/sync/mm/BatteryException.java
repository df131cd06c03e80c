package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * The battery is too low for the message backup to go on.
 */
public class BatteryException extends MessageException {

    private static final long serialVersionUID = 1L;

    public BatteryException(String message) {
        super(message);
    }
}
