/*
 * Supplies Dagger 1 with a way to build a SettingsEmailDialog and fill its injected fields.
 * attach() looks up one binding for each of the four field types, plus a members-only binding for
 * AbsSettingsDialogFragment. getDependencies() reports all five so the graph can be checked. get()
 * and injectMembers() then read those bindings to fill the fields. The binding fields stay null
 * until attach() has run, so the linker must call it before get() or injectMembers() is used.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsEmailDialog$$InjectAdapter extends Binding<SettingsEmailDialog>
    implements Provider<SettingsEmailDialog>, MembersInjector<SettingsEmailDialog> {
  /**
   * Each field holds the linked binding for the dialog field of the same name. Each is assigned
   * only in attach().
   */
  private Binding<BaseActivityUtils> mBaseActivityUtils;
  private Binding<NabUiUtils> mNabUiUtils;
  private Binding<ToastFactory> mToastFactory;
  private Binding<FontUtil> mFontUtil;
  private Binding<AbsSettingsDialogFragment> supertype;

  public SettingsEmailDialog$$InjectAdapter() {
    // The arguments are the provide key, the "members/" key used for field injection, false so the
    // binding is not a singleton, and the class that requires it.
    super("com.bridato.syncdrive.android.ui.nab.fragments.SettingsEmailDialog", "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsEmailDialog", false, SettingsEmailDialog.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public final void attach(Linker linker) {
    mBaseActivityUtils = (Binding<BaseActivityUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", SettingsEmailDialog.class, getClass().getClassLoader());
    mNabUiUtils = (Binding<NabUiUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", SettingsEmailDialog.class, getClass().getClassLoader());
    mToastFactory = (Binding<ToastFactory>)linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", SettingsEmailDialog.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SettingsEmailDialog.class, getClass().getClassLoader());
    // The "members/" prefix asks only for the superclass's field injection, not for a way to
    // construct it. That matches its use in injectMembers().
    supertype = (Binding<AbsSettingsDialogFragment>)linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.fragments.AbsSettingsDialogFragment", SettingsEmailDialog.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings. get() uses only
    // the no-argument constructor, so no binding feeds construction.
    injectMembersBindings.add(mBaseActivityUtils);
    injectMembersBindings.add(mNabUiUtils);
    injectMembersBindings.add(mToastFactory);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final SettingsEmailDialog get() {
    // Builds the dialog with its public no-argument constructor, then fills it exactly as an
    // outside call to injectMembers() would.
    SettingsEmailDialog result = new SettingsEmailDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(SettingsEmailDialog object) {
    // Each value comes from its binding's get(), so whether an instance is shared or fresh is up
    // to that binding.
    object.mBaseActivityUtils = mBaseActivityUtils.get();
    object.mNabUiUtils = mNabUiUtils.get();
    object.mToastFactory = mToastFactory.get();
    object.mFontUtil = mFontUtil.get();
    // Fills the AbsSettingsDialogFragment fields on the same object after the four subclass
    // fields.
    supertype.injectMembers(object);
  }

}
