/*
 * Builds one RequestImagePreviewCall for each request. PictureHelper and Log are fetched from
 * providers on each create, while the request, the shared set and the listener come from the
 * caller.
 */
package com.bridato.syncdrive.android.model.gui.activities;

import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.minonia.android.util.Log;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

public final class RequestImagePreviewCallFactory {
    private final Provider<PictureHelper> pictureHelperProvider;
    private final Provider<Log> logProvider;

    @Inject
    public RequestImagePreviewCallFactory(
            Provider<PictureHelper> pictureHelperProvider,
            Provider<Log> logProvider) {
        this.pictureHelperProvider = pictureHelperProvider;
        this.logProvider = logProvider;
    }

    /**
     * ImagePreviewLoader passes its own requests set here, so every call it submits uses the same
     * lock and claim set. Whether providers return new instances depends on their bindings.
     */
    public final RequestImagePreviewCall create(
            ImagePreviewLoader.ImagePreviewRequest request,
            Set<ImagePreviewLoader.ImagePreviewRequest> requests,
            ImagePreviewLoader.PreviewLoaderListener listener) {
        return new RequestImagePreviewCall(
                pictureHelperProvider.get(),
                logProvider.get(),
                request,
                requests,
                listener);
    }
}
