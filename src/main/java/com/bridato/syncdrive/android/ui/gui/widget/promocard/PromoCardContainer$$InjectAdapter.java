/*
 * Fills PromoCardContainer's seven injected fields for the dependency-injection graph. attach
 * resolves one binding per dependency by its class-name key, getDependencies reports them all as
 * member-injection dependencies, and injectMembers copies each bound value into the matching
 * field. attach must run before injectMembers, or the binding fields are still null. The container
 * triggers this through Injector.inject in its constructor.
 */
package com.bridato.syncdrive.android.ui.gui.widget.promocard;

import com.bridato.syncdrive.android.model.analytics.AnalyticsPromoCard;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.util.Utils;
import com.bridato.syncdrive.android.ui.util.urihelper.UriHelper;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PromoCardContainer$$InjectAdapter extends Binding<PromoCardContainer> implements MembersInjector<PromoCardContainer> {
  private Binding<Log> logBinding;
  private Binding<UriHelper> uriHelperBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<Utils> utilsBinding;
  private Binding<NabUtil> nabUtilBinding;
  private Binding<AnalyticsPromoCard> analyticsPromoCardBinding;

  public PromoCardContainer$$InjectAdapter() {
    // A null provide key with only a members key means this binding injects fields into an
    // existing instance and never constructs one; false marks it as not a singleton.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardContainer", false, PromoCardContainer.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, so each must match a type bound elsewhere in the
    // graph, and renaming one of these classes means updating its string here.
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", PromoCardContainer.class, getClass().getClassLoader());
    uriHelperBinding = (Binding<UriHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.urihelper.UriHelper", PromoCardContainer.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", PromoCardContainer.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", PromoCardContainer.class, getClass().getClassLoader());
    utilsBinding = (Binding<Utils>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.Utils", PromoCardContainer.class, getClass().getClassLoader());
    nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", PromoCardContainer.class, getClass().getClassLoader());
    analyticsPromoCardBinding = (Binding<AnalyticsPromoCard>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsPromoCard", PromoCardContainer.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Nothing goes into getBindings because this adapter never builds the container.
    injectBindings.add(logBinding);
    injectBindings.add(uriHelperBinding);
    injectBindings.add(apiConfigManagerBinding);
    injectBindings.add(preferenceManagerBinding);
    injectBindings.add(utilsBinding);
    injectBindings.add(nabUtilBinding);
    injectBindings.add(analyticsPromoCardBinding);
  }

  @Override
  public void injectMembers(PromoCardContainer object) {
    // Writes the fields directly; all but log are package-private, so the adapter has to stay in
    // the container's package.
    object.log = logBinding.get();
    object.uriHelper = uriHelperBinding.get();
    object.apiConfigManager = apiConfigManagerBinding.get();
    object.preferenceManager = preferenceManagerBinding.get();
    object.utils = utilsBinding.get();
    object.nabUtil = nabUtilBinding.get();
    object.analyticsPromoCard = analyticsPromoCardBinding.get();
  }
}
