/*
 * Dagger binding for UploadFileAction.UploadBroadcastReceiver. attach looks up a Log binding and
 * the members binding of InjectedBroadcastReceiver. get creates a receiver and injects it.
 * injectMembers sets mLog and then lets the superclass binding fill the inherited fields. attach
 * must run before get or injectMembers, because both read the fields it fills.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UploadFileAction$UploadBroadcastReceiver$$InjectAdapter extends Binding<UploadFileAction.UploadBroadcastReceiver> implements MembersInjector<UploadFileAction.UploadBroadcastReceiver>, Provider<UploadFileAction.UploadBroadcastReceiver> {
  private Binding<Log> logBinding;
  private Binding<InjectedBroadcastReceiver> receiverBinding;

  public UploadFileAction$UploadBroadcastReceiver$$InjectAdapter() {
    // The first key is the class name and the second adds the members/ prefix. NOT_SINGLETON means
    // get builds a new receiver on every call.
    super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction$UploadBroadcastReceiver", "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction$UploadBroadcastReceiver", NOT_SINGLETON, UploadFileAction.UploadBroadcastReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", UploadFileAction.UploadBroadcastReceiver.class, getClass().getClassLoader());
    // Only the superclass's members binding is requested, so InjectedBroadcastReceiver's own
    // fields are filled through receiverBinding.injectMembers.
    receiverBinding = (Binding<InjectedBroadcastReceiver>) linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver", UploadFileAction.UploadBroadcastReceiver.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed as member-injection dependencies, which lets the linker resolve
    // them before injectMembers uses them.
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(receiverBinding);
  }

  @Override
  public UploadFileAction.UploadBroadcastReceiver get() {
    UploadFileAction.UploadBroadcastReceiver result = new UploadFileAction.UploadBroadcastReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UploadFileAction.UploadBroadcastReceiver object) {
    object.mLog = logBinding.get();
    receiverBinding.injectMembers(object);
  }
}
