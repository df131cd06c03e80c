package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DialogFactory} instances, obtained by constructor injection.
 *
 * @generated
 */
public final class DialogFactory$$InjectAdapter extends Binding<DialogFactory> implements Provider<DialogFactory> {
  private Binding<Log> logBinding;
  private Binding<ToastFactory> toastFactoryBinding;

  public DialogFactory$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", true, DialogFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", DialogFactory.class, getClass().getClassLoader());
    toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", DialogFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(logBinding);
    getBindings.add(toastFactoryBinding);
  }

  @Override
  public DialogFactory get() {
    DialogFactory result = new DialogFactory(logBinding.get(), toastFactoryBinding.get());
    
    return result;
  }

}
