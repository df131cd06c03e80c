/*
 * Fills the injected fields of an AbstractFileActivity from a Dagger 1 object graph. The
 * constructor registers the adapter under a members-only key. attach asks the Linker for one
 * binding per field plus the superclass's members binding, and getDependencies reports them for
 * linking. injectMembers reads each binding into the activity and then hands it to the superclass
 * adapter. attach must run before injectMembers, because every Binding field is null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.MembersInjector} implementation for
 * {@link AbstractFileActivity}.
 *
 */
public final class AbstractFileActivity$$InjectAdapter extends Binding<AbstractFileActivity> implements MembersInjector<AbstractFileActivity> {
  private Binding<PreferencesEndPoint> mPep;
  private Binding<Converter> mConverter;
  private Binding<Storage> mStorage;
  private Binding<Provider<BundleHelper>> mBundleHelperProvider;
  private Binding<ShareUnsyncHandler> mShareUnsyncHandler;
  private Binding<ShareErrorDialogHelper> shareErrorDialogHelper;
  private Binding<AbstractLauncherActivity> supertype;

  public AbstractFileActivity$$InjectAdapter() {
    // A null provide key means the graph can fill an existing activity's fields but never
    // constructs one; false marks the binding as not a singleton.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractFileActivity", false, AbstractFileActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mPep = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", AbstractFileActivity.class, getClass().getClassLoader());
    mConverter = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", AbstractFileActivity.class, getClass().getClassLoader());
    mStorage = (Binding<Storage>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Storage", AbstractFileActivity.class, getClass().getClassLoader());
    // This key wraps BundleHelper in javax.inject.Provider, so the activity gets a provider it can
    // call later rather than one helper instance.
    mBundleHelperProvider = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", AbstractFileActivity.class, getClass().getClassLoader());
    mShareUnsyncHandler = (Binding<ShareUnsyncHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.share.ShareUnsyncHandler", AbstractFileActivity.class, getClass().getClassLoader());
    shareErrorDialogHelper = (Binding<ShareErrorDialogHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper", AbstractFileActivity.class, getClass().getClassLoader());
    // The two extra flags let linking succeed even if the superclass declares no injected members
    // of its own.
    supertype = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", AbstractFileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set and none into getBindings, because this adapter
    // only injects fields and never provides an instance.
    injectMembersBindings.add(mPep);
    injectMembersBindings.add(mConverter);
    injectMembersBindings.add(mStorage);
    injectMembersBindings.add(mBundleHelperProvider);
    injectMembersBindings.add(mShareUnsyncHandler);
    injectMembersBindings.add(shareErrorDialogHelper);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(AbstractFileActivity object) {
    // This class's six fields are set first, then the superclass adapter fills the fields declared
    // on AbstractLauncherActivity on the same object.
    object.mPep = mPep.get();
    object.mConverter = mConverter.get();
    object.mStorage = mStorage.get();
    object.mBundleHelperProvider = mBundleHelperProvider.get();
    object.mShareUnsyncHandler = mShareUnsyncHandler.get();
    object.shareErrorDialogHelper = shareErrorDialogHelper.get();
    supertype.injectMembers(object);
  }

}
