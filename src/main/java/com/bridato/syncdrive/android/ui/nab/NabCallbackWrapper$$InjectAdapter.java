/*
 * Provides NabCallbackWrapper instances by calling its constructor with a Handler, a LooperUtils
 * and a NabCallback taken from the graph. attach resolves the three bindings by type name.
 * getDependencies reports them for get(), and get builds a new wrapper on each call.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Handler;

import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NabCallbackWrapper$$InjectAdapter extends Binding<NabCallbackWrapper>
        implements Provider<NabCallbackWrapper> {
  private Binding<Handler> handler;
  private Binding<LooperUtils> looperUtils;
  private Binding<NabCallback> callback;

  public NabCallbackWrapper$$InjectAdapter() {
    // Both a provide key and a members key are given, so this binding can construct instances;
    // false means not a singleton.
    super("com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper",
        "members/com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper", false,
        com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper.class);
  }

  @Override public final void attach(Linker linker) {
    handler = (Binding<Handler>) linker.requestBinding("android.os.Handler",
        com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper.class, getClass().getClassLoader());
    looperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils",
        com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper.class, getClass().getClassLoader());
    callback = (Binding<NabCallback>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.callback.NabCallback",
        com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper.class, getClass().getClassLoader());
  }

  /**
   * All three bindings go into the first set, the one for get(), because they are only used as
   * constructor arguments; the second set stays empty.
   */
  @Override public final void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    get.add(handler);
    get.add(looperUtils);
    get.add(callback);
  }

  @Override public final com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper get() {
    // Each call returns a new wrapper built from whatever the three bindings supply at that
    // moment.
    return new com.bridato.syncdrive.android.ui.nab.NabCallbackWrapper(handler.get(), looperUtils.get(), callback.get());
  }

}
