/*
 * Builds DownloadFileActionFactory objects for the injector by resolving one Provider binding for
 * each of the factory's seventeen constructor parameters. The linker first calls attach, which
 * fills the fields with bindings looked up by key. It then calls getDependencies to learn which
 * bindings must be linked. Only after that may get() be called; it pulls a Provider out of each
 * binding and passes them to the factory's constructor. No binding is resolved to an actual
 * dependency here, so creating a factory creates none of its collaborators.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link DownloadFileActionFactory} instances.
 */
public final class DownloadFileActionFactory$$InjectAdapter extends Binding<DownloadFileActionFactory> implements Provider<DownloadFileActionFactory> {
  /**
   * Each field holds the linker's binding for a Provider of one dependency, not for the dependency
   * itself, so resolving it yields a Provider that DownloadFileActionFactory can call later. All
   * of them stay null until attach runs.
   */
  private Binding<Provider<Log>> logProvider;
  private Binding<Provider<Converter>> converterProvider;
  private Binding<Provider<TypeRecognizationUtils>> typeRecognizationUtilsProvider;
  private Binding<Provider<DownloadDescriptionItemHolder>> downloadDescriptionItemHolderProvider;
  private Binding<Provider<ApiConfigManager>> apiConfigManagerProvider;
  private Binding<Provider<DownloadQueue>> downloadQueueProvider;
  private Binding<Provider<DataStorage>> dataStorageProvider;
    private Binding<Provider<FileDownloadController>> fileDownloadControllerProvider;
  private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheManagerProvider;
  private Binding<Provider<NetworkSwitchingDialogs>> networkSwitchingDialogsProvider;
  private Binding<Provider<ToastFactory>> toastFactoryProvider;
  private Binding<Provider<NotificationHandlerFactory>> notificationHandlerFactoryProvider;
  private Binding<Provider<DownloadStatusActivityUtils>> downloadStatusActivityUtilsProvider;
  private Binding<Provider<Context>> contextProvider;
  private Binding<Provider<AnalyticsRestore>> analyticsRestoreProvider;
  private Binding<Provider<WindowManager>> windowManagerProvider;
  private Binding<Provider<Appenrich>> appenrichProvider;

  /**
   * Registers under the class name as the provide key and the same name with a "members/" prefix
   * as the members key. The false flag makes this binding non-singleton, so each get() builds a
   * new DownloadFileActionFactory. DownloadFileActionFactory.class is recorded as the class that
   * requires these bindings.
   */
  public DownloadFileActionFactory$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactory", "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactory", false, DownloadFileActionFactory.class);
  }

  /**
   * Each key string must spell the Provider type exactly as the matching field declares it. The
   * cast is unchecked, so a binding of the wrong type would be accepted here and the mismatch
   * would surface only when get() passes the value on. Passing this class's own loader lets the
   * linker look up the requested bindings through the same class loader.
   */
  @Override
  public void attach(Linker linker) {
    logProvider = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", DownloadFileActionFactory.class, getClass().getClassLoader());
      converterProvider = (Binding<Provider<Converter>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.Converter>", DownloadFileActionFactory.class, getClass().getClassLoader());
      typeRecognizationUtilsProvider = (Binding<Provider<TypeRecognizationUtils>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.TypeRecognizationUtils>", DownloadFileActionFactory.class, getClass().getClassLoader());
      downloadDescriptionItemHolderProvider = (Binding<Provider<DownloadDescriptionItemHolder>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder>", DownloadFileActionFactory.class, getClass().getClassLoader());
      apiConfigManagerProvider = (Binding<Provider<ApiConfigManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>", DownloadFileActionFactory.class, getClass().getClassLoader());
      downloadQueueProvider = (Binding<Provider<DownloadQueue>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.transport.DownloadQueue>", DownloadFileActionFactory.class, getClass().getClassLoader());
      dataStorageProvider = (Binding<Provider<DataStorage>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.DataStorage>", DownloadFileActionFactory.class, getClass().getClassLoader());
      fileDownloadControllerProvider = (Binding<Provider<FileDownloadController>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.workers.FileDownloadController>", DownloadFileActionFactory.class, getClass().getClassLoader());
      thumbnailCacheManagerProvider = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", DownloadFileActionFactory.class, getClass().getClassLoader());
      networkSwitchingDialogsProvider = (Binding<Provider<NetworkSwitchingDialogs>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs>", DownloadFileActionFactory.class, getClass().getClassLoader());
      toastFactoryProvider = (Binding<Provider<ToastFactory>>) linker.requestBinding("javax.inject.Provider<com.minonia.mockable.android.widget.ToastFactory>", DownloadFileActionFactory.class, getClass().getClassLoader());
      notificationHandlerFactoryProvider = (Binding<Provider<NotificationHandlerFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactory>", DownloadFileActionFactory.class, getClass().getClassLoader());
      downloadStatusActivityUtilsProvider = (Binding<Provider<DownloadStatusActivityUtils>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils>", DownloadFileActionFactory.class, getClass().getClassLoader());
      contextProvider = (Binding<Provider<Context>>) linker.requestBinding("javax.inject.Provider<android.content.Context>", DownloadFileActionFactory.class, getClass().getClassLoader());
      analyticsRestoreProvider = (Binding<Provider<AnalyticsRestore>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.analytics.AnalyticsRestore>", DownloadFileActionFactory.class, getClass().getClassLoader());
      windowManagerProvider = (Binding<Provider<WindowManager>>) linker.requestBinding("javax.inject.Provider<android.view.WindowManager>", DownloadFileActionFactory.class, getClass().getClassLoader());
      appenrichProvider = (Binding<Provider<Appenrich>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.appenrich.Appenrich>", DownloadFileActionFactory.class, getClass().getClassLoader());
  }

  /**
   * Reports all seventeen Provider bindings as get-dependencies so the linker links them before
   * get() runs. injectMembersBindings is left untouched because the factory receives everything
   * through its constructor and has no injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(logProvider);
      getBindings.add(converterProvider);
      getBindings.add(typeRecognizationUtilsProvider);
      getBindings.add(downloadDescriptionItemHolderProvider);
      getBindings.add(apiConfigManagerProvider);
      getBindings.add(downloadQueueProvider);
      getBindings.add(dataStorageProvider);
      getBindings.add(fileDownloadControllerProvider);
      getBindings.add(thumbnailCacheManagerProvider);
      getBindings.add(networkSwitchingDialogsProvider);
      getBindings.add(toastFactoryProvider);
      getBindings.add(notificationHandlerFactoryProvider);
      getBindings.add(downloadStatusActivityUtilsProvider);
      getBindings.add(contextProvider);
      getBindings.add(analyticsRestoreProvider);
      getBindings.add(windowManagerProvider);
      getBindings.add(appenrichProvider);
  }

  /**
   * Requires attach to have run first; otherwise each field is null and the first .get() throws a
   * NullPointerException. Each call returns a new factory holding Provider objects, not dependency
   * instances. The arguments follow the constructor's parameter order one for one, so adding or
   * reordering a constructor parameter means changing the field, attach, getDependencies and this
   * call together.
   */
  @Override
  public DownloadFileActionFactory get() {
    return new DownloadFileActionFactory(logProvider.get(), converterProvider.get(),
            typeRecognizationUtilsProvider.get(), downloadDescriptionItemHolderProvider.get(),
            apiConfigManagerProvider.get(), downloadQueueProvider.get(), dataStorageProvider.get(),
            fileDownloadControllerProvider.get(), thumbnailCacheManagerProvider.get(), networkSwitchingDialogsProvider.get(),
            toastFactoryProvider.get(), notificationHandlerFactoryProvider.get(),
            downloadStatusActivityUtilsProvider.get(), contextProvider.get(),
            analyticsRestoreProvider.get(), windowManagerProvider.get(), appenrichProvider.get());
  }

}
