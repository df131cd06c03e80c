package com.bridato.syncdrive.android.model.content;

import android.content.Intent;
import android.net.Uri;

import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * To ensure consistency between FileProvider.java and other components of the application
 */
public class FileProviderContract {

    /**
     * The scheme part for this provider's URI
     */
    private final String scheme;

    /**
     * The authority part for this provider's URI
     */
    private final String authority;

    private final Provider<Uri.Builder> uriBuilderProvider;

    private final IntentFactory intentFactory;

    private final FileFactory fileFactory;

    /**
     * Constructor
     *
     * @param fileProviderScheme Scheme used to access file content providers
     * @param fileProviderAuthority Authority used to access file content providers
     * @param uriBuilderProvider A provider of {@link android.net.Uri.Builder} objects
     * @param intentFactory A mockable facade for creating Intent objects
     * @param fileFactory A mockable facade for creating File objects
     */
    @Inject
    public FileProviderContract(
            @Named("fileProviderScheme") String fileProviderScheme,
            @Named("fileProviderAuthority") String fileProviderAuthority,
            Provider<Uri.Builder> uriBuilderProvider,
            IntentFactory intentFactory,
            FileFactory fileFactory) {
        scheme = fileProviderScheme;
        authority = fileProviderAuthority;
        this.uriBuilderProvider = uriBuilderProvider;
        this.intentFactory = intentFactory;
        this.fileFactory = fileFactory;
    }

    public final Intent createFileIntent(String path) {
        File file = FileFactory.createFile(path);
        Intent intent = IntentFactory.createIntent();
        Uri uri = uriBuilderProvider.get()
                .scheme(scheme)
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

}
