/*
 * Dagger provider that builds PrintServiceBuilderFactory by constructor injection. attach resolves
 * the AuthenticationManager, ApiConfigManager and Log bindings, and get passes their current
 * values to the constructor in that order. attach has to run first, or get dereferences null
 * bindings.
 */
package com.bridato.syncdrive.android.ui.printshop;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PrintServiceBuilderFactory$$InjectAdapter
  extends Binding
  implements Provider
{
  private Binding<AuthenticationManager> authManagerBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<Log> logBinding;
  
  @Override
  public final Object get()
  {
    return new PrintServiceBuilderFactory(this.authManagerBinding.get(), this.apiConfigManagerBinding.get(), this.logBinding.get());
  }
  
  public PrintServiceBuilderFactory$$InjectAdapter()
  {
    // The true flag marks the binding as singleton, which matches the @Singleton annotation on the
    // class.
    super("com.bridato.syncdrive.android.ui.printshop.PrintServiceBuilderFactory", "members/com.bridato.syncdrive.android.ui.printshop.PrintServiceBuilderFactory", true, PrintServiceBuilderFactory.class);
  }
  
  @Override
  public final void attach(Linker linker)
  {
    this.authManagerBinding = ((Binding)linker.requestBinding("com.bridato.syncdrive.android.model.auth.AuthenticationManager", PrintServiceBuilderFactory.class, getClass().getClassLoader()));
    this.apiConfigManagerBinding = ((Binding)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", PrintServiceBuilderFactory.class, getClass().getClassLoader()));
    this.logBinding = ((Binding)linker.requestBinding("com.minonia.android.util.Log", PrintServiceBuilderFactory.class, getClass().getClassLoader()));
  }
  
  @Override
  public final void getDependencies(Set getBindings, Set injectMembersBindings)
  {
    // The three bindings go into getBindings rather than injectMembersBindings because they are
    // constructor arguments, and this class does no member injection.
    getBindings.add(this.authManagerBinding);
    getBindings.add(this.apiConfigManagerBinding);
    getBindings.add(this.logBinding);
  }
}
