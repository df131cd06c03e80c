/*
 * Creates SelectableStringAdapter instances. On each call it pulls a context, log, configuration
 * manager and font helper from injected providers and combines them with the caller's inflater,
 * strings and check-mark flag. The four-argument createAdapter also passes a position mapping,
 * while the three-argument one leaves it null.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class SelectableStringAdapterFactory {

    private final Provider<Context> contextProvider;
    private final Provider<Log> logProvider;
    private final Provider<ApiConfigManager> configManagerProvider;
    private final Provider<FontUtil> fontUtilProvider;

    /**
     * Keeps providers rather than values, so every createAdapter call asks them again.
     */
    @Inject
    public SelectableStringAdapterFactory(Provider<Context> context,
                                          Provider<Log> log,
                                          Provider<ApiConfigManager> configManager,
                                          Provider<FontUtil> fontUtil) {
        contextProvider = context;
        logProvider = log;
        configManagerProvider = configManager;
        fontUtilProvider = fontUtil;
    }

    public final SelectableStringAdapter createAdapter(LayoutInflater inflater, String[] arr, boolean checkMark) {
        final Context context = contextProvider.get();
        final Log log = logProvider.get();
        final ApiConfigManager configManager = configManagerProvider.get();
        final FontUtil fontUtil = fontUtilProvider.get();

        return new SelectableStringAdapter(context, log, configManager, fontUtil, inflater, arr, checkMark);
    }

    public final SelectableStringAdapter createAdapter(LayoutInflater inflater, String[] arr, int[] positionMapping, boolean checkMark) {
        final Context context = contextProvider.get();
        final Log log = logProvider.get();
        final ApiConfigManager configManager = configManagerProvider.get();
        final FontUtil fontUtil = fontUtilProvider.get();

        return new SelectableStringAdapter(context, log, configManager, fontUtil, inflater, arr, positionMapping, checkMark);
    }
}
