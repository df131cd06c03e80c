/*
 * Supplies FragmentAlbumHelper to a Dagger 1 object graph by constructor injection. The linker
 * first calls attach, which looks up a binding for each of the four constructor arguments.
 * getDependencies then reports those bindings so the graph can be checked, and get builds an
 * instance from their current values. attach must run before get, because the four binding fields
 * stay null until then.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FragmentAlbumHelper$$InjectAdapter extends Binding<FragmentAlbumHelper> implements Provider<FragmentAlbumHelper> {
  private Binding<GroupDescriptionItemManager> groupDescriptionItemManager;
  private Binding<Log> log;
  private Binding<QueryLogicHelper> queryLogicHelper;
  private Binding<NewAlbumHelperFactory> newAlbumHelperFactory;

  public FragmentAlbumHelper$$InjectAdapter() {
    // The third argument is false because FragmentAlbumHelper carries no @Singleton, so each get
    // call builds a new helper rather than reusing one.
    super("com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper", "members/com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper", false, com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper.class);
  }

  @Override
  public final void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and FragmentAlbumHelper is passed
    // as the class that requires it.
    groupDescriptionItemManager = (Binding<GroupDescriptionItemManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager", FragmentAlbumHelper.class, getClass().getClassLoader());
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", FragmentAlbumHelper.class, getClass().getClassLoader());
    queryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", FragmentAlbumHelper.class, getClass().getClassLoader());
    newAlbumHelperFactory = (Binding<NewAlbumHelperFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory", FragmentAlbumHelper.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are listed; injectMembersBindings gets nothing because
    // FragmentAlbumHelper declares no field or method injection.
    getBindings.add(groupDescriptionItemManager);
    getBindings.add(log);
    getBindings.add(queryLogicHelper);
    getBindings.add(newAlbumHelperFactory);
  }

  @Override
  public final FragmentAlbumHelper get() {
    // The argument order must match the parameter order of the @Inject constructor.
    return new FragmentAlbumHelper(groupDescriptionItemManager.get(), log.get(), queryLogicHelper.get(), newAlbumHelperFactory.get());
  }

}
