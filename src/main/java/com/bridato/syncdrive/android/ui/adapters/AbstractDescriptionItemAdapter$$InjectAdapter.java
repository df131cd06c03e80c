/*
 * Fills the injected fields of an AbstractDescriptionItemAdapter through Dagger's binding graph.
 * attach asks the Linker for the QueryLogicHelper binding by its key, and getDependencies reports
 * that binding as a members-injection dependency. injectMembers then copies the bound instance
 * into the adapter's mQueryLogicHelper field.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractDescriptionItemAdapter$$InjectAdapter extends Binding<AbstractDescriptionItemAdapter> implements MembersInjector<AbstractDescriptionItemAdapter> {
  private Binding<QueryLogicHelper> queryLogicHelper;

  public AbstractDescriptionItemAdapter$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter", false, AbstractDescriptionItemAdapter.class);
  }

  @Override public void attach(Linker linker) {
    queryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", AbstractDescriptionItemAdapter.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(queryLogicHelper);
  }

  @Override public void injectMembers(AbstractDescriptionItemAdapter object) {
    // Depends on attach having run first, because before that the queryLogicHelper binding is
    // still null.
    object.mQueryLogicHelper = queryLogicHelper.get();
  }

}
