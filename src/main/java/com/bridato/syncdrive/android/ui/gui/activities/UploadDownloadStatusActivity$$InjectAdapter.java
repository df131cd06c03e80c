/*
 * Dagger 1 binding that creates UploadDownloadStatusActivity instances and fills their injected
 * fields. The linker first calls attach, which resolves one binding per injected field plus a
 * members binding for BaseActivity. getDependencies then reports all of them as members-injection
 * dependencies so the graph can link them. get builds a new activity with the no-argument
 * constructor and hands it to injectMembers, which copies each binding's value into the matching
 * field and finally lets the BaseActivity binding inject the superclass fields. attach must have
 * run before get or injectMembers, because until then every binding field is null.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.NotificationManager;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.CancelAllUploadTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<UploadDownloadStatusActivity>} implementation which satisfies dependencies
 * and injects the fields.
 */
public final class UploadDownloadStatusActivity$$InjectAdapter extends Binding<UploadDownloadStatusActivity> implements Provider<UploadDownloadStatusActivity>, MembersInjector<UploadDownloadStatusActivity> {
  /**
   * Each field holds the binding for one injected field of the activity; they are set only in
   * attach and read in injectMembers, so they stay null until linking has happened.
   */
  private Binding<DownloadDescriptionItemHolder> downloadDescriptionItemHolderBinding;
  private Binding<DownloadQueue> downloadQueueBinding;
  private Binding<UploadQueue> uploadQueueBinding;
  private Binding<UploadStatusUiUpdater> uploadStatusUiUpdaterBinding;
  private Binding<Provider<CancelAllUploadTask>> cancelAllUploadTaskProviderBinding;
  private Binding<Provider<CancelAllDownloadTask>> cancelAllDownloadTaskProviderBinding;
  private Binding<UploadStatusActivityUtils> uploadStatusActivityUtilsBinding;
  private Binding<DownloadStatusActivityUtils> downloadStatusActivityUtilsBinding;
  private Binding<AuthenticationManager> authenticationManagerBinding;
  private Binding<PackageSignatureHelper> packageSignatureHelperBinding;
  private Binding<Converter> converterBinding;
  private Binding<MessageLooperThread> messageLooperThreadBinding;
  private Binding<DownloadHelper> downloadHelperBinding;
  private Binding<RestoreTask.RestoreTaskListener> restoreTaskListenerBinding;
  private Binding<ToastFactory> toastFactoryBinding;
  private Binding<IntentStrings> intentStringsBinding;
  private Binding<NotificationManager> notificationManagerBinding;
  private Binding<Appenrich> appenrichBinding;
  /**
   * Binding for the superclass members rather than a provided instance; it is used only to inject
   * the fields BaseActivity declares.
   */
  private Binding<BaseActivity> baseActivityBinding;

  public UploadDownloadStatusActivity$$InjectAdapter() {
    // Passes the provide key (the class name), the members key (the same name prefixed with
    // members/), false so the binding is not a singleton and each get call yields a new activity,
    // and the class itself as the object that requires it.
    super("com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivity", false, UploadDownloadStatusActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request uses the fully qualified type name as key, names the activity as the requester
    // and loads through this adapter's class loader; the key string must match the key under which
    // that type is provided for the linker to find it.
    downloadDescriptionItemHolderBinding = (Binding<DownloadDescriptionItemHolder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    downloadQueueBinding = (Binding<DownloadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadQueue", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    uploadQueueBinding = (Binding<UploadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.UploadQueue", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    uploadStatusUiUpdaterBinding = (Binding<UploadStatusUiUpdater>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    // Provider-typed keys keep the javax.inject.Provider wrapper in the key, so the activity
    // receives a provider and can ask it for an instance at the moment it needs one, instead of
    // one resolved during injection.
    cancelAllUploadTaskProviderBinding = (Binding<Provider<CancelAllUploadTask>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.CancelAllUploadTask>", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    cancelAllDownloadTaskProviderBinding = (Binding<Provider<CancelAllDownloadTask>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.CancelAllDownloadTask>", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    uploadStatusActivityUtilsBinding = (Binding<UploadStatusActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    downloadStatusActivityUtilsBinding = (Binding<DownloadStatusActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    authenticationManagerBinding = (Binding<AuthenticationManager>) linker.requestBinding("com.bridato.syncdrive.android.model.auth.AuthenticationManager", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    packageSignatureHelperBinding = (Binding<PackageSignatureHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageSignatureHelper", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    messageLooperThreadBinding = (Binding<MessageLooperThread>) linker.requestBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    downloadHelperBinding = (Binding<DownloadHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    restoreTaskListenerBinding = (Binding<RestoreTask.RestoreTaskListener>) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    intentStringsBinding = (Binding<IntentStrings>) linker.requestBinding("com.bridato.syncdrive.android.model.IntentStrings", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    notificationManagerBinding = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", UploadDownloadStatusActivity.class, getClass().getClassLoader());
    // The BaseActivity request uses its members key and passes two extra boolean arguments that
    // the other requests do not pass; the resulting binding is only ever used through
    // injectMembers.
    baseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", UploadDownloadStatusActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings, including the superclass members binding, go into the members-injection set;
    // nothing is added to getBindings because get needs no constructor arguments.
    injectMembersBindings.add(downloadDescriptionItemHolderBinding);
    injectMembersBindings.add(downloadQueueBinding);
    injectMembersBindings.add(uploadQueueBinding);
    injectMembersBindings.add(uploadStatusUiUpdaterBinding);
    injectMembersBindings.add(cancelAllUploadTaskProviderBinding);
    injectMembersBindings.add(cancelAllDownloadTaskProviderBinding);
    injectMembersBindings.add(uploadStatusActivityUtilsBinding);
    injectMembersBindings.add(downloadStatusActivityUtilsBinding);
    injectMembersBindings.add(authenticationManagerBinding);
    injectMembersBindings.add(packageSignatureHelperBinding);
    injectMembersBindings.add(converterBinding);
    injectMembersBindings.add(messageLooperThreadBinding);
    injectMembersBindings.add(downloadHelperBinding);
    injectMembersBindings.add(restoreTaskListenerBinding);
    injectMembersBindings.add(toastFactoryBinding);
    injectMembersBindings.add(intentStringsBinding);
    injectMembersBindings.add(notificationManagerBinding);
    injectMembersBindings.add(appenrichBinding);
    injectMembersBindings.add(baseActivityBinding);
  }

  /**
   * Provider entry point: each call returns a new, fully injected activity.
   */
  @Override
  public UploadDownloadStatusActivity get() {
    // The no-argument constructor is used, so every field value comes from injectMembers rather
    // than from constructor parameters.
    UploadDownloadStatusActivity result = new UploadDownloadStatusActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UploadDownloadStatusActivity object) {
    // Fields are assigned directly, which works because the activity declares them package-private
    // and this adapter lives in the same package; renaming a field or changing its visibility
    // requires the matching change here.
    object.mDownloadDescriptionItemHolder = downloadDescriptionItemHolderBinding.get();
    object.mDownloadQueue = downloadQueueBinding.get();
    object.mUploadQueue = uploadQueueBinding.get();
    object.mUploadStatusUiUpdater = uploadStatusUiUpdaterBinding.get();
    object.mCancelAllUploadTaskProvider = cancelAllUploadTaskProviderBinding.get();
    object.mCancelAllDownloadTaskProvider = cancelAllDownloadTaskProviderBinding.get();
    object.mUploadStatusActivityUtils = uploadStatusActivityUtilsBinding.get();
    object.mDownloadStatusActivityUtils = downloadStatusActivityUtilsBinding.get();
    object.mAuthenticationManager = authenticationManagerBinding.get();
    object.mPackageSignatureHelper = packageSignatureHelperBinding.get();
    object.mConverter = converterBinding.get();
    object.mMessageLooperThread = messageLooperThreadBinding.get();
    object.mDownloadHelper = downloadHelperBinding.get();
    object.mRestoreTaskListener = restoreTaskListenerBinding.get();
    object.mToastFactory = toastFactoryBinding.get();
    object.intentStrings = intentStringsBinding.get();
    object.mNotificationManager = notificationManagerBinding.get();
    object.appenrich = appenrichBinding.get();
    // The superclass fields are injected last, after all of this class's own fields have been set.
    baseActivityBinding.injectMembers(object);
  }
}
