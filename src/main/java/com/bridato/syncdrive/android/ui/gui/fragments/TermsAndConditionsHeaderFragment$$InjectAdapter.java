/*
 * Supplies TermsAndConditionsHeaderFragment instances to Dagger and fills their injected fields.
 * attach resolves bindings for the span helper, the activity launcher, the terms-of-service
 * manager, the header analytics and the AbstractBaseFragment members binding. getDependencies
 * reports all five as member-injection dependencies. get builds a fragment and passes it to
 * injectMembers, which reads each resolved binding, so attach has to run first or the binding
 * fields are still null.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.analytics.termsandconditions.header.TermsAndServicesHeaderAnalytics;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.tos.TermsOfServicesManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TermsAndConditionsHeaderFragment$$InjectAdapter extends Binding<TermsAndConditionsHeaderFragment> implements Provider<TermsAndConditionsHeaderFragment>, MembersInjector<TermsAndConditionsHeaderFragment> {
  private Binding<SpanTokensHelper> spanTokensHelper;
  private Binding<ActivityLauncher> activityLauncher;
  private Binding<TermsOfServicesManager> termsOfServicesManager;
  private Binding<TermsAndServicesHeaderAnalytics> analytics;
  private Binding<AbstractBaseFragment> supertype;

  public TermsAndConditionsHeaderFragment$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so every get returns a freshly
    // constructed fragment. The members key serves injection into instances created elsewhere.
    super("com.bridato.syncdrive.android.ui.gui.fragments.TermsAndConditionsHeaderFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.TermsAndConditionsHeaderFragment", false, TermsAndConditionsHeaderFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    spanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", TermsAndConditionsHeaderFragment.class, getClass().getClassLoader());
    activityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", TermsAndConditionsHeaderFragment.class, getClass().getClassLoader());
    termsOfServicesManager = (Binding<TermsOfServicesManager>) linker.requestBinding("com.minonia.android.tos.TermsOfServicesManager", TermsAndConditionsHeaderFragment.class, getClass().getClassLoader());
    analytics = (Binding<TermsAndServicesHeaderAnalytics>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.termsandconditions.header.TermsAndServicesHeaderAnalytics", TermsAndConditionsHeaderFragment.class, getClass().getClassLoader());
    // The superclass is linked by its members key, so only its field injection is used and no
    // provider is needed for it.
    supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", TermsAndConditionsHeaderFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because construction uses the no-argument constructor, so every
    // dependency is reached through field injection.
    injectMembersBindings.add(spanTokensHelper);
    injectMembersBindings.add(activityLauncher);
    injectMembersBindings.add(termsOfServicesManager);
    injectMembersBindings.add(analytics);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TermsAndConditionsHeaderFragment get() {
    TermsAndConditionsHeaderFragment result = new TermsAndConditionsHeaderFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TermsAndConditionsHeaderFragment object) {
    // Fields are assigned in declaration order from the bindings resolved in attach. Calling this
    // before attach fails on a null binding.
    object.spanTokensHelper = spanTokensHelper.get();
    object.activityLauncher = activityLauncher.get();
    object.termsOfServicesManager = termsOfServicesManager.get();
    object.analytics = analytics.get();
    // Superclass fields are injected last, after this class's own fields.
    supertype.injectMembers(object);
  }

}
