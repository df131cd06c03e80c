/*
 * Base for tasks queued on the DownloadManager singleton, which it captures at construction.
 * enqueue and restart insert the task into the manager's priority-ordered pending list, the
 * manager calls canRun to decide when it may start, and the manager's thread pool calls onStart
 * before run. onStart gives each start a fresh id made of DL and a counter. Subclasses supply run.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.TagLogger;

/**
 * Base class for download tasks run by the DownloadManager.
 */
public abstract class TransferTask extends TransferTask2 {

    protected static int taskCount = 0;
    protected DownloadManager manager;

    protected TransferTask() {
        super();
        this.manager = DownloadManager.getInstance();
    }

    protected long totalBytes;

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBytesRemaining() {
        // Clamped at zero, so 120 bytes transferred of 100 total gives 0 rather than -20.
        return Math.max(0, totalBytes - getBytesTransferred());
    }

    /** the HTTP method of the request (GET unless set) */
    protected String method = "GET";

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void run() {
    }

    @Override
    synchronized public void onStart() {
        super.onStart();
        // The counter is shared by all instances and the class lock keeps ids unique; a restarted
        // task gets a new id, such as DL0 and then DL3.
        synchronized (TransferTask.class) {
            this.transferId = "DL" + taskCount++;
        }

        if (this.transfer != null)
            this.transfer.onUrlEvent(this.filePath, this.url, this.headers);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    public void enqueue() {
        this.manager.enqueue(this);
    }

    @Override
    public void restart() {
        super.restart();
        TagLogger.debug("RP-Transfer", "restarting " + this );
        this.enqueue();
    }

    /**
     * Called by the manager under its lock while scanning pending tasks. false leaves the task
     * pending until the next scan, at most 500 ms later or on a notify.
     */
    public boolean canRun() {
        // to run, check network availability and active device
        // background download requires only network
        if (!NetworkMonitor2.getInstance().isConnected() || this.transfer == null) {
            TagLogger.verbose("RP-Transfer", "download waiting for network");
            return false;
        }
        else if (!TransferManager.getInstance().isInBackground()) {
            // foreground download also requires active device in good state
            String deviceName = this.transfer.getTargetDeviceName();
            Device device = DeviceManager.getInstance().getDeviceByName(deviceName);
            if (device == null || device.getState() != 3) {
                TagLogger.verbose("RP-Transfer", "download waiting for cloud");
                return false;
            }
        }
        return true;
    }

}
