/*
 * Supplies AppsUsingCloudHelper to a Dagger object graph as a singleton. attach resolves the
 * helper's three dependencies by type name through the Linker, and getDependencies reports them to
 * the graph. get passes their current values to the helper's @Inject constructor, so the binding
 * fields are null until attach has run.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AppsUsingCloudHelper$$InjectAdapter extends Binding<AppsUsingCloudHelper>
  implements Provider<AppsUsingCloudHelper>
{
  /**
   * Each field holds one constructor dependency, filled in by attach.
   */
  private Binding<AuthenticationStorage> authenticationStorageBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<IntentBuilder> intentBuilderBinding;

  public AppsUsingCloudHelper$$InjectAdapter()
  {
    // The final true marks the binding as a singleton, matching the @Singleton on the helper.
    super("com.bridato.syncdrive.android.ui.util.AppsUsingCloudHelper", "members/com.bridato.syncdrive.android.ui.util.AppsUsingCloudHelper", true, AppsUsingCloudHelper.class);
  }

  public void attach(Linker linker)
  {
    this.authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", AppsUsingCloudHelper.class, getClass().getClassLoader());
    this.apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", AppsUsingCloudHelper.class, getClass().getClassLoader());
    this.intentBuilderBinding = (Binding<IntentBuilder>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", AppsUsingCloudHelper.class, getClass().getClassLoader());
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(this.authenticationStorageBinding);
    getBindings.add(this.apiConfigManagerBinding);
    getBindings.add(this.intentBuilderBinding);
  }

  public AppsUsingCloudHelper get()
  {
    // The argument order must match the helper's constructor: authentication storage, API config
    // manager, then intent builder.
    return new AppsUsingCloudHelper(this.authenticationStorageBinding.get(), this.apiConfigManagerBinding.get(), this.intentBuilderBinding.get());
  }
}
