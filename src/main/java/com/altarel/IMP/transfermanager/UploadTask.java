package com.altarel.IMP.transfermanager;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.ByteBuffer2;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.TagLogger;

import java.util.HashMap;

/**
 * Base class for upload task implementations.
 * <p>
 * Note that typically the main work of the task happens in the {@link #run()} method. Subclasses should
 * override {@link #run()} to add the specific task logic there.
 * <p>
 * Please see subclass documentation for details about task specific logic and/or any inherent requirements,
 * methods which must be called to set up the subclass properly, etc.
 */
public abstract class UploadTask extends TransferTask2 {
    /**
     * Upload task counter, used to assign a unique id
     */
    protected static int uploadCounter = 0;

    /**
     * Reference to the upload manager
     */
    protected UploadManager manager;

    /**
     * Destination (buffer) for uploaded data. Optional.
     */
    protected ByteBuffer2 dataSink;

    /**
     * Construct a new instance
     */
    protected UploadTask() {
        manager = UploadManager.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The id is assigned on every start, not at construction, so a restarted task gets a new
        // number (e.g. UL0, then UL3). The counter is shared by all upload tasks.
        transferId = "UL" + uploadCounter++;
        if (transfer != null) {
            // This runs after the base onStart has recorded the start time and called
            // onBeforeStart on the transfer.
            transfer.onUrlEvent(filePath, serverUrl, headers);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The state is set to cancelled (5) first. The task is then dropped from both the pending
        // and active lists, so nextTask never hands it out again.
        manager.remove(this);
    }

    public void enqueue() {
        manager.enqueue(this);
    }

    @Override
    public void restart() {
        super.restart();
        TagLogger.debug("RP-Transfer", "restarting " + this);
        // Re-queuing goes through the manager, which stamps a fresh queue time.
        enqueue();
    }

    @Override
    public void run() {
        // subclasses must override to implement specific task logic
    }

    @Override
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Check if the task is ready to upload. May be overridden to implement any necessary conditional checks, such
     * as if the necessary connections are available and so on. Default implementation checks the network state.
     *
     * @return {@code true} if the task is ready to be executed; {@code false} otherwise
     */
    public boolean isReadyToUpload() {
        boolean ready = true;

        // A task with no transfer waits like one with no network. This also keeps the transfer
        // calls below from seeing null.
        if (!NetworkMonitor2.getInstance().isConnected() || this.transfer == null) {
            TagLogger.verbose("RP-Transfer", "upload waiting for network");
            ready = false;
        } else if (!TransferManager.getInstance().isInBackground()) {
            // check if source device is available, if foreground
            String sourceDeviceId = transfer.getSourceDeviceId();
            // The source device is only checked in the foreground. In the background, network and
            // transfer are enough.
            Device device = DeviceManager.getInstance().getDeviceByName(sourceDeviceId);
            // A missing device, or any state other than 3, keeps the task pending. The manager
            // polls readiness again within 500 ms.
            if (device == null || device.getState() != 3) {
                TagLogger.verbose("RP-Transfer", "upload waiting for cloud");
                ready = false;
            }
        }

        return ready;
    }

    /**
     * Set up a buffer for storing uploaded data. If set, it will capture the data to be uploaded. If not set, no
     * data will be stored.
     *
     * @param buffer buffer to use
     */
    public void setDataSink(ByteBuffer2 buffer) {
        this.dataSink = buffer;
    }

    /**
     * Default implementation of the payload buffering callback. Automatically saves uploaded data if the dataSink
     * attribute is set (via a call to {@link #setDataSink(com.altarel.util.ByteBuffer2)}).
     *
     * @param data    chunk data buffer
     * @param offset  offset into data where the chunk data are placed
     * @param size    chunk data length
     * @param globalOffset global offset of the chunk data
     */
    protected void writeChunk(byte[] data, int offset, int size, long globalOffset) {
        if (dataSink != null) {
            long sinkLength = dataSink.getLength();
            // Chunks must arrive in order without gaps. A chunk that starts past the sink's end,
            // or ends at or before it, is dropped.
            if (globalOffset == sinkLength) {
                // append new data
                dataSink.update(data, offset, size);
            } else if (globalOffset < sinkLength && (globalOffset + size) > sinkLength) {
                // new chunk data may be overlapping previous, save only the new stuff
                if ((globalOffset + size) > sinkLength) {
                    // Skip the part already stored. Sink length 100 with a chunk at 80 of size 50
                    // gives newOffset 20, so 30 bytes are appended from data[offset + 20].
                    int newOffset = (int)(sinkLength - globalOffset);
                    dataSink.update(data, offset + newOffset, size - newOffset);
                }
            }
        }
    }

    protected void writeChunk(byte[] data, int size, long globalOffset) {
        // Treats the chunk as starting at index 0 of data.
        writeChunk(data, 0, size, globalOffset);
    }
}
