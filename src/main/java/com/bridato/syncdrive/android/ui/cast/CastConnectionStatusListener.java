/*
 * Receives app connection status changes and errors that CastController forwards to its
 * connection-status listeners.
 */
package com.bridato.syncdrive.android.ui.cast;

import com.pelvatix.smartview.event.Error;

public interface CastConnectionStatusListener {

    void onAppConnectionStatusChanged(CastControllerListener.AppStatus appStatus);

    void onError(Error error);
}
