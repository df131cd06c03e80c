/*
 * Dagger binding that builds DynamicContextMenu through its constructor. attach asks the Linker
 * for the TypeRecognized binding by its key, getDependencies reports that binding so the graph can
 * be validated, and get constructs a menu helper from the resolved instance. attach must run
 * before get, because typeRecognizedBinding stays null until then.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicContextMenu$$InjectAdapter extends Binding<DynamicContextMenu> implements Provider<DynamicContextMenu> {
  private Binding<TypeRecognized> typeRecognizedBinding;

  public DynamicContextMenu$$InjectAdapter() {
    // The false singleton flag means each get call builds a new DynamicContextMenu.
    super("com.bridato.syncdrive.android.ui.gui.views.DynamicContextMenu", "members/com.bridato.syncdrive.android.ui.gui.views.DynamicContextMenu", false, DynamicContextMenu.class);
  }

  @Override
  public void attach(Linker linker) {
    typeRecognizedBinding = (Binding<TypeRecognized>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.TypeRecognized", DynamicContextMenu.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(typeRecognizedBinding);
  }

  @Override
  public DynamicContextMenu get() {
    return new DynamicContextMenu(typeRecognizedBinding.get());
  }

}
