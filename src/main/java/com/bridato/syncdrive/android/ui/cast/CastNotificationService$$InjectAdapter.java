/*
 * Supplies CastNotificationService instances to the Dagger graph through field injection. attach
 * looks up bindings for the five @Inject fields and a members binding for the InjectedService
 * superclass. getDependencies lists all six as members-injection dependencies. injectMembers
 * copies a value from each field binding into the service and then lets the superclass binding
 * inject its own members. get builds a service with the no-argument constructor and injects it the
 * same way, so attach must run first.
 */
package com.bridato.syncdrive.android.ui.cast;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CastNotificationService$$InjectAdapter extends Binding<CastNotificationService> implements MembersInjector<CastNotificationService>, Provider<CastNotificationService> {
  private Binding<IntentFactory> intentFactoryBinding;
  private Binding<PendingIntentFactory> pendingIntentFactoryBinding;
  private Binding<NotificationUtils> notificationUtilsBinding;
  private Binding<NotificationBuilderFactory> builderFactoryBinding;
  private Binding<CastController> castControllerBinding;
  private Binding<InjectedService> injectedServiceBinding;

  public CastNotificationService$$InjectAdapter() {
    // The adapter registers under both the provision key and the members/ key. NOT_SINGLETON means
    // each get builds a new service object.
    super("com.bridato.syncdrive.android.ui.cast.CastNotificationService", "members/com.bridato.syncdrive.android.ui.cast.CastNotificationService", NOT_SINGLETON, CastNotificationService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", CastNotificationService.class, getClass().getClassLoader());
    pendingIntentFactoryBinding = (Binding<PendingIntentFactory>) linker.requestBinding("com.minonia.mockable.android.app.PendingIntentFactory", CastNotificationService.class, getClass().getClassLoader());
    notificationUtilsBinding = (Binding<NotificationUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", CastNotificationService.class, getClass().getClassLoader());
    builderFactoryBinding = (Binding<NotificationBuilderFactory>) linker.requestBinding("com.minonia.mockable.android.app.NotificationBuilderFactory", CastNotificationService.class, getClass().getClassLoader());
    castControllerBinding = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController", CastNotificationService.class, getClass().getClassLoader());
    // Requesting the InjectedService members injector with mustHaveInjections=false and
    // library=true lets the superclass link even if it declares no injectable members.
    injectedServiceBinding = (Binding<InjectedService>) linker.requestBinding("members/com.bridato.syncdrive.android.model.application.InjectedService", CastNotificationService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependenices for an injectable.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings, because the service is built with a no-argument constructor
    // and receives every dependency by field assignment.
    injectMembersBindings.add(intentFactoryBinding);
    injectMembersBindings.add(pendingIntentFactoryBinding);
    injectMembersBindings.add(notificationUtilsBinding);
    injectMembersBindings.add(builderFactoryBinding);
    injectMembersBindings.add(castControllerBinding);
    injectMembersBindings.add(injectedServiceBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<CastNotificationService>}.
   */
  @Override
  public CastNotificationService get() {
    CastNotificationService result = new CastNotificationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CastNotificationService object) {
    // These lines write the service's package-private fields directly, so making those fields
    // private or moving this class would break injection.
    object.intentFactory = intentFactoryBinding.get();
    object.pendingIntentFactory = pendingIntentFactoryBinding.get();
    object.notificationUtils = notificationUtilsBinding.get();
    object.builderFactory = builderFactoryBinding.get();
    object.castController = castControllerBinding.get();
    // The superclass is injected after the subclass fields, in the same order its binding was
    // attached.
    injectedServiceBinding.injectMembers(object);
  }

}
