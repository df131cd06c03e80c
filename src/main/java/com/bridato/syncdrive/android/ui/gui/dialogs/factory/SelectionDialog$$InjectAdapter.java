package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.ui.adapters.SelectableStringAdapterFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link SelectionDialog}, injected by member injection.
 *
 * @generated
 */
public final class SelectionDialog$$InjectAdapter extends Binding<SelectionDialog> implements MembersInjector<SelectionDialog> {
  private Binding<SelectableStringAdapterFactory> selectableStringAdapterFactoryBinding;

  public SelectionDialog$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog", false, SelectionDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    selectableStringAdapterFactoryBinding = (Binding<SelectableStringAdapterFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.SelectableStringAdapterFactory", SelectionDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(selectableStringAdapterFactoryBinding);
  }

  @Override
  public void injectMembers(SelectionDialog object) {
    object.mSelectableStringAdapterFactory = selectableStringAdapterFactoryBinding.get();
  }

}
