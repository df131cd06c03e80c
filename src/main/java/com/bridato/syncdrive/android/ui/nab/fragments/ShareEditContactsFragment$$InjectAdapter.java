/*
 * Supplies ShareEditContactsFragment instances to the Dagger graph and injects their fields.
 * attach resolves bindings for ShareOptionsHelper, Converter, CsDtoBuilder and the members of
 * AbstractBaseFragment. It must run before get or injectMembers, which read those bindings. Each
 * get call constructs a new fragment and injects it. injectMembers sets the three fields declared
 * by this fragment class, then passes the object to the superclass binding for its inherited
 * fields.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ShareEditContactsFragment$$InjectAdapter extends Binding<ShareEditContactsFragment> implements Provider<ShareEditContactsFragment>, MembersInjector<ShareEditContactsFragment> {
  private Binding<ShareOptionsHelper> mShareOptionsHelper;
  private Binding<Converter> mConverter;
  private Binding<CsDtoBuilder> mCsDtoBuilder;
  /**
   * Keyed with the members/ prefix, so it injects fields into an existing AbstractBaseFragment
   * rather than providing an instance.
   */
  private Binding<AbstractBaseFragment> supertype;

  public ShareEditContactsFragment$$InjectAdapter() {
    // NOT_SINGLETON means the graph keeps no single instance, and get builds a new fragment per
    // request.
    super("com.bridato.syncdrive.android.ui.nab.fragments.ShareEditContactsFragment", "members/com.bridato.syncdrive.android.ui.nab.fragments.ShareEditContactsFragment", NOT_SINGLETON, ShareEditContactsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    mShareOptionsHelper = (Binding<ShareOptionsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", ShareEditContactsFragment.class, getClass().getClassLoader());
    mConverter = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", ShareEditContactsFragment.class, getClass().getClassLoader());
    mCsDtoBuilder = (Binding<CsDtoBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder", ShareEditContactsFragment.class, getClass().getClassLoader());
    supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", ShareEditContactsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather the dependencies of bindings/provider.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member-injection dependencies are reported. The no-argument constructor needs nothing
    // from getBindings.
    injectMembersBindings.add(mShareOptionsHelper);
    injectMembersBindings.add(mConverter);
    injectMembersBindings.add(mCsDtoBuilder);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final ShareEditContactsFragment get() {
    ShareEditContactsFragment result = new ShareEditContactsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(ShareEditContactsFragment object) {
    // Each field receives whatever its binding returns at injection time. Whether those objects
    // are shared depends on those bindings, not on this adapter.
    object.mShareOptionsHelper = mShareOptionsHelper.get();
    object.mConverter = mConverter.get();
    object.mCsDtoBuilder = mCsDtoBuilder.get();
    // Runs after the three assignments, so the fragment is complete only once this returns. A
    // fragment created elsewhere must go through this method before use.
    supertype.injectMembers(object);
  }

}
