/*
 * Callback contract for CastController's controller listeners, carrying app and TV-discovery
 * status enums plus media events and errors; TVStatus names must match the smartview Event names
 * converted by name.
 */
package com.bridato.syncdrive.android.ui.cast;

import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;

public interface CastControllerListener {

    enum AppStatus {
        APP_CONNECTED, APP_DISCONNECTED, APP_ERROR
    }

    enum TVStatus {
        TV_FOUND, TV_NOT_FOUND, TV_LOST
    }

    void onAppStatusChanged(AppStatus status);

    void onTvStatusChanged(TVStatus status);

    void onMediaEvent(MediaEvent mediaEvent, Device device);

    void onError(Error error);

}
