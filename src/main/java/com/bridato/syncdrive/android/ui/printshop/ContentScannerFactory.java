/*
 * Singleton that keeps the scanner's dependencies and builds a new CloudPrintScanner on each
 * create call. Log, Security and VaultDatabase are fetched from their providers at every create.
 * The context, description helper, config manager and data storage are the same instances for
 * every scanner.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class ContentScannerFactory {
    private final DataStorage dataStorage;
    private final Provider<Log> logProvider;
    private final Provider<Security> securityProvider;
    private final Provider<VaultDatabase> vaultDatabaseProvider;
    private final Context context;
    private final LocalDescriptionHelper descriptionHelper;
    private final ApiConfigManager apiConfigManager;

    @Inject
    public ContentScannerFactory(Provider<Log> logProvider,
            Provider<Security> securityProvider,
            Provider<VaultDatabase> vaultDatabaseProvider,
            LocalDescriptionHelper descriptionHelper,
            ApiConfigManager apiConfigManager,
            Context context, DataStorage dataStorage) {
        this.logProvider = logProvider;
        this.securityProvider = securityProvider;
        this.vaultDatabaseProvider = vaultDatabaseProvider;
        this.descriptionHelper = descriptionHelper;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.dataStorage = dataStorage;
    }

    /**
     * Each call returns a separate scanner, with fresh values from the three providers.
     */
    final CloudPrintScanner create() {
        return new CloudPrintScanner(logProvider.get(), securityProvider.get(),
                vaultDatabaseProvider.get(), context, descriptionHelper, apiConfigManager, dataStorage);
    }
}
