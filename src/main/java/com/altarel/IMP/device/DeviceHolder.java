/*
 * Base class for objects that raise device events and pass them to one optional listener. The
 * listener can be replaced from any thread, because every read and write of it goes through
 * listenerLock. notifyListener reads the listener once, so a concurrent setListener(null) cannot
 * clear it mid-call. onAttach, onDetach and close do nothing here.
 */
package com.altarel.IMP.device;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

public abstract class DeviceHolder implements Closeable {
    private final Object listenerLock;
    private DeviceListener listener;
    private final Context context;

    public interface DeviceListener {
        void onDeviceEvent(DeviceHolder deviceHolder, Device device);
    }

    public DeviceHolder(Context context) {
        this.listenerLock = new Object();
        this.context = context;
    }

    public final DeviceListener getListener() {
        DeviceListener deviceListener;
        synchronized (this.listenerLock) {
            deviceListener = this.listener;
        }
        return deviceListener;
    }

    public final void setListener(DeviceListener value) {
        synchronized (this.listenerLock) {
            this.listener = value;
        }
    }

    public void onAttach() {
    }

    public void onDetach() {
    }

    protected void notifyListener(Device device) {
        DeviceListener deviceListener = getListener();
        if (deviceListener != null) {
            deviceListener.onDeviceEvent(this, device);
        }
    }

    public final Context getContext() {
        return this.context;
    }

    @Override
    public void close() throws IOException {
    }
}
