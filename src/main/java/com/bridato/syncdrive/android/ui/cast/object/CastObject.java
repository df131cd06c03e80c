/*
 * Base for the media objects sent to a cast target: each holds one MediaDescription and one
 * RequestParameters, which subclasses fill and callers read through the getters. The constructor
 * has the application inject the shared dependencies. getIgnorePivotQuery builds a query suffix
 * carrying a short-lived token, first asking the authentication manager for a token when storage
 * reports the stored one expired.
 */
package com.bridato.syncdrive.android.ui.cast.object;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.pelvatix.smartview.model.MediaDescription;
import com.pelvatix.smartview.model.RequestParameters;

import javax.inject.Inject;

public abstract class CastObject<T extends DescriptionItem> {

    final MediaDescription mediaDescription = new MediaDescription();
    final RequestParameters requestParameters = new RequestParameters();

    @Inject
    ApiConfigManager apiConfigManager;
    @Inject
    CastController castController;
    @Inject
    AuthenticationStorage authenticationStorage;
    @Inject
    protected Log log;
    @Inject
    AuthenticationManager authenticationManager;

    /**
     * The application context must implement Injector or this cast throws ClassCastException; a
     * subclass field injected here keeps its value only while it has no initializer, because
     * subclass initializers run after this constructor returns.
     */
    CastObject(Context context) {
        ((Injector) context.getApplicationContext()).inject(this);
    }

    public final MediaDescription getMediaDescription() {
        return mediaDescription;
    }

    public final RequestParameters getRequestParameters() {
        return requestParameters;
    }

    final String getIgnorePivotQuery() {
        // With a stored token abc this returns &ignorePivot=true&NWB=abc.
        return String.format("%s%s%s", "&ignorePivot=true", "&NWB=", getAuthToken());
    }

    private String getAuthToken() {
        // Refresh the token first when the stored one has expired
        if (authenticationStorage.isTokenExpired(2)) {
            try {
                // The returned value is discarded and the token is read from storage below; if
                // this throws, a warning is logged and the stored token is still returned.
                authenticationManager.getAuthToken();
            } catch (ModelException e) {
                log.warn(CastObject.class.getSimpleName(), e.toString());
            }
        }

        return authenticationStorage.getShortLivedToken();
    }
}
