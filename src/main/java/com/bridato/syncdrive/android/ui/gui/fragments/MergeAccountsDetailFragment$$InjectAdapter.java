/*
 * Dagger 1 binding that both creates MergeAccountsDetailFragment instances and fills the injected
 * fields of existing ones. The linker calls attach first, which looks up one binding per
 * dependency by its type key and stores it in a field. get and injectMembers then read those
 * fields, so neither works before attach has run. Dependencies are reported to the graph through
 * getDependencies. Field injection finishes by handing the same object to the AbstractBaseFragment
 * members binding, so the superclass fields are set as well.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MergeAccountsDetailFragment$$InjectAdapter extends Binding<MergeAccountsDetailFragment> implements MembersInjector<MergeAccountsDetailFragment>, Provider<MergeAccountsDetailFragment> {
    private Binding<ActivityLauncher> activityLauncherBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<ErrorDisplayerFactory> errorDisplayerFactoryBinding;
    private Binding<Log> logBinding;
    private Binding<NabSyncServiceHandlerFactory> nabSyncServiceHandlerFactoryBinding;
    private Binding<NabUiUtils> nabUiUtilsBinding;
    /**
     * Members-only binding for the superclass; it supplies no value and only injects
     * AbstractBaseFragment's fields on the same object.
     */
    private Binding<AbstractBaseFragment> supertypeBinding;
    private Binding<ToastFactory> toastFactoryBinding;

    @Override
    public final MergeAccountsDetailFragment get() {
        // The fragment is built with its no-argument constructor, so every dependency arrives
        // afterwards through field injection.
        MergeAccountsDetailFragment result = new MergeAccountsDetailFragment();
        injectMembers(result);
        return result;
    }

    public MergeAccountsDetailFragment$$InjectAdapter() {
        // The first key provides instances and the second, prefixed with "members/", injects
        // fields only; false marks the binding as not a singleton, so each get returns a new
        // fragment.
        super("com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountsDetailFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountsDetailFragment", false, MergeAccountsDetailFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        this.toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", MergeAccountsDetailFragment.class, getClass().getClassLoader());
        this.dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", MergeAccountsDetailFragment.class, getClass().getClassLoader());
        this.activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", MergeAccountsDetailFragment.class, getClass().getClassLoader());
        this.errorDisplayerFactoryBinding = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", MergeAccountsDetailFragment.class, getClass().getClassLoader());
        this.nabSyncServiceHandlerFactoryBinding = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", MergeAccountsDetailFragment.class, getClass().getClassLoader());
        this.nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", MergeAccountsDetailFragment.class, getClass().getClassLoader());
        this.logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", MergeAccountsDetailFragment.class, getClass().getClassLoader());
        // Requested by its "members/" key with mustHaveInjections false and library true, so
        // linking succeeds even if the superclass has no injectable fields of its own.
        this.supertypeBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", MergeAccountsDetailFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.toastFactoryBinding);
        injectMembersBindings.add(this.dialogFactoryBinding);
        injectMembersBindings.add(this.activityLauncherBinding);
        injectMembersBindings.add(this.errorDisplayerFactoryBinding);
        injectMembersBindings.add(this.nabSyncServiceHandlerFactoryBinding);
        injectMembersBindings.add(this.nabUiUtilsBinding);
        injectMembersBindings.add(this.logBinding);
        injectMembersBindings.add(this.supertypeBinding);
    }

    @Override
    public final void injectMembers(MergeAccountsDetailFragment object) {
        // Each value is fetched from its linked binding at injection time; whether it is shared or
        // fresh is decided by that binding, not here.
        object.mToastFactory = this.toastFactoryBinding.get();
        object.mDialogFactory = this.dialogFactoryBinding.get();
        object.mActivityLauncher = this.activityLauncherBinding.get();
        object.mErrorDisplayerFactory = this.errorDisplayerFactoryBinding.get();
        object.mNabSyncServiceHandlerFactory = this.nabSyncServiceHandlerFactoryBinding.get();
        object.mNabUiUtils = this.nabUiUtilsBinding.get();
        object.mLog = this.logBinding.get();
        // Runs after this class's own fields are set, filling the AbstractBaseFragment fields on
        // the same instance.
        this.supertypeBinding.injectMembers(object);
    }
}
