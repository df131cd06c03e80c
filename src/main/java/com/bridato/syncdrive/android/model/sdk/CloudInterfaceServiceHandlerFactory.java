/*
 * An injected singleton that only carries the collaborators that CloudInterfaceService reads field
 * by field when it builds its CloudInterfaceServiceHandler. Its fields are package-private so the
 * service, in the same package, can read them directly.
 */
package com.bridato.syncdrive.android.model.sdk;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.share.RemoteShareTokenController;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CloudInterfaceServiceHandlerFactory {

    @Inject
    VaultContract.File mFile;

    @Inject
    BundleFactory mBundleFactory;

    @Inject
    ShareManager mShareManager;

    @Inject
    AuthenticationManager mAuthenticationManager;

    @Inject
    Converter mConverter;

    @Inject
    RemoteShareTokenController mRemoteShareTokenController;

    @Inject
    TextUtils mTextUtils;

    @Inject
    ThumbnailBuilder mThumbnailBuilder;

    @Inject
    Log log;

    /**
     * The empty injectable constructor lets the injector create the object and then fill the
     * annotated fields.
     */
    @Inject
    public CloudInterfaceServiceHandlerFactory() {
    }
}
