/*
 * Dagger binding that builds TermsOfService activities and fills their two injected fields. The
 * linker first calls attach to look up bindings by their string keys, and getDependencies then
 * reports them for graph validation. get constructs an instance and passes it to injectMembers,
 * which sets both fields and then hands the object to the NabBaseActivity members binding so
 * inherited fields are filled too. attach must have run before get or injectMembers, since the
 * binding fields are null until then.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.minonia.android.tos.TermsOfServicesManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The type Terms of service injection adapter.
 */
public final class TermsOfService$$InjectAdapter extends Binding<TermsOfService> implements
        MembersInjector<TermsOfService>, Provider<TermsOfService> {
    private Binding<DownloadConfigTaskFactory> mDownloadConfigTaskFactory;
    private Binding<TermsOfServicesManager> mTermsOfServicesManager;
    private Binding<NabBaseActivity> supertype;

    /**
     * Instantiates a new Terms of service injection adapter.
     */
    public TermsOfService$$InjectAdapter() {
        // The first key provides instances and the "members/" key injects fields only; false marks
        // the binding as not a singleton, so each get call creates a new activity object.
        super("com.bridato.syncdrive.android.ui.nab.TermsOfService", "members/com.bridato.syncdrive.android.ui.nab.TermsOfService", false, TermsOfService.class);
    }

    @Override
    public void attach(Linker linker) {
        mDownloadConfigTaskFactory = (Binding<DownloadConfigTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory", TermsOfService.class, getClass().getClassLoader());
        mTermsOfServicesManager = (Binding<TermsOfServicesManager>) linker.requestBinding("com.minonia.android.tos.TermsOfServicesManager", TermsOfService.class, getClass().getClassLoader());
        // Uses the "members/" key for the parent class so that only its injected fields are
        // requested, not a way to construct it.
        supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", TermsOfService.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectableTypes, Set<Binding<?>> dependencies) {
        dependencies.add(mDownloadConfigTaskFactory);
        dependencies.add(mTermsOfServicesManager);
        dependencies.add(supertype);
    }

    @Override
    public TermsOfService get() {
        TermsOfService result = new TermsOfService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TermsOfService object) {
        object.mDownloadConfigTaskFactory = mDownloadConfigTaskFactory.get();
        object.mTermsOfServicesManager = mTermsOfServicesManager.get();
        // The subclass fields are set before the parent members binding runs; both must complete
        // before the activity uses either dependency.
        supertype.injectMembers(object);
    }

}
