/*
 * Builds the content URIs for the vault provider from the app's package name. It also holds the
 * path segments and match codes that VaultProvider registers with its UriMatcher. The nested
 * Repository and File classes each append one path segment to the shared base URI, so all three
 * resources sit under the same authority.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.minonia.mockable.android.net.UriUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VaultContract {
	@Inject
    public VaultContract(Context context, UriUtils uriUtils) {
        this.context = context;
        this.uriUtils = uriUtils;
    }

    /**
     * The authority is the package name plus ".vault.sync", so a package a.b gives a.b.vault.sync.
     * VaultProvider registers its URIs under the value this method returns, so both sides agree.
     */
    public final String getAuthority() {
        return context.getPackageName() + ".vault.sync";
    }

    public final Uri getBaseUri() {
        return UriUtils.parseUri("content://" + getAuthority());
    }

    private final Context context;
    private final UriUtils uriUtils;

    @Singleton
    public static class Repository implements BaseColumns {
    	@Inject
        public Repository(VaultContract vaultContract) {
            this.vaultContract = vaultContract;
        }
        
        public final Uri getRepositoryUri() {
            return vaultContract.getBaseUri().buildUpon().appendPath(PATH_REPOSITORY).build();
        }

        private final VaultContract vaultContract;
    }

    @Singleton
    public static class File implements BaseColumns {
    	@Inject
        public File(VaultContract vaultContract) {
            this.vaultContract = vaultContract;
        }

        public final Uri getFileUri() {
            return vaultContract.getBaseUri().buildUpon().appendPath(PATH_FILE).build();
        }

        public final Uri getApiUri() {
            return vaultContract.getBaseUri().buildUpon().appendPath(PATH_API).build();
        }

        private final VaultContract vaultContract;
    }

    /**
     * Each path segment is paired with match codes, and these codes are what VaultProvider's
     * UriMatcher returns and switches on, so they must stay distinct. DIR codes match the bare
     * segment, and ITEM codes match the segment plus one more part.
     */
    static final String PATH_REPOSITORY = "repository";
    static final int REPOSITORY_DIR = 1;
    static final int REPOSITORY_ITEM = 2;
    static final String PATH_FILE = "file";
    static final int FILE_DIR = 3;
    static final int FILE_ITEM = 4;
    static final String PATH_API = "api";
    static final int API_DIR = 5;


}
