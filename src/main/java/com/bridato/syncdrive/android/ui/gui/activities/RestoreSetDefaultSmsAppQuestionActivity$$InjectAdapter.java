/*
 * Dagger binding that creates RestoreSetDefaultSmsAppQuestionActivity instances and fills their
 * injected fields. attach must run first, because it stores the two bindings that get and
 * injectMembers read. injectMembers sets the activity's own SyncUtils field and then hands the
 * object to BaseActivity's members binding, so inherited fields are filled too.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RestoreSetDefaultSmsAppQuestionActivity$$InjectAdapter extends Binding<RestoreSetDefaultSmsAppQuestionActivity> implements MembersInjector<RestoreSetDefaultSmsAppQuestionActivity>, Provider<RestoreSetDefaultSmsAppQuestionActivity>
{
  private Binding<SyncUtils> syncUtilsBinding;
  private Binding<BaseActivity> baseActivityBinding;

  public RestoreSetDefaultSmsAppQuestionActivity$$InjectAdapter()
  {
    // The first key is used when the activity itself is requested, and the "members/" key when
    // only its fields are injected. The false flag marks the binding as not a singleton, so each
    // get builds a new activity.
    super("com.bridato.syncdrive.android.ui.gui.activities.RestoreSetDefaultSmsAppQuestionActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.RestoreSetDefaultSmsAppQuestionActivity", false, RestoreSetDefaultSmsAppQuestionActivity.class);
  }

  @Override
  public final void attach(Linker linker)
  {
    this.syncUtilsBinding = ((Binding)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", RestoreSetDefaultSmsAppQuestionActivity.class, getClass().getClassLoader()));
    // The "members/" key requests field injection for the superclass rather than a provided
    // BaseActivity instance.
    this.baseActivityBinding = ((Binding)linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", RestoreSetDefaultSmsAppQuestionActivity.class, getClass().getClassLoader(), false, true));
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Both are listed only as member-injection dependencies, since get builds the activity through
    // its no-argument constructor.
    injectMembersBindings.add(this.syncUtilsBinding);
    injectMembersBindings.add(this.baseActivityBinding);
  }

  @Override
  public final RestoreSetDefaultSmsAppQuestionActivity get()
  {
    RestoreSetDefaultSmsAppQuestionActivity activity = new RestoreSetDefaultSmsAppQuestionActivity();
    injectMembers(activity);
    return activity;
  }

  @Override
  public final void injectMembers(RestoreSetDefaultSmsAppQuestionActivity activity)
  {
    activity.mSyncUtils = this.syncUtilsBinding.get();
    // Own field first, then the superclass fields.
    this.baseActivityBinding.injectMembers(activity);
  }
}
