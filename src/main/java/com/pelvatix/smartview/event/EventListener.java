/*
 * Callback interface for device events, errors and media events, each given with its device.
 */
package com.pelvatix.smartview.event;

import com.pelvatix.smartview.model.Device;

public interface EventListener {

    void onEvent(Event event, Device device);

    void onError(Error error, Device device);

    void onMediaEvent(MediaEvent mediaEvent, Device device);

}
