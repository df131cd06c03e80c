/*
 * Lets Dagger 1 build a SettingsIntervalDialog and inject its fields. attach() gets bindings for
 * the sync preference helper, activity utilities, logger and font utility. It also gets a
 * members-only binding for AbsSettingsDialogFragment. getDependencies() exposes all five bindings
 * as members-injection dependencies. get() constructs the dialog and delegates to injectMembers(),
 * which copies each binding's value into the matching field and then injects the superclass.
 * attach() must come first, since every binding field is null until then.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsIntervalDialog$$InjectAdapter extends Binding<SettingsIntervalDialog>
    implements Provider<SettingsIntervalDialog>, MembersInjector<SettingsIntervalDialog> {
  /**
   * Each binding field is linked in attach() and feeds the dialog field of the same name.
   */
  private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;
  private Binding<BaseActivityUtils> mBaseActivityUtils;
  private Binding<Log> mLog;
  private Binding<FontUtil> mFontUtil;
  private Binding<AbsSettingsDialogFragment> supertype;

  public SettingsIntervalDialog$$InjectAdapter() {
    // Keys are the class name for providing and its "members/" form for field injection. The
    // binding is not a singleton, and SettingsIntervalDialog is the requiring class.
    super("com.bridato.syncdrive.android.ui.nab.fragments.SettingsIntervalDialog", "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsIntervalDialog", false, SettingsIntervalDialog.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public final void attach(Linker linker) {
    mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", SettingsIntervalDialog.class, getClass().getClassLoader());
    mBaseActivityUtils = (Binding<BaseActivityUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", SettingsIntervalDialog.class, getClass().getClassLoader());
    mLog = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", SettingsIntervalDialog.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SettingsIntervalDialog.class, getClass().getClassLoader());
    // Requested with the "members/" key because only the superclass's fields are injected, never a
    // superclass instance.
    supertype = (Binding<AbsSettingsDialogFragment>)linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.fragments.AbsSettingsDialogFragment", SettingsIntervalDialog.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are members-injection dependencies, and the set for get() stays empty because
    // construction takes no arguments.
    injectMembersBindings.add(mSyncConfigurationPrefHelper);
    injectMembersBindings.add(mBaseActivityUtils);
    injectMembersBindings.add(mLog);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final SettingsIntervalDialog get() {
    // Uses the no-argument constructor, then applies the same field injection as an outside
    // injectMembers() call.
    SettingsIntervalDialog result = new SettingsIntervalDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(SettingsIntervalDialog object) {
    object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
    object.mBaseActivityUtils = mBaseActivityUtils.get();
    object.mLog = mLog.get();
    object.mFontUtil = mFontUtil.get();
    // The superclass fields are filled last, on the same object.
    supertype.injectMembers(object);
  }

}
