/*
 * Dagger 1 binding that builds and field-injects DetailsActivity. The linker calls attach first to
 * resolve the four dependency bindings, and getDependencies then reports them so the graph can be
 * checked. Only after that may get or injectMembers run, since both read the bindings that attach
 * set.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.filedetails;

import android.view.LayoutInflater;

import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DetailsActivity$$InjectAdapter extends Binding<DetailsActivity> implements MembersInjector<DetailsActivity>, Provider<DetailsActivity> {
  private Binding<LayoutInflater> mLayoutInflaterBinding;
  private Binding<FontUtil> fontUtilBinding;
  private Binding<LayoutInflater> inflaterBinding;
  private Binding<AbstractActivity> activityMembersBinding;

  public DetailsActivity$$InjectAdapter() {
    // Registers both a provide key (the class name) and a members key (the "members/" prefix) as a
    // non-singleton, so the activity can be created through get or injected in place.
    super("com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity", "members/com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity", false, DetailsActivity.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mLayoutInflaterBinding = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", DetailsActivity.class, getClass().getClassLoader());
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", DetailsActivity.class, getClass().getClassLoader());
    inflaterBinding = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", DetailsActivity.class, getClass().getClassLoader());
    // Requested under the superclass's members key, so AbstractActivity's own injected fields are
    // filled by its adapter instead of a separate AbstractActivity being built.
    activityMembersBinding = (Binding<AbstractActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity", DetailsActivity.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, because construction
    // uses the no-argument constructor and needs nothing injected.
    injectMembersBindings.add(mLayoutInflaterBinding);
    injectMembersBindings.add(fontUtilBinding);
    injectMembersBindings.add(inflaterBinding);
    injectMembersBindings.add(activityMembersBinding);
  }
  @Override
  public DetailsActivity get() {
    DetailsActivity result = new DetailsActivity();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(DetailsActivity object) {
    object.mLayoutInflater = mLayoutInflaterBinding.get();
    object.mFontUtil = fontUtilBinding.get();
    object.inflater = inflaterBinding.get();
    activityMembersBinding.injectMembers(object);
  }
}
