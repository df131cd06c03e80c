/*
 * Creates NewAlbumHelper instances for a given Activity, holding providers for the helper's
 * dependencies so the Activity can be supplied at call time.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;

import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import javax.inject.Inject;
import javax.inject.Provider;

public class NewAlbumHelperFactory {

    private final Provider<BundleHelper> bundleHelperProvider;

    private final Provider<NewAlbumPlaylistActionFactory> newAlbumPlaylistActionFactoryProvider;

    private final Provider<UpdatePlaylistsAlbumsActionFactory> updatePlaylistsAlbumsActionFactoryProvider;


    @Inject
    public NewAlbumHelperFactory(
            Provider<BundleHelper> bundleHelperProvider,
            Provider<NewAlbumPlaylistActionFactory> newAlbumPlaylistActionFactoryProvider,
            Provider<UpdatePlaylistsAlbumsActionFactory> updatePlaylistsAlbumsActionFactoryProvider) {
        this.bundleHelperProvider = bundleHelperProvider;
        this.newAlbumPlaylistActionFactoryProvider = newAlbumPlaylistActionFactoryProvider;
        this.updatePlaylistsAlbumsActionFactoryProvider = updatePlaylistsAlbumsActionFactoryProvider;
    }

    public final NewAlbumHelper create(final Activity activity) {
        // The BundleHelper provider is passed through for the helper to use per call, while both
        // action factories are taken from their providers once per create, so each helper keeps
        // the factories it was created with.
        return new NewAlbumHelper(bundleHelperProvider, newAlbumPlaylistActionFactoryProvider.get(),
                updatePlaylistsAlbumsActionFactoryProvider.get(), activity);
    }
}
