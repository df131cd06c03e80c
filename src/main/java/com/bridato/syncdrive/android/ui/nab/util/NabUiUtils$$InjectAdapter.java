/*
 * Builds the singleton NabUiUtils for a Dagger 1 object graph through constructor injection. The
 * linker calls attach first, which resolves one binding per constructor dependency by its fully
 * qualified type name. getDependencies then hands those same eight bindings to the graph so it can
 * check and link them. get reads each binding and calls the constructor. The binding fields stay
 * null until attach has run, so get and getDependencies depend on linking having happened first.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.accounts.AccountManager;
import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.UserManagerCompat;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NabUiUtils$$InjectAdapter extends Binding<NabUiUtils> implements Provider<NabUiUtils> {
    private Binding<Context> context;
    private Binding<DialogFactory> dialogFactory;
    private Binding<FileFactory> fileFactory;
    private Binding<NabUtil> nabUtil;
    private Binding<AccountManager> accountManager;
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<Log> log;
    private Binding<UserManagerCompat> userManager;

    public NabUiUtils$$InjectAdapter() {
        // The first key provides instances and the second covers member injection. The true flag
        // marks the binding as a singleton, in line with the @Singleton annotation on NabUiUtils.
        super("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", "members/com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", true, NabUiUtils.class);
    }

    @Override
    public final void attach(Linker linker) {
        // NabUiUtils.class is passed as the requester, so a dependency the graph cannot satisfy is
        // reported against this class.
        context = (Binding)linker.requestBinding("android.content.Context", NabUiUtils.class, getClass().getClassLoader());
        dialogFactory = (Binding)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", NabUiUtils.class, getClass().getClassLoader());
		fileFactory = (Binding)linker.requestBinding("com.minonia.mockable.java.io.FileFactory", NabUiUtils.class, getClass().getClassLoader());
		nabUtil = (Binding)linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", NabUiUtils.class, getClass().getClassLoader());
		accountManager = (Binding)linker.requestBinding("android.accounts.AccountManager", NabUiUtils.class, getClass().getClassLoader());
        apiConfigManager = (Binding)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", NabUiUtils.class, getClass().getClassLoader());
        log = (Binding)linker.requestBinding("com.minonia.android.util.Log", NabUiUtils.class, getClass().getClassLoader());
        userManager = (Binding)linker.requestBinding("com.bridato.syncdrive.android.ui.util.UserManagerCompat", NabUiUtils.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(dialogFactory);
        getBindings.add(fileFactory);
        getBindings.add(nabUtil);
        getBindings.add(accountManager);
        getBindings.add(apiConfigManager);
        getBindings.add(log);
        getBindings.add(userManager);
    }

    @Override
    public final NabUiUtils get() {
        // The argument order must match the NabUiUtils constructor exactly: Context,
        // DialogFactory, FileFactory, NabUtil, AccountManager, ApiConfigManager, Log and then
        // UserManagerCompat.
        return new NabUiUtils(context.get(), dialogFactory.get(), fileFactory.get(), nabUtil.get(), accountManager.get(), apiConfigManager.get(), log.get(), userManager.get());
    }
}
