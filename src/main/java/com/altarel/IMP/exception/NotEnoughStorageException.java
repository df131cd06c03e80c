package com.altarel.IMP.exception;

/**
 * Thrown when the device lacks the free space an operation needs; carries the bytes required.
 */
public class NotEnoughStorageException extends Exception {

    private static final long serialVersionUID = 1L;

    private final long requiredSpace;

    public NotEnoughStorageException(long requiredSpace) {
        super("not enough storage: " + requiredSpace + " bytes required");
        this.requiredSpace = requiredSpace;
    }

    public long getRequiredSpace() {
        return requiredSpace;
    }
}
