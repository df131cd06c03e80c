/*
 * Builds NewSharesFragment instances and fills their injected fields for the dependency graph.
 * attach must run first to resolve bindings for the slides adapter factory, the intent builder and
 * the CursorDataViewFragment members binding. get creates a fragment and runs injectMembers, which
 * sets the two fields of this class. It then passes the object to the parent binding so the
 * superclass fields are filled too.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NewSharesFragment$$InjectAdapter extends Binding<NewSharesFragment> implements MembersInjector<NewSharesFragment>, Provider<NewSharesFragment> {
  private Binding<SlidesViewAdapterFactory> slidesFactoryBinding;
  private Binding<IntentBuilder> intentBuilderBinding;
  private Binding<CursorDataViewFragment> parentBinding;

  public NewSharesFragment$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members; false marks the
    // binding as not a singleton.
    super("com.bridato.syncdrive.android.ui.gui.fragments.NewSharesFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.NewSharesFragment", false, NewSharesFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    slidesFactoryBinding = (Binding<SlidesViewAdapterFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory", NewSharesFragment.class, getClass().getClassLoader());
    intentBuilderBinding = (Binding<IntentBuilder>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", NewSharesFragment.class, getClass().getClassLoader());
    // This is a members-only key, so it injects the superclass fields of an existing object
    // instead of creating one.
    parentBinding = (Binding<CursorDataViewFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment", NewSharesFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are listed as members-injection dependencies; none is listed as a
    // provision dependency.
    injectMembersBindings.add(slidesFactoryBinding);
    injectMembersBindings.add(intentBuilderBinding);
    injectMembersBindings.add(parentBinding);
  }

  @Override
  public NewSharesFragment get() {
    NewSharesFragment result = new NewSharesFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NewSharesFragment object) {
    // The binding fields are null until attach has run, so calling this earlier fails.
    object.mSlidesViewAdapterFactory = slidesFactoryBinding.get();
    object.mIntentBuilder = intentBuilderBinding.get();
    parentBinding.injectMembers(object);
  }

}
