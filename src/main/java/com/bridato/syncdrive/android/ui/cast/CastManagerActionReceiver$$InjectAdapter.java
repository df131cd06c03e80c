/*
 * Supplies CastManagerActionReceiver instances to the Dagger graph through field injection. attach
 * resolves the three field bindings plus a members binding for the InjectedBroadcastReceiver
 * superclass. get creates the receiver with its no-argument constructor and then runs
 * injectMembers. injectMembers writes each field and then lets the superclass binding inject its
 * own members. attach has to run before get or injectMembers, because the binding fields are null
 * until then.
 */
package com.bridato.syncdrive.android.ui.cast;

import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CastManagerActionReceiver$$InjectAdapter extends Binding<CastManagerActionReceiver> implements MembersInjector<CastManagerActionReceiver>, Provider<CastManagerActionReceiver> {
  private Binding<CastController> castControllerBinding;
  private Binding<Log> logBinding;
  private Binding<IntentFactory> intentFactoryBinding;
  private Binding<InjectedBroadcastReceiver> injectedReceiverBinding;

  public CastManagerActionReceiver$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.cast.CastManagerActionReceiver", "members/com.bridato.syncdrive.android.ui.cast.CastManagerActionReceiver", NOT_SINGLETON, CastManagerActionReceiver.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    castControllerBinding = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController", CastManagerActionReceiver.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", CastManagerActionReceiver.class, getClass().getClassLoader());
    intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", CastManagerActionReceiver.class, getClass().getClassLoader());
    // The members/ key asks for the superclass members injector rather than a provider. The two
    // flags are Dagger's mustHaveInjections=false and library=true, so linking does not fail if
    // the superclass has no @Inject fields.
    injectedReceiverBinding = (Binding<InjectedBroadcastReceiver>) linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver", CastManagerActionReceiver.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependenices for an injectable.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings because each one is used for field injection,
    // not for constructor arguments.
    injectMembersBindings.add(castControllerBinding);
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(intentFactoryBinding);
    injectMembersBindings.add(injectedReceiverBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<CastManagerActionReceiver>}.
   */
  @Override
  public CastManagerActionReceiver get() {
    CastManagerActionReceiver result = new CastManagerActionReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CastManagerActionReceiver object) {
    // The fields are assigned directly, so they must stay non-private and in this package. The
    // superclass members are injected last.
    object.castController = castControllerBinding.get();
    object.log = logBinding.get();
    object.intentFactory = intentFactoryBinding.get();
    injectedReceiverBinding.injectMembers(object);
  }

}
