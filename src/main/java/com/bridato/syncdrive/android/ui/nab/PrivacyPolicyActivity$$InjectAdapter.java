/*
 * Lets Dagger create and inject PrivacyPolicyActivity. attach asks the Linker for bindings of the
 * three injected field types and for the members binding of NabBaseActivity. getDependencies
 * reports all four bindings as members-injection dependencies. injectMembers copies each binding's
 * value into the activity's fields and then hands the same object to the superclass binding. get
 * builds an instance with the no-arg constructor and runs that same injection. attach must run
 * before get or injectMembers, because both read the binding fields that attach fills.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PrivacyPolicyActivity$$InjectAdapter extends Binding<PrivacyPolicyActivity>
        implements
                MembersInjector<PrivacyPolicyActivity>,
                Provider<PrivacyPolicyActivity>
{
    private Binding<DownloadConfigTaskFactory> mDownloadConfigTaskFactory;
    private Binding<CustomTypefaceSpan> mCustomTypefaceSpan;
    private Binding<IntentFactory> mIntentFactory;
    /**
     * Binding for NabBaseActivity's own injected fields, so inherited members are filled by that
     * class's adapter rather than here.
     */
    private Binding<NabBaseActivity> supertype;

    public PrivacyPolicyActivity$$InjectAdapter()
    {
        // The first key names the provided type and the members/ key names its field-injection
        // binding; false marks the binding as not a singleton, so every get returns a new
        // activity.
        super("com.bridato.syncdrive.android.ui.nab.PrivacyPolicyActivity",
                "members/com.bridato.syncdrive.android.ui.nab.PrivacyPolicyActivity", false,
                PrivacyPolicyActivity.class);
    }

    @Override
    public final void attach(Linker linker)
    {
        mDownloadConfigTaskFactory = (Binding<DownloadConfigTaskFactory>) linker
                .requestBinding("com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory",
                        PrivacyPolicyActivity.class, getClass().getClassLoader());
        mCustomTypefaceSpan = (Binding<CustomTypefaceSpan>)
                linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan",
                        PrivacyPolicyActivity.class, getClass().getClassLoader());
        mIntentFactory = (Binding<IntentFactory>) linker
                .requestBinding("com.minonia.mockable.android.content.IntentFactory",
                        PrivacyPolicyActivity.class, getClass().getClassLoader());
        // Uses the members/ key, so only NabBaseActivity's fields are requested and not a way to
        // construct it.
        supertype = (Binding<NabBaseActivity>) linker
                .requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity",
                        PrivacyPolicyActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        // Every binding goes into the members-injection set and none into getBindings, because get
        // uses the plain constructor and needs no constructor arguments.
        injectMembersBindings.add(mDownloadConfigTaskFactory);
        injectMembersBindings.add(mCustomTypefaceSpan);
        injectMembersBindings.add(mIntentFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final PrivacyPolicyActivity get()
    {
        PrivacyPolicyActivity result = new PrivacyPolicyActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(PrivacyPolicyActivity object)
    {
        object.mDownloadConfigTaskFactory = mDownloadConfigTaskFactory.get();
        object.mCustomTypefaceSpan = mCustomTypefaceSpan.get();
        object.mIntentFactory = mIntentFactory.get();
        // This class's fields are set first, and then the superclass binding fills the inherited
        // fields on the same object.
        supertype.injectMembers(object);
    }
}
