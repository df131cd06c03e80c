/*
 * Creates TokenFormatMigration instances for given preferences and keys, taking a DataEncryption
 * from the injected Provider at each create call rather than at construction.
 */
package com.bridato.syncdrive.android.model.util.cipher;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Provider;

public class TokenFormatMigrationFactory {

    private final Provider<DataEncryption> dataEncryptionProvider;

    @Inject
    public TokenFormatMigrationFactory(Provider<DataEncryption> dataEncryptionProvider) {
        this.dataEncryptionProvider = dataEncryptionProvider;
    }

    public final TokenFormatMigration create(SharedPreferences preferences, String[] keys) {
        return new TokenFormatMigration(dataEncryptionProvider.get(), preferences, keys);
    }
}
