/*
 * Lets Dagger create and inject ReedemNow. attach looks up a binding for SpanTokensHelper and the
 * members binding of NabBaseActivity, and getDependencies lists both as members-injection
 * dependencies. injectMembers sets mSpanTokensHelper and then lets the superclass binding fill the
 * inherited fields. get constructs a new ReedemNow with its no-arg constructor and injects it the
 * same way. attach has to run before get or injectMembers can use these bindings.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReedemNow$$InjectAdapter extends Binding<ReedemNow> implements
        MembersInjector<ReedemNow>, Provider<ReedemNow>
{
    private Binding<SpanTokensHelper> mSpanTokensHelper;
    private Binding<NabBaseActivity> supertype;

    public ReedemNow$$InjectAdapter()
    {
        super("com.bridato.syncdrive.android.ui.nab.ReedemNow",
                "members/com.bridato.syncdrive.android.ui.nab.ReedemNow", false, ReedemNow.class);
    }

    @Override
    public final void attach(Linker linker)
    {
        mSpanTokensHelper = (Binding<SpanTokensHelper>)
                linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper",
                        ReedemNow.class, getClass().getClassLoader());
        // Only the members/ key is requested, so NabBaseActivity contributes its injected fields
        // and is never constructed by this adapter.
        supertype = (Binding<NabBaseActivity>)
                linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity",
                        ReedemNow.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(mSpanTokensHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final ReedemNow get()
    {
        ReedemNow result = new ReedemNow();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(ReedemNow object)
    {
        object.mSpanTokensHelper = mSpanTokensHelper.get();
        // The superclass fields are filled after this class's own field, on the same instance.
        supertype.injectMembers(object);
    }
}
