/*
 * Dagger provider for the singleton PrintServiceEventUtil: attach resolves the Log binding and get
 * passes it to the constructor, so attach must run before get. The true constructor flag marks the
 * binding as singleton, and Log is listed under getBindings because it is a constructor argument.
 */
package com.bridato.syncdrive.android.ui.printshop;

import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PrintServiceEventUtil$$InjectAdapter
  extends Binding
  implements Provider
{
  private Binding<Log> logBinding;
  
  @Override
  public final Object get()
  {
    return new PrintServiceEventUtil(this.logBinding.get());
  }
  
  public PrintServiceEventUtil$$InjectAdapter()
  {
    super("com.bridato.syncdrive.android.ui.printshop.PrintServiceEventUtil", "members/com.bridato.syncdrive.android.ui.printshop.PrintServiceEventUtil", true, PrintServiceEventUtil.class);
  }
  
  @Override
  public final void attach(Linker linker)
  {
    this.logBinding = ((Binding)linker.requestBinding("com.minonia.android.util.Log", PrintServiceEventUtil.class, getClass().getClassLoader()));
  }
  
  @Override
  public final void getDependencies(Set getBindings, Set injectMembersBindings)
  {
    getBindings.add(this.logBinding);
  }
}
