/*
 * Dagger binding adapter for PickerGridActivity. attach links bindings for Appenrich and for the
 * GridActivity members injector. getDependencies reports both for members injection. get creates a
 * new instance and injects it. injectMembers sets mAppenrich and then runs the superclass
 * injector. attach must run before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PickerGridActivity$$InjectAdapter extends Binding<PickerGridActivity> implements Provider<PickerGridActivity>, MembersInjector<PickerGridActivity> {
  private Binding<Appenrich> mAppenrich;
  private Binding<GridActivity> supertype;

  public PickerGridActivity$$InjectAdapter() {
    // Not a singleton, so each get returns a new PickerGridActivity.
    super("com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity", false, PickerGridActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mAppenrich = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", PickerGridActivity.class, getClass().getClassLoader());
    // The "members/" key injects fields declared in GridActivity without constructing a
    // GridActivity.
    supertype = (Binding<GridActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.GridActivity", PickerGridActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mAppenrich);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PickerGridActivity get() {
    PickerGridActivity result = new PickerGridActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PickerGridActivity object) {
    object.mAppenrich = mAppenrich.get();
    // Inherited fields are injected after mAppenrich.
    supertype.injectMembers(object);
  }

}
