/*
 * Dagger 1 binding that builds WebViewFragment and fills its injected fields. attach looks up one
 * binding per injected field, plus the members binding of AbstractBaseFragment. getDependencies
 * reports them all as members-injection dependencies, because the fragment is built with its
 * no-argument constructor. get constructs the fragment and then runs injectMembers. attach has to
 * run before get or injectMembers, since until then every binding field is null.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.AppsUsingCloudHelper;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WebViewFragment$$InjectAdapter extends Binding<WebViewFragment>
        implements Provider<WebViewFragment>, MembersInjector<WebViewFragment> {
    private Binding<Client> clientBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<Log> logBinding;
    private Binding<ActivityRuntimeState> activityRuntimeStateBinding;
    private Binding<AppsUsingCloudHelper> appsUsingCloudHelperBinding;
    private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

    public WebViewFragment$$InjectAdapter() {
        // The false argument marks the binding as not a singleton, so each get call yields a new
        // fragment. The second key is the one other bindings use to ask for members injection
        // only.
        super("com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment", false, WebViewFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        clientBinding = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", WebViewFragment.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", WebViewFragment.class, getClass().getClassLoader());
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", WebViewFragment.class, getClass().getClassLoader());
        activityRuntimeStateBinding = (Binding<ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", WebViewFragment.class, getClass().getClassLoader());
        appsUsingCloudHelperBinding = (Binding<AppsUsingCloudHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.AppsUsingCloudHelper", WebViewFragment.class, getClass().getClassLoader());
        // The supertype's members binding is requested with mustHaveInjections false, so it links
        // even if AbstractBaseFragment declares no injected fields of its own.
        abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", WebViewFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty because nothing is passed to the constructor, so all six
        // bindings go in as members bindings.
        injectMembersBindings.add(clientBinding);
        injectMembersBindings.add(dialogFactoryBinding);
        injectMembersBindings.add(logBinding);
        injectMembersBindings.add(activityRuntimeStateBinding);
        injectMembersBindings.add(appsUsingCloudHelperBinding);
        injectMembersBindings.add(abstractBaseFragmentBinding);
    }

    @Override
    public WebViewFragment get() {
        WebViewFragment result = new WebViewFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(WebViewFragment object) {
        object.mClient = clientBinding.get();
        object.dialogFactory = dialogFactoryBinding.get();
        object.log = logBinding.get();
        object.mActivityRuntimeState = activityRuntimeStateBinding.get();
        object.appsUsingCloudHelper = appsUsingCloudHelperBinding.get();
        // This fragment's own fields are set first, and then the supertype's fields through its
        // members binding.
        abstractBaseFragmentBinding.injectMembers(object);
    }

}
