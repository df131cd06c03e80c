/*
 * Dagger 1 binding that builds NewAlbumHelper for the object graph. attach obtains four dependency
 * bindings from the Linker, getDependencies exposes them to graph validation, and get constructs a
 * helper from their values, so attach has to run before get. The super call registers provide and
 * members keys under the class name with false as the singleton flag, so each get returns a new
 * helper.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;

import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Binder} of {@link NewAlbumHelper}.
 */
public final class NewAlbumHelper$$InjectAdapter extends Binding<NewAlbumHelper> implements Provider<NewAlbumHelper> {
  private Binding<Provider<BundleHelper>> bundleHelperProviderBinding;
  private Binding<NewAlbumPlaylistActionFactory> newAlbumPlaylistActionFactoryBinding;
  private Binding<UpdatePlaylistsAlbumsActionFactory> updatePlaylistsAlbumsActionFactoryBinding;
  /**
   * The Activity is requested from the graph, so this binding needs a graph that binds
   * android.app.Activity.
   */
  private Binding<Activity> activityBinding;

  public NewAlbumHelper$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.util.NewAlbumHelper", "members/com.bridato.syncdrive.android.ui.util.NewAlbumHelper", false, NewAlbumHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key is Provider<BundleHelper>, so the helper receives a provider and calls get on it
    // each time it builds a bundle.
    bundleHelperProviderBinding = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", NewAlbumHelper.class, getClass().getClassLoader());
    newAlbumPlaylistActionFactoryBinding = (Binding<NewAlbumPlaylistActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory", NewAlbumHelper.class, getClass().getClassLoader());
    updatePlaylistsAlbumsActionFactoryBinding = (Binding<UpdatePlaylistsAlbumsActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory", NewAlbumHelper.class, getClass().getClassLoader());
    activityBinding = (Binding<Activity>) linker.requestBinding("android.app.Activity", NewAlbumHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bundleHelperProviderBinding);
    getBindings.add(newAlbumPlaylistActionFactoryBinding);
    getBindings.add(updatePlaylistsAlbumsActionFactoryBinding);
    getBindings.add(activityBinding);
  }

  @Override
  public NewAlbumHelper get() {
    // Values are read from the linked bindings on every get, in constructor order: provider, the
    // two action factories, then the activity.
    return new NewAlbumHelper(bundleHelperProviderBinding.get(), newAlbumPlaylistActionFactoryBinding.get(), updatePlaylistsAlbumsActionFactoryBinding.get(), activityBinding.get());
  }

}
