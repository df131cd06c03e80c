/*
 * Dagger binding that creates and fills VzSelectsPlanActivity. attach looks up one binding for
 * each injected field, plus the members binding of NabBaseActivity. getDependencies reports all of
 * them as injection dependencies. injectMembers copies each binding's value into the activity and
 * then hands the same object to the base-class binding. attach has to run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class VzSelectsPlanActivity$$InjectAdapter extends Binding<VzSelectsPlanActivity> implements MembersInjector<VzSelectsPlanActivity>, Provider<VzSelectsPlanActivity> {
  private Binding<DialogFactory> mDialogFactory;
  private Binding<NabUtil> mNabUtil;
  private Binding<NabUiUtils> mNabUiUtils;
  private Binding<IntentFactory> mIntentFactory;
  private Binding<NabBaseActivity> supertype;

  public VzSelectsPlanActivity$$InjectAdapter() {
    // The first key serves get() and the "members/" key serves injectMembers. The false flag marks
    // the binding as not a singleton, so each get() call builds a new activity.
    super("com.bridato.syncdrive.android.ui.nab.VzSelectsPlanActivity", "members/com.bridato.syncdrive.android.ui.nab.VzSelectsPlanActivity", false, VzSelectsPlanActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", VzSelectsPlanActivity.class, getClass().getClassLoader());
    mNabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", VzSelectsPlanActivity.class, getClass().getClassLoader());
    mNabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", VzSelectsPlanActivity.class, getClass().getClassLoader());
    mIntentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", VzSelectsPlanActivity.class, getClass().getClassLoader());
    // Requests the members-only key of NabBaseActivity, so this binding fills the base class's
    // injected fields on an existing object instead of making a new one.
    supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", VzSelectsPlanActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // All five go to injectBindings and none to getBindings, because the activity is built with
    // its no-argument constructor and needs nothing to be constructed.
    injectBindings.add(mDialogFactory);
    injectBindings.add(mNabUtil);
    injectBindings.add(mNabUiUtils);
    injectBindings.add(mIntentFactory);
    injectBindings.add(supertype);
  }

  @Override
  public final VzSelectsPlanActivity get() {
    VzSelectsPlanActivity result = new VzSelectsPlanActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(VzSelectsPlanActivity object) {
    object.mDialogFactory = mDialogFactory.get();
    object.mNabUtil = mNabUtil.get();
    object.mNabUiUtils = mNabUiUtils.get();
    object.mIntentFactory = mIntentFactory.get();
    // Runs after the four subclass fields are set, so fields handled by the NabBaseActivity
    // binding are filled last.
    supertype.injectMembers(object);
  }
}
