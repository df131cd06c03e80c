/*
 * Fills the injected fields of a CarouselItemsAdapter through Dagger. attach requests the Log
 * binding and the members binding of the superclass CarouselAdapter, and getDependencies reports
 * both as members-injection dependencies. injectMembers sets mLog and then passes the same object
 * to the superclass injector.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.ui.gui.widget.carousel.CarouselAdapter;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CarouselItemsAdapter$$InjectAdapter extends Binding<CarouselItemsAdapter> implements MembersInjector<CarouselItemsAdapter> {
  private Binding<Log> mLog;
  private Binding<CarouselAdapter> supertype;

  public CarouselItemsAdapter$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.adapters.CarouselItemsAdapter", false, CarouselItemsAdapter.class);
  }

  @Override public void attach(Linker linker) {
    mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", CarouselItemsAdapter.class, getClass().getClassLoader());
    supertype = (Binding<CarouselAdapter>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.widget.carousel.CarouselAdapter", CarouselItemsAdapter.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mLog);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(CarouselItemsAdapter object) {
    object.mLog = mLog.get();
    // Delegating here also fills the fields injected into CarouselAdapter, so one injectMembers
    // call covers the class chain. attach must have run first.
    supertype.injectMembers(object);
  }

}
