/*
 * Provides a Dagger 1 binding that builds DownloadHelper through its injectable constructor. The
 * linker first calls attach, which looks up one binding per constructor parameter by its string
 * key and stores it in a field. getDependencies then reports those eighteen bindings so the graph
 * can link them together with this one. Finally get resolves each stored binding and passes the
 * results to the constructor in parameter order. The fields are the only state, and get depends on
 * attach having filled them first.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.NotificationManager;
import android.content.Context;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.bridato.syncdrive.android.model.workers.PlaylistQueryController;
import com.bridato.syncdrive.android.model.workers.ShareResourcesQueryController;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Being both the graph's Binding and a javax.inject Provider lets code that holds this adapter
 * obtain DownloadHelper instances by calling get() directly.
 */
public final class DownloadHelper$$InjectAdapter extends Binding<DownloadHelper>
  implements Provider<DownloadHelper>
{
  /**
   * Holds one binding per DownloadHelper constructor parameter. Each stays null until attach runs,
   * so calling get() before linking throws a NullPointerException.
   */
  private Binding<ToastFactory> toastFactoryBinding;
  private Binding<DownloadDescriptionItemHolder> descriptionItemHolderBinding;
  private Binding<Provider<BundleHelper>> bundleHelperProviderBinding;
  private Binding<DownloadFileActionFactory> fileActionFactoryBinding;
  private Binding<PlaylistQueryController> playlistQueryControllerBinding;
  private Binding<ShareResourcesQueryController> shareResourcesQueryControllerBinding;
  private Binding<FileController> fileControllerBinding;
  private Binding<NotificationManager> notificationManagerBinding;
  private Binding<NotificationCreator> notificationCreatorBinding;
  private Binding<DownloadQueue> downloadQueueBinding;
  private Binding<Log> logBinding;
  private Binding<Provider<CancelAllDownloadTask>> cancelAllDownloadTaskProviderBinding;
  private Binding<WarningFactory> warningFactoryBinding;
  private Binding<Context> contextBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<RemoteDescriptionFactory> remoteDescriptionFactoryBinding;
  private Binding<CsDtoBuilder> csDtoBuilderBinding;
  private Binding<NotificationUtils> notificationUtilsBinding;

  public DownloadHelper$$InjectAdapter()
  {
    // The first key names DownloadHelper for constructor injection and the second, with its
    // members/ prefix, names it for member injection. The false flag is the non-singleton setting,
    // and get() below creates a new DownloadHelper on every call.
    super("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", "members/com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", false, DownloadHelper.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // Each key is a fully qualified type name and must match the key under which some module or
    // adapter provides that type. DownloadHelper.class is passed as the requiring class, and this
    // adapter's class loader is used to locate the other generated adapters. The casts are
    // unchecked, so a key bound to a different type fails only when its value is used.
    this.toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", DownloadHelper.class, getClass().getClassLoader());
    this.descriptionItemHolderBinding = (Binding<DownloadDescriptionItemHolder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder", DownloadHelper.class, getClass().getClassLoader());
    // A javax.inject.Provider key asks for a provider wrapper rather than an instance. This lets
    // DownloadHelper obtain a BundleHelper each time it needs one instead of keeping a single
    // instance.
    this.bundleHelperProviderBinding = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", DownloadHelper.class, getClass().getClassLoader());
    this.fileActionFactoryBinding = (Binding<DownloadFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactory", DownloadHelper.class, getClass().getClassLoader());
    this.playlistQueryControllerBinding = (Binding<PlaylistQueryController>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.PlaylistQueryController", DownloadHelper.class, getClass().getClassLoader());
    this.shareResourcesQueryControllerBinding = (Binding<ShareResourcesQueryController>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.ShareResourcesQueryController", DownloadHelper.class, getClass().getClassLoader());
    this.fileControllerBinding = (Binding<FileController>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.FileController", DownloadHelper.class, getClass().getClassLoader());
    this.notificationManagerBinding = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", DownloadHelper.class, getClass().getClassLoader());
    this.notificationCreatorBinding = (Binding<NotificationCreator>) linker.requestBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", DownloadHelper.class, getClass().getClassLoader());
    this.downloadQueueBinding = (Binding<DownloadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadQueue", DownloadHelper.class, getClass().getClassLoader());
    this.logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", DownloadHelper.class, getClass().getClassLoader());
    this.cancelAllDownloadTaskProviderBinding = (Binding<Provider<CancelAllDownloadTask>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.CancelAllDownloadTask>", DownloadHelper.class, getClass().getClassLoader());
    this.warningFactoryBinding = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", DownloadHelper.class, getClass().getClassLoader());
    this.contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", DownloadHelper.class, getClass().getClassLoader());
    this.apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", DownloadHelper.class, getClass().getClassLoader());
    this.remoteDescriptionFactoryBinding = (Binding<RemoteDescriptionFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory", DownloadHelper.class, getClass().getClassLoader());
    this.csDtoBuilderBinding = (Binding<CsDtoBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder", DownloadHelper.class, getClass().getClassLoader());
    this.notificationUtilsBinding = (Binding<NotificationUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", DownloadHelper.class, getClass().getClassLoader());
  }

  /**
   * Every binding goes into getBindings because each one is needed to call the constructor.
   * injectMembersBindings stays empty, since DownloadHelper receives all of its dependencies
   * through its constructor.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(this.toastFactoryBinding);
    getBindings.add(this.descriptionItemHolderBinding);
    getBindings.add(this.bundleHelperProviderBinding);
    getBindings.add(this.fileActionFactoryBinding);
    getBindings.add(this.playlistQueryControllerBinding);
    getBindings.add(this.shareResourcesQueryControllerBinding);
    getBindings.add(this.fileControllerBinding);
    getBindings.add(this.notificationManagerBinding);
    getBindings.add(this.notificationCreatorBinding);
    getBindings.add(this.downloadQueueBinding);
    getBindings.add(this.logBinding);
    getBindings.add(this.cancelAllDownloadTaskProviderBinding);
    getBindings.add(this.warningFactoryBinding);
    getBindings.add(this.contextBinding);
    getBindings.add(this.apiConfigManagerBinding);
    getBindings.add(this.remoteDescriptionFactoryBinding);
    getBindings.add(this.csDtoBuilderBinding);
    getBindings.add(this.notificationUtilsBinding);
  }

  @Override
  public DownloadHelper get()
  {
    // Arguments follow the constructor's parameter order exactly, and the compiler checks their
    // types. A parameter added to DownloadHelper needs a field, a requestBinding call in attach,
    // an entry in getDependencies and an argument at the matching position here.
    return new DownloadHelper(this.toastFactoryBinding.get(), this.descriptionItemHolderBinding.get(), this.bundleHelperProviderBinding.get(), this.fileActionFactoryBinding.get(), this.playlistQueryControllerBinding.get(), this.shareResourcesQueryControllerBinding.get(), this.fileControllerBinding.get(), this.notificationManagerBinding.get(), this.notificationCreatorBinding.get(), this.downloadQueueBinding.get(), this.logBinding.get(), this.cancelAllDownloadTaskProviderBinding.get(), this.warningFactoryBinding.get(), this.contextBinding.get(), this.apiConfigManagerBinding.get(), this.remoteDescriptionFactoryBinding.get(), this.csDtoBuilderBinding.get(), this.notificationUtilsBinding.get());
  }
}
