package com.altarel.IMP.device;

import android.content.Context;

/**
 * Holds one device that is always there (the app sandbox, the cloud, featured tracks...): it is
 * enabled and published to the listener when the holder attaches, and withdrawn when it detaches.
 */
public class DeviceEnabler extends DeviceHolder {

    private final Device device;

    public DeviceEnabler(Context context, Device device) {
        super(context);
        this.device = device;
    }

    public final Device getDevice() {
        return device;
    }

    @Override
    public void onAttach() {
        // enabled as it is published, as the local device monitor does its volumes: an
        // autoconnecting device starts then
        device.setExtra(Boolean.TRUE, "dev.prop.enabled");
        notifyListener(device);
    }

    @Override
    public void onDetach() {
        DeviceListener listener = getListener();
        if (listener instanceof DeviceManager) {
            ((DeviceManager) listener).onDeviceRemoved(this, device);
        }
    }
}
