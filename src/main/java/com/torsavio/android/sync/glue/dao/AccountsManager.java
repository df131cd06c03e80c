/*
 * Builds, when the bundle starts, the list of accounts that sync may use, both as a map from
 * account name to account type and as a comma-joined string of names. start fetches the log,
 * context and mapping processor from the bundle context, initializes the processor, then snapshots
 * the device accounts from the AccountManager service and fills the map. On a tablet the map holds
 * only the fixed "Cloud" entry. Otherwise it holds the native write account, each device account
 * whose type is listed in the stored account properties, and the "Cloud" entry. findNativeAccount
 * compares the processor's write accounts with the cached snapshot, so it relies on
 * buildSupportedAccounts having stored that snapshot first.
 */
package com.torsavio.android.sync.glue.dao;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.torsavio.android.GlobalPrefs;
import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.utils.AccountConstants;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.utils.ExceptionUtil;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint(value = {"MissingPermission"})
@TargetApi(value = Build.VERSION_CODES.ECLAIR)
public class AccountsManager
implements SupportedAccountsService,
AccountConstants,
BundleActivator {
    // Separator between names in supportedAccountsAsString; the builder also strips one trailing
    // copy of it.
    private static final String COMMA_DELIMITER = ",";
    public static final String LOG_TAG = "SupportedAccounts";
    private BundleContext bundleContext;
    private Context context;
    // Snapshot of the accounts from the last buildSupportedAccounts call; getGEDAccount and
    // findNativeAccount read this cache and do not query AccountManager again.
    private Account[] deviceAccounts;
    // Set by addNativeAccount on the first build that finds a native account; later rebuilds reuse
    // it without searching again.
    private AccountToSync fWriteAccount;
    private Log log;
    private MappingProcessor mappingProcessor;
    // Example: on a non-ged device with one matching account "a@x" this is "F1-NAB,a@x". The
    // tablet build leaves it unchanged, so it stays null unless an earlier phone build set it.
    private String supportedAccountsAsString;
    // A new map is made on every build, so a map obtained earlier from getSupportedAccounts keeps
    // its old contents.
    private Map<String, String> supportedAccountsMap;

    // Entries go in this order: native account, then matching device accounts, then "Cloud".
    // Because put overwrites, a device account with the native account's name replaces its type,
    // and "Cloud" always ends up with its fixed type.
    private void createSupportedAccountsMap() {
        this.supportedAccountsMap = new HashMap<String, String>();
        StringBuilder stringBuilder = new StringBuilder();
        this.addNativeAccount(stringBuilder);
        List<String> list = this.getSupportedAccountTypes();
        if (null != this.deviceAccounts && this.deviceAccounts.length > 0) {
            Account[] accounts;
            int length = (accounts = this.deviceAccounts).length;
            int index = 0;
            while (index < length) {
                Account account = accounts[index];
                // Types must match a listed entry exactly as split. The list is empty once a first
                // sync time is stored, so after that only the native and "Cloud" entries remain.
                if (list.contains(account.type)) {
                    this.supportedAccountsMap.put(account.name, account.type);
                    stringBuilder.append(account.name);
                    stringBuilder.append(COMMA_DELIMITER);
                }
                ++index;
            }
        }
        // Removes the trailing comma. Example: "F1-NAB,a@x," becomes "F1-NAB,a@x"; an empty
        // builder is left as "".
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        this.supportedAccountsAsString = stringBuilder.toString();
        // "Cloud" goes into the map only, never into the string.
        this.supportedAccountsMap.put("Cloud", "com.brinotix.mediamanager.account");
    }

    private void createTabletSupportedAccountsMap() {
        this.supportedAccountsMap = new HashMap<String, String>();
        this.supportedAccountsMap.put("Cloud", "com.brinotix.mediamanager.account");
    }

    private void initMappingProcessor() {
        // Runs init only once. If init throws, the error is passed to ExceptionUtil and start
        // still goes on to build the accounts.
        if (!this.mappingProcessor.isMappingProcessorInitialized()) {
            try {
                this.mappingProcessor.init();
            }
            catch (SyncPlatformServiceException syncPlatformServiceException) {
                syncPlatformServiceException.printStackTrace();
                ExceptionUtil.initialize();
                ExceptionUtil.handleException(syncPlatformServiceException, this.context);
            }
        }
    }

    @Override
    public void buildSupportedAccounts() {
        // The snapshot is refreshed before the tablet check, so getGEDAccount sees current
        // accounts on both paths.
        this.deviceAccounts = ((AccountManager)this.bundleContext.getService(AccountManager.class.getName())).getAccounts();
        this.log.verboseFormat("SupportedAccounts", "Building supported Account Types");
        if (GlobalPrefs.isTablet(this.bundleContext)) {
            this.createTabletSupportedAccountsMap();
            return;
        }
        this.createSupportedAccountsMap();
    }

    // Returns the allowed account types from the stored account properties. Example: a config
    // value "com.google,com.x" gives two entries. The list is empty when a first sync time is
    // stored, when the properties or their config are missing, or when the value is null or empty.
    List<String> getSupportedAccountTypes() {
        List<String> list = new ArrayList<String>();
        // Supported account types are only read while no first sync time is stored
        if (0L == SharedPreferenceDocumentStore.create2(this.context, "Account_props").getLong("hhux_first_sync_time", 0L)) {
            AccountProperties accountProperties = Treasure.open(this.context, "Account_props").getObject("account_properties", AccountProperties.class);
            if (accountProperties != null && accountProperties.getConfig() != null) {
                String supportedTypes = accountProperties.getConfig().getSupportedAccountTypes();
                if (supportedTypes != null && !supportedTypes.isEmpty()) {
                    list.addAll(Arrays.asList(supportedTypes.split(",")));
                }
            }
        }
        return list;
    }

    // isGedDevice calls findNativeAccount again rather than reading the cached fWriteAccount.
    void addNativeAccount(StringBuilder stringBuilder) {
        if (this.fWriteAccount == null) {
            this.fWriteAccount = this.findNativeAccount();
        }
        if (this.fWriteAccount != null) {
            this.supportedAccountsMap.put(this.fWriteAccount.getName(), this.fWriteAccount.getType());
        }
        if (!this.isGedDevice()) {
            stringBuilder.append("F1-NAB");
            stringBuilder.append(COMMA_DELIMITER);
        }
    }

    @Override
    public Pair<String, String> getGEDAccount() {
        if (null != this.deviceAccounts && this.deviceAccounts.length > 0) {
            Account[] accounts = this.deviceAccounts;
            int length = accounts.length;
            int index = 0;
            while (index < length) {
                Account account = accounts[index];
                if (account.type.contains("com.google")) {
                    return new Pair<String, String>(account.name, account.type);
                }
                ++index;
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getSupportedAccounts() {
        // Returns the field itself rather than a copy, and a later build replaces it.
        return this.supportedAccountsMap;
    }

    @Override
    public String getSupportedAccountsAsString() {
        return this.supportedAccountsAsString;
    }

    @Override
    public boolean isGedDevice() {
        // A missing native account counts as not ged. Otherwise the native account's type must
        // equal "ged" exactly.
        AccountToSync nativeAccount = this.findNativeAccount();
        return nativeAccount != null && "ged".equals(nativeAccount.getType());
    }

    @Override
    public AccountToSync findNativeAccount() {
        AccountToSync[] writeAccounts = this.mappingProcessor.getWriteAccounts();
        if (writeAccounts != null && writeAccounts.length > 0) {
            for (AccountToSync writeAccount : this.mappingProcessor.getWriteAccounts()) {
                if (writeAccount.isPreverified() || writeAccount.getName() == null && writeAccount.getType() == null) {
                    return writeAccount;
                }
                for (Account account : this.deviceAccounts) {
                    // Either a name match or a type match is enough; a null write-account name
                    // never equals a device name.
                    if (account.name.equals(writeAccount.getName()) || account.type.equals(writeAccount.getType())) {
                        writeAccount.setName(account.name);
                        writeAccount.setType(account.type);
                        return writeAccount;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // The services must be stored first, because initMappingProcessor and
        // buildSupportedAccounts use them.
        this.bundleContext = bundleContext;
        this.log = (Log)bundleContext.getService(Log.class.getName());
        this.context = (Context)bundleContext.getService(Context.class.getName());
        this.mappingProcessor = (MappingProcessor)bundleContext.getService(MappingProcessor.class.getName());
        this.initMappingProcessor();
        this.buildSupportedAccounts();
    }

    public void stop(BundleContext bundleContext) throws Exception {
    }
}
