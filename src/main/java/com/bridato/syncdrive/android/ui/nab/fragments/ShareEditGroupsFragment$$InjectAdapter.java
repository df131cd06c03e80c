/*
 * Supplies ShareEditGroupsFragment instances to the Dagger object graph and fills their injected
 * fields. attach looks up bindings for ShareOptionsHelper, CsDtoBuilder and the members binding of
 * AbstractBaseFragment. getDependencies reports those three so the graph can link them. get builds
 * a fragment with the no-argument constructor and hands it to injectMembers, which sets this
 * class's two fields and then lets the superclass binding fill its own. attach has to run before
 * get or injectMembers, because until then the binding fields are null.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ShareEditGroupsFragment$$InjectAdapter extends Binding<ShareEditGroupsFragment>
        implements
            MembersInjector<ShareEditGroupsFragment>,
            Provider<ShareEditGroupsFragment> {
    private Binding<ShareOptionsHelper> mShareOptionsHelper;
    private Binding<CsDtoBuilder> mCsDtoBuilder;
    private Binding<AbstractBaseFragment> supertype;

    public ShareEditGroupsFragment$$InjectAdapter() {
        // The first key serves provision, the "members/" key serves field injection, and false
        // marks the binding as not a singleton.
        super("com.bridato.syncdrive.android.ui.nab.fragments.ShareEditGroupsFragment",
                "members/com.bridato.syncdrive.android.ui.nab.fragments.ShareEditGroupsFragment", false,
                ShareEditGroupsFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        mShareOptionsHelper = (Binding<ShareOptionsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper",
                ShareEditGroupsFragment.class, getClass().getClassLoader());
        mCsDtoBuilder = (Binding<CsDtoBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder",
                ShareEditGroupsFragment.class, getClass().getClassLoader());
        supertype = (Binding<AbstractBaseFragment>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment",
                ShareEditGroupsFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set and none into getBindings, because they are used only
        // to fill fields and the constructor takes no arguments.
        injectMembersBindings.add(mShareOptionsHelper);
        injectMembersBindings.add(mCsDtoBuilder);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final ShareEditGroupsFragment get() {
        ShareEditGroupsFragment result = new ShareEditGroupsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(ShareEditGroupsFragment object) {
        object.mShareOptionsHelper = mShareOptionsHelper.get();
        object.mCsDtoBuilder = mCsDtoBuilder.get();
        // The superclass fields are filled after this class's own fields.
        supertype.injectMembers(object);
    }

}
