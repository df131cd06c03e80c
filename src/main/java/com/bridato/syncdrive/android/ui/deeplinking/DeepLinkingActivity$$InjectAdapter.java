/*
 * Dagger field-injection binding for DeepLinkingActivity: attach looks up one binding per
 * dependency key, getDependencies reports those bindings to the graph, and injectMembers copies
 * one value from each into the activity's fields. attach must run before getDependencies,
 * injectMembers or get, because the binding fields stay null until then. get builds a new activity
 * and injects it in one step.
 */
package com.bridato.syncdrive.android.ui.deeplinking;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.util.urihelper.UriHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeepLinkingActivity$$InjectAdapter extends Binding<DeepLinkingActivity> implements MembersInjector<DeepLinkingActivity>, Provider<DeepLinkingActivity> {
    private Binding<UriHelper> uriHelperBinding;
    private Binding<Appenrich> appenrichBinding;
    private Binding<NabUtil> nabUtilBinding;


    public DeepLinkingActivity$$InjectAdapter() {
        // The first key provides the class and the second, with the members/ prefix, names its
        // field injection; false marks it as not a singleton, so each get call builds a fresh
        // activity.
        super("com.bridato.syncdrive.android.ui.deeplinking.DeepLinkingActivity", "members/com.bridato.syncdrive.android.ui.deeplinking.DeepLinkingActivity", false, DeepLinkingActivity.class);
    }


    public void attach(Linker linker) {
        uriHelperBinding = (Binding<UriHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.urihelper.UriHelper", DeepLinkingActivity.class, getClass().getClassLoader());
        appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", DeepLinkingActivity.class, getClass().getClassLoader());
        nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", DeepLinkingActivity.class, getClass().getClassLoader());
    }


    /**
     * getBindings is left empty because the activity's constructor needs nothing, while all three
     * bindings go in the members set.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(uriHelperBinding);
        injectMembersBindings.add(appenrichBinding);
        injectMembersBindings.add(nabUtilBinding);
    }


    /**
     * Each get is delegated to that dependency's own binding, so whether instances are shared is
     * decided there, not here.
     */
    public void injectMembers(DeepLinkingActivity object) {
        object.mUriHelper = uriHelperBinding.get();
        object.mAppenrich = appenrichBinding.get();
        object.nabUtil = nabUtilBinding.get();
    }


    public DeepLinkingActivity get() {
        DeepLinkingActivity result = new DeepLinkingActivity();
        injectMembers(result);
        return result;
    }

}
