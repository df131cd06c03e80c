/*
 * Dagger 1 binding that builds NewAlbumHelperFactory for the object graph. attach requests three
 * Provider bindings, getDependencies hands them to graph validation, and get passes the resulting
 * providers to the factory's constructor. Because every dependency arrives as a Provider, the
 * BundleHelper and the two action factories are resolved only when the factory or the helper calls
 * get on them, not when the factory is built. The singleton flag is false, so each get returns a
 * new factory.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Binder} of {@link NewAlbumHelperFactory}.
 */
public final class NewAlbumHelperFactory$$InjectAdapter extends Binding<NewAlbumHelperFactory> implements Provider<NewAlbumHelperFactory> {
  private Binding<Provider<BundleHelper>> bundleHelperProviderBinding;
  private Binding<Provider<NewAlbumPlaylistActionFactory>> newAlbumPlaylistActionFactoryProviderBinding;
  private Binding<Provider<UpdatePlaylistsAlbumsActionFactory>> updatePlaylistsAlbumsActionFactoryProviderBinding;

  public NewAlbumHelperFactory$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory", "members/com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory", false, NewAlbumHelperFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are full generic type strings and must match the keys under which the graph binds these
    // providers.
    bundleHelperProviderBinding = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", NewAlbumHelperFactory.class, getClass().getClassLoader());
    newAlbumPlaylistActionFactoryProviderBinding = (Binding<Provider<NewAlbumPlaylistActionFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory>", NewAlbumHelperFactory.class, getClass().getClassLoader());
    updatePlaylistsAlbumsActionFactoryProviderBinding = (Binding<Provider<UpdatePlaylistsAlbumsActionFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory>", NewAlbumHelperFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bundleHelperProviderBinding);
    getBindings.add(newAlbumPlaylistActionFactoryProviderBinding);
    getBindings.add(updatePlaylistsAlbumsActionFactoryProviderBinding);
  }

  @Override
  public NewAlbumHelperFactory get() {
    // attach must have run first, or these binding fields are still null.
    return new NewAlbumHelperFactory(bundleHelperProviderBinding.get(), newAlbumPlaylistActionFactoryProviderBinding.get(), updatePlaylistsAlbumsActionFactoryProviderBinding.get());
  }

}
