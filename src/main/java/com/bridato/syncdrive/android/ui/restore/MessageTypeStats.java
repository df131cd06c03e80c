package com.bridato.syncdrive.android.ui.restore;

/**
 *
 * Model class for storing stats of types of messages that may be in a time range
 * sizeBytes is the sum of raw sizes of messages
 * itemCount is the number of items in that range
 */
public class MessageTypeStats {
    /**
     * Sum of the raw sizes of the messages, in bytes. Neither value is checked or clamped.
     */
    private final long sizeBytes;
    private final long itemCount;

    public MessageTypeStats(long sizeBytes, long itemCount) {
        this.sizeBytes = sizeBytes;
        this.itemCount = itemCount;
    }

    public final long getSizeBytes() {
        return sizeBytes;
    }

    public final long getItemCount() {
        return itemCount;
    }

}
