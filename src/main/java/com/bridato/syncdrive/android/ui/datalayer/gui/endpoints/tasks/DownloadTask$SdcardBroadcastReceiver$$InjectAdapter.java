/*
 * Wires the dependencies of the SD-card broadcast receiver through Dagger's runtime linker. attach
 * looks up one binding for each injected field of the receiver, plus one for the members of its
 * superclass. getDependencies reports all of these as members-injection dependencies.
 * injectMembers copies each binding's value into the matching receiver field and then hands the
 * object to the superclass binding. get builds a receiver with its no-argument constructor and
 * runs the same injection; attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.sdcardclient.CloseAllStreams;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves both as the provider of new receivers and as the members injector for existing ones, so
 * the same set of bindings fills an instance whether this adapter built it or not.
 */
public final class DownloadTask$SdcardBroadcastReceiver$$InjectAdapter extends Binding<DownloadTask.SdcardBroadcastReceiver> implements Provider<DownloadTask.SdcardBroadcastReceiver>, MembersInjector<DownloadTask.SdcardBroadcastReceiver> {
  /**
   * Holds the linker's binding for mLog; this and the other binding fields below stay null until
   * attach assigns them.
   */
  private Binding<Log> logBinding;
  
  private Binding<SyncUtils> syncUtilsBinding;
  
  private Binding<DataStorage> dataStorageBinding;
  
  private Binding<Storage> storageBinding;
  
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  
  private Binding<CloseAllStreams> closeAllStreamsBinding;
  
  private Binding<DownloadQueue> downloadQueueBinding;
  
  private Binding<UploadQueue> uploadQueueBinding;
  
  private Binding<ToastFactory> toastFactoryBinding;
  
  private Binding<WarningFactory> warningFactoryBinding;
  
  private Binding<NotificationUtils> notificationUtilsBinding;
  
  private Binding<NotificationFactory> notificationFactoryBinding;
  
  /**
   * Binding for the members of the receiver's superclass, used only to finish injection after the
   * receiver's own fields are set.
   */
  private Binding<InjectedBroadcastReceiver> injectedBroadcastReceiverBinding;
  
  public DownloadTask$SdcardBroadcastReceiver$$InjectAdapter() {
    // Registers a provide key and a members key (the same class name prefixed with members/) for
    // the receiver; the false argument makes the binding non-singleton, so each get call builds a
    // separate receiver.
    super("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.DownloadTask$SdcardBroadcastReceiver", "members/com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.DownloadTask$SdcardBroadcastReceiver", false, DownloadTask.SdcardBroadcastReceiver.class);
  }
  
  public void attach(Linker linker) {
    // Each request names its dependency by fully qualified key, records the receiver class as the
    // requester, and passes this adapter's class loader so the linker can find further adapters;
    // the cast is unchecked and relies on the key matching the field type.
    this.logBinding = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.syncUtilsBinding = (Binding<SyncUtils>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.dataStorageBinding = (Binding<DataStorage>)linker.requestBinding("com.bridato.syncdrive.android.model.util.DataStorage", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.storageBinding = (Binding<Storage>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Storage", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.preferencesEndPointBinding = (Binding<PreferencesEndPoint>)linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.apiConfigManagerBinding = (Binding<ApiConfigManager>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.closeAllStreamsBinding = (Binding<CloseAllStreams>)linker.requestBinding("com.bridato.syncdrive.android.model.gui.sdcardclient.CloseAllStreams", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.downloadQueueBinding = (Binding<DownloadQueue>)linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadQueue", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.uploadQueueBinding = (Binding<UploadQueue>)linker.requestBinding("com.bridato.syncdrive.android.model.transport.UploadQueue", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.toastFactoryBinding = (Binding<ToastFactory>)linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.warningFactoryBinding = (Binding<WarningFactory>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.notificationUtilsBinding = (Binding<NotificationUtils>)linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    this.notificationFactoryBinding = (Binding<NotificationFactory>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader());
    // Unlike the thirteen field requests, the superclass is requested by its members key with the
    // extra flags false and true, which are the linker's must-have-injections and library options.
    this.injectedBroadcastReceiverBinding = (Binding<InjectedBroadcastReceiver>)linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver", DownloadTask.SdcardBroadcastReceiver.class, getClass().getClassLoader(), false, true);
  }
  
  /**
   * All fourteen bindings go into the members-injection set and none into getBindings, because the
   * receiver is created through a no-argument constructor and every dependency arrives through
   * fields.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this.logBinding);
    injectMembersBindings.add(this.syncUtilsBinding);
    injectMembersBindings.add(this.dataStorageBinding);
    injectMembersBindings.add(this.storageBinding);
    injectMembersBindings.add(this.preferencesEndPointBinding);
    injectMembersBindings.add(this.apiConfigManagerBinding);
    injectMembersBindings.add(this.closeAllStreamsBinding);
    injectMembersBindings.add(this.downloadQueueBinding);
    injectMembersBindings.add(this.uploadQueueBinding);
    injectMembersBindings.add(this.toastFactoryBinding);
    injectMembersBindings.add(this.warningFactoryBinding);
    injectMembersBindings.add(this.notificationUtilsBinding);
    injectMembersBindings.add(this.notificationFactoryBinding);
    injectMembersBindings.add(this.injectedBroadcastReceiverBinding);
  }
  
  public DownloadTask.SdcardBroadcastReceiver get() {
    // Construction takes no arguments, so the new receiver has null dependencies until the next
    // line injects them.
    DownloadTask.SdcardBroadcastReceiver result = new DownloadTask.SdcardBroadcastReceiver();
    injectMembers(result);
    return result;
  }
  
  public void injectMembers(DownloadTask.SdcardBroadcastReceiver object) {
    // Fields are assigned directly, which works only because they are package-private in the same
    // package; a private field would break this assignment.
    object.mLog = this.logBinding.get();
    object.mSyncUtils = this.syncUtilsBinding.get();
    object.mDataStorage = this.dataStorageBinding.get();
    object.mStorage = this.storageBinding.get();
    object.mPreferencesEndPoint = this.preferencesEndPointBinding.get();
    object.mApiConfigManager = this.apiConfigManagerBinding.get();
    object.mCloseAllStreams = this.closeAllStreamsBinding.get();
    object.mDownloadQueue = this.downloadQueueBinding.get();
    object.mUploadQueue = this.uploadQueueBinding.get();
    object.mToastFactory = this.toastFactoryBinding.get();
    object.mWarningFactory = this.warningFactoryBinding.get();
    object.mNotificationUtils = this.notificationUtilsBinding.get();
    object.mNotificationFactory = this.notificationFactoryBinding.get();
    // Superclass members are injected last, after every field of the receiver itself has been set.
    this.injectedBroadcastReceiverBinding.injectMembers(object);
  }
}
