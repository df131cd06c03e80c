/*
 * Supplies GcmIntentService instances to the Dagger object graph and fills their injected fields.
 * attach looks up bindings for Log, JsonStore, EligibilityUtils and the members binding of
 * InjectedIntentService. getDependencies registers all four as members dependencies. get builds
 * the service with its no-argument constructor and passes it to injectMembers, which sets the
 * three fields and then delegates to the superclass binding. The binding fields are null until
 * attach runs, so attach has to come before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.nab.gcm;

import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GcmIntentService$$InjectAdapter extends Binding<GcmIntentService>
        implements
            MembersInjector<GcmIntentService>,
            Provider<GcmIntentService> {
    private Binding<Log> mLog;
    private Binding<JsonStore> jsonStore;
    private Binding<EligibilityUtils> eligibilityUtils;
    private Binding<InjectedIntentService> supertype;

    public GcmIntentService$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.nab.gcm.GcmIntentService",
                "members/com.bridato.syncdrive.android.ui.nab.gcm.GcmIntentService", false, GcmIntentService.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // Each key is the fully qualified type name, and the service class is passed as the type
        // that requires it.
        mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", GcmIntentService.class, getClass().getClassLoader());
        jsonStore = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", GcmIntentService.class,
                getClass().getClassLoader());
        eligibilityUtils = (Binding<EligibilityUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils",
                GcmIntentService.class, getClass().getClassLoader());
        // The superclass is requested by its "members/" key, so only its injected fields are
        // filled and no instance of it is provided.
        supertype = (Binding<InjectedIntentService>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.model.application.InjectedIntentService", GcmIntentService.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // None of these go into getBindings, because the constructor takes no injected arguments.
        injectMembersBindings.add(mLog);
        injectMembersBindings.add(jsonStore);
        injectMembersBindings.add(eligibilityUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final GcmIntentService get() {
        GcmIntentService result = new GcmIntentService();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(GcmIntentService object) {
        object.mLog = mLog.get();
        object.jsonStore = jsonStore.get();
        object.eligibilityUtils = eligibilityUtils.get();
        // The superclass fields are filled last, after this class's three fields.
        supertype.injectMembers(object);
    }

}
