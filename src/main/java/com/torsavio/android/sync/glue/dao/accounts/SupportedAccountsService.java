package com.torsavio.android.sync.glue.dao.accounts;

import android.util.Pair;

import com.torsavio.android.sync.glue.dao.AccountToSync;

import java.util.Map;

/**
 * The device accounts whose contacts are synced: which account types are supported, the native
 * (write) account and the Google account of a GED device.
 */
public interface SupportedAccountsService {

    void buildSupportedAccounts();

    Pair<String, String> getGEDAccount();

    Map<String, String> getSupportedAccounts();

    String getSupportedAccountsAsString();

    boolean isGedDevice();

    AccountToSync findNativeAccount();
}
