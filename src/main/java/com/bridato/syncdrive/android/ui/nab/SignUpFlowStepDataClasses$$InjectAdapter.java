/*
 * Dagger 1 binding that builds SignUpFlowStepDataClasses and injects its fields. attach resolves
 * bindings for the two injected fields and for NabBaseActivity's members. get builds an instance
 * with the no-argument constructor, and injectMembers fills the subclass fields before the
 * supertype adapter fills inherited ones. attach must run before get or injectMembers, because the
 * three binding fields start out null.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter for {@link SignUpFlowStepDataClasses}. Injects
 * fields annotated with {@link javax.inject.Inject} after constructing the object
 * with its no arguments constructor.
 */
public final class SignUpFlowStepDataClasses$$InjectAdapter extends Binding<SignUpFlowStepDataClasses> implements Provider<SignUpFlowStepDataClasses>, MembersInjector<SignUpFlowStepDataClasses> {
  private Binding<CustomTypefaceSpan> mCustomTypefaceSpan;
  private Binding<PermissionManager> mPermissionManager;
  private Binding<NabBaseActivity> supertype;


  public SignUpFlowStepDataClasses$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key. false marks the
    // binding as not singleton, and the class is passed as the object that requires it.
    super("com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses", "members/com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses", false, SignUpFlowStepDataClasses.class);
  }

  /**
   * Requests the bindings of the injected fields and of the supertype.
   */
  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    mCustomTypefaceSpan = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", SignUpFlowStepDataClasses.class, getClass().getClassLoader());
    mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", SignUpFlowStepDataClasses.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the superclass. The trailing false and
    // true relax the rule that it must have injectable members and mark it as a library binding.
    supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", SignUpFlowStepDataClasses.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> scopedBindings) {
    scopedBindings.add(mCustomTypefaceSpan);
    scopedBindings.add(mPermissionManager);
    // All three bindings go into scopedBindings, and injectedBindings is left unchanged.
    scopedBindings.add(supertype);
  }

  /**
   * Returns an instance. The injection will be performed prior to
   * returning the instance.
   */
  @Override
  public final SignUpFlowStepDataClasses get() {
    SignUpFlowStepDataClasses result = new SignUpFlowStepDataClasses();
    injectMembers(result);
    return result;
  }

  /**
   * Performs injection.
   */
  @Override
  public final void injectMembers(SignUpFlowStepDataClasses object) {
    object.mCustomTypefaceSpan = mCustomTypefaceSpan.get();
    object.mPermissionManager = mPermissionManager.get();
    // Subclass fields are set first, then the supertype's members adapter injects the fields
    // declared on NabBaseActivity.
    supertype.injectMembers(object);
  }

}
