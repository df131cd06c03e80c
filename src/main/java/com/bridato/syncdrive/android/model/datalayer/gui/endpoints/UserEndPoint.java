package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Signs the user in to the cloud in the background: the snc configuration when asked for, then
 * an auth token; the callback hears the token or the error.
 */
public interface UserEndPoint {

    void authenticate(GuiCallback callback, boolean downloadConfig);

    void cancelAuthentication();
}
