/*
 * Dagger binding for VzSelectsTosScreenActivity. attach resolves three field bindings and the
 * NabBaseActivity members binding, and getDependencies lists them as injection-only dependencies.
 * injectMembers sets mSpanTokensHelper, mNabSyncServiceHandlerFactory and mIntentFactory, then
 * passes the object to the base binding to fill the inherited fields.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class VzSelectsTosScreenActivity$$InjectAdapter extends Binding<VzSelectsTosScreenActivity> implements MembersInjector<VzSelectsTosScreenActivity>, Provider<VzSelectsTosScreenActivity> {
  private Binding<SpanTokensHelper> mSpanTokensHelper;
  private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
  private Binding<IntentFactory> mIntentFactory;
  private Binding<NabBaseActivity> supertype;

  public VzSelectsTosScreenActivity$$InjectAdapter() {
    // Not a singleton: get() builds a new activity with the no-argument constructor on every call
    // and then injects it.
    super("com.bridato.syncdrive.android.ui.nab.VzSelectsTosScreenActivity", "members/com.bridato.syncdrive.android.ui.nab.VzSelectsTosScreenActivity", false, VzSelectsTosScreenActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", VzSelectsTosScreenActivity.class, getClass().getClassLoader());
    mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", VzSelectsTosScreenActivity.class, getClass().getClassLoader());
    mIntentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", VzSelectsTosScreenActivity.class, getClass().getClassLoader());
    // The members/ key means the base binding only injects fields into an object it is given; it
    // never creates one.
    supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", VzSelectsTosScreenActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(mSpanTokensHelper);
    injectBindings.add(mNabSyncServiceHandlerFactory);
    injectBindings.add(mIntentFactory);
    // Nothing goes to getBindings, because construction takes no arguments.
    injectBindings.add(supertype);
  }

  @Override
  public final VzSelectsTosScreenActivity get() {
    VzSelectsTosScreenActivity result = new VzSelectsTosScreenActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(VzSelectsTosScreenActivity object) {
    object.mSpanTokensHelper = mSpanTokensHelper.get();
    object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
    object.mIntentFactory = mIntentFactory.get();
    // VzSelectsTosScreenActivity.onCreate calls inject before super.onCreate, so both these fields
    // and the base ones are set before loadView reads them.
    supertype.injectMembers(object);
  }
}
