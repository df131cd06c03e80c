package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RepositoryManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.SearchManagerImpl;
import com.bridato.syncdrive.android.model.nab.utils.NabContactsUtilImpl;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerExSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RepositoryManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.SearchManagerSyncImpl;
import com.bridato.syncdrive.android.model.workers.FileDownloadControllerImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Environment;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger module adapter for SyncDriveModule. Each nested binding requests its
 * dependencies from the linker, reports them, and calls the matching provide method.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter {

  /**
   * Binds the ShareVisitor key to whatever provideShareVisitor returns when given a
   * ShareVisitorImpl. Every adapter below follows the same pattern: request in attach, report in
   * getDependencies, build in get.
   */
  public static final class ProvideShareVisitorProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareVisitorImpl> shareVisitorImpl;

    public ProvideShareVisitorProvidesAdapter(SyncDriveModule module) {
      // The key string must match the key computed at every injection point exactly, including
      // package and any qualifier prefix. A mismatch still compiles and only fails when the graph
      // is linked. The false flag means no singleton, so every get() calls provideShareVisitor
      // again.
      super("com.bridato.syncdrive.android.model.visitor.ShareVisitor", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareVisitor");
      this.module = module;
      // Marks the binding as non-library, so a full-graph check may report it if nothing injects
      // this key.
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // attach runs during linking, before any get(). Until then the field is null and get() would
      // throw NullPointerException. SyncDriveModule.class is passed as the requester of the
      // dependency, and this class's loader is used to find the requested type.
      shareVisitorImpl = (Binding<ShareVisitorImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      // Delegates straight to the module, so whatever provideShareVisitor returns is handed out,
      // null included.
      return module.provideShareVisitor(shareVisitorImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      // Only getBindings is filled, because this provider has no members-injection dependencies
      // and leaves injectMembersBindings untouched. A field left out here is hidden from graph
      // validation.
      getBindings.add(shareVisitorImpl);
    }
  }

  public static final class ProvideDescriptionVisitorProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<DescriptionVisitorImpl> descriptionVisitorImpl;

    public ProvideDescriptionVisitorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.visitor.DescriptionVisitor", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDescriptionVisitor");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      descriptionVisitorImpl = (Binding<DescriptionVisitorImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideDescriptionVisitor(descriptionVisitorImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(descriptionVisitorImpl);
    }
  }

  /**
   * Unqualified RepositoryManager. Its "sync" counterpart follows, and the two must keep different
   * keys.
   */
  public static final class ProvideRepositoryManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RepositoryManagerImpl> repositoryManagerImpl;

    public ProvideRepositoryManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRepositoryManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      repositoryManagerImpl = (Binding<RepositoryManagerImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RepositoryManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideRepositoryManager(repositoryManagerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(repositoryManagerImpl);
    }
  }

  public static final class ProvideRepositoryManagerProvidesAdapter2 extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RepositoryManagerSyncImpl> repositoryManagerSyncImpl;

    public ProvideRepositoryManagerProvidesAdapter2(SyncDriveModule module) {
      // This binding has the same type as the unqualified RepositoryManager binding above and is
      // told apart only by the Named "sync" prefix. Both call a method named
      // provideRepositoryManager, and the argument type passed in get() picks the overload.
      super("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRepositoryManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      repositoryManagerSyncImpl = (Binding<RepositoryManagerSyncImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.RepositoryManagerSyncImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      // Passing a RepositoryManagerSyncImpl selects the sync overload of provideRepositoryManager.
      // Passing the plain implementation here would return the unqualified flavour under the
      // "sync" key.
      return module.provideRepositoryManager(repositoryManagerSyncImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(repositoryManagerSyncImpl);
    }
  }

  /**
   * Unqualified SearchManager, backed by SearchManagerImpl. The "sync" variant is the next
   * adapter.
   */
  public static final class ProvideSearchManagerProvidesAdapter2 extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<SearchManagerImpl> searchManagerImpl;

    public ProvideSearchManagerProvidesAdapter2(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSearchManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      searchManagerImpl = (Binding<SearchManagerImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.SearchManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideSearchManager(searchManagerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(searchManagerImpl);
    }
  }

  public static final class ProvideSearchManagerProvidesAdapter3 extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<SearchManagerSyncImpl> searchManagerSyncImpl;

    public ProvideSearchManagerProvidesAdapter3(SyncDriveModule module) {
      // This is the "sync"-qualified SearchManager. It shares the provideSearchManager name with
      // the unqualified binding, and the SearchManagerSyncImpl argument in get() selects the
      // overload.
      super("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSearchManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      searchManagerSyncImpl = (Binding<SearchManagerSyncImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.SearchManagerSyncImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideSearchManager(searchManagerSyncImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(searchManagerSyncImpl);
    }
  }

  public static final class ProvideRemoteFolderManagerExProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RemoteFolderManagerExSyncImpl> remoteFolderManagerExSyncImpl;

    public ProvideRemoteFolderManagerExProvidesAdapter(SyncDriveModule module) {
      // Only a "sync"-qualified RemoteFolderManagerEx is bound in this module. The key's dvext
      // package differs from the dv package of the implementation requested in attach.
      super("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFolderManagerEx");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      remoteFolderManagerExSyncImpl = (Binding<RemoteFolderManagerExSyncImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerExSyncImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideRemoteFolderManagerEx(remoteFolderManagerExSyncImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(remoteFolderManagerExSyncImpl);
    }
  }

  /**
   * Needs three inputs. All of them must link before the "dv" Platform can be provided.
   */
  public static final class ProvideDvPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<Platform> platform;

    private Binding<Log> log;

    private Binding<Client> client;

    public ProvideDvPlatformProvidesAdapter(SyncDriveModule module) {
      // The "dv" Platform is built on top of the "dvAndroid" Platform bound further down. The two
      // qualifiers must stay distinct, because giving both the same key would make this binding
      // depend on itself.
      super("@javax.inject.Named(value=dv)/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDvPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // Requests the qualified "dvAndroid" key, not the bare Platform type. An unqualified request
      // would resolve to a different binding, or fail to link if none exists.
      platform = (Binding<Platform>)linker.requestBinding("@javax.inject.Named(value=dvAndroid)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      client = (Binding<Client>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      // Arguments follow the parameter order of provideDvPlatform: Platform, Log, Client.
      return module.provideDvPlatform(platform.get(), log.get(), client.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      // All three fields requested in attach must also be listed here, or validation misses that
      // dependency.
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }
  }

  public static final class ProvideDvAndroidPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<DvConfiguration> dvConfiguration;

    public ProvideDvAndroidPlatformProvidesAdapter(SyncDriveModule module) {
      // This binding is built from DvConfiguration alone and is not a singleton. Each request for
      // the "dvAndroid" Platform, including each one made by the "dv" binding above, calls
      // provideDvAndroidPlatform again.
      super("@javax.inject.Named(value=dvAndroid)/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDvAndroidPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      dvConfiguration = (Binding<DvConfiguration>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideDvAndroidPlatform(dvConfiguration.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(dvConfiguration);
    }
  }

  public static final class ProvideHandsetStorageMotorolaProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<Log> log;

    private Binding<HandsetStorageOther> handsetStorageOther;

    private Binding<Context> context;

    private Binding<Environment> environment;

    public ProvideHandsetStorageMotorolaProvidesAdapter(SyncDriveModule module) {
      // The key is the concrete HandsetStorageMotorola class rather than an interface. The binding
      // is not a singleton, so each request calls provideHandsetStorageMotorola again with fresh
      // lookups of its four inputs.
      super("com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageMotorola", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHandsetStorageMotorola");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // Four separate requests are made. If any of these keys has no binding, linking this
      // provider fails.
      log = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      handsetStorageOther = (Binding<HandsetStorageOther>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther", SyncDriveModule.class, getClass().getClassLoader());
      context = (Binding<Context>)linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      environment = (Binding<Environment>)linker.requestBinding("com.minonia.mockable.android.os.Environment", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      // Argument order follows provideHandsetStorageMotorola: log, handsetStorageOther, context,
      // environment.
      return module.provideHandsetStorageMotorola(log.get(), handsetStorageOther.get(), context.get(), environment.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      // Keep this list in step with the four requests made in attach.
      getBindings.add(log);
      getBindings.add(handsetStorageOther);
      getBindings.add(context);
      getBindings.add(environment);
    }
  }

  public static final class ProvideSlidesViewAdapterFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<SlidesViewAdapterFactoryImpl> slidesViewAdapterFactoryImpl;

    public ProvideSlidesViewAdapterFactoryProvidesAdapter(SyncDriveModule module) {
      // The true flag makes this a singleton. The first result of provideSlidesViewAdapterFactory
      // is kept and returned to every later request, so all consumers share one factory.
      super("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSlidesViewAdapterFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      slidesViewAdapterFactoryImpl = (Binding<SlidesViewAdapterFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideSlidesViewAdapterFactory(slidesViewAdapterFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(slidesViewAdapterFactoryImpl);
    }
  }

  public static final class ProvideShareSlidesViewAdapterFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareSlidesViewAdapterFactoryImpl> shareSlidesViewAdapterFactoryImpl;

    public ProvideShareSlidesViewAdapterFactoryProvidesAdapter(SyncDriveModule module) {
      // Singleton, like the slides factory above: one ShareSlidesViewAdapterFactory is shared by
      // every consumer.
      super("com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareSlidesViewAdapterFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      shareSlidesViewAdapterFactoryImpl = (Binding<ShareSlidesViewAdapterFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideShareSlidesViewAdapterFactory(shareSlidesViewAdapterFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(shareSlidesViewAdapterFactoryImpl);
    }
  }

  public static final class ProvideShareListPagingMechanismFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareListPagingMechanismFactoryImpl> shareListPagingMechanismFactoryImpl;

    public ProvideShareListPagingMechanismFactoryProvidesAdapter(SyncDriveModule module) {
      // Singleton: the first factory returned by provideShareListPagingMechanismFactory is reused
      // for all later requests.
      super("com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareListPagingMechanismFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      shareListPagingMechanismFactoryImpl = (Binding<ShareListPagingMechanismFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideShareListPagingMechanismFactory(shareListPagingMechanismFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(shareListPagingMechanismFactoryImpl);
    }
  }

  public static final class ProvideShareResourceListPagingMechanismFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareResourceListPagingMechanismFactoryImpl> shareResourceListPagingMechanismFactoryImpl;

    public ProvideShareResourceListPagingMechanismFactoryProvidesAdapter(SyncDriveModule module) {
      // Singleton: the first factory returned by provideShareResourceListPagingMechanismFactory is
      // reused for all later requests.
      super("com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareResourceListPagingMechanismFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      shareResourceListPagingMechanismFactoryImpl = (Binding<ShareResourceListPagingMechanismFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideShareResourceListPagingMechanismFactory(shareResourceListPagingMechanismFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(shareResourceListPagingMechanismFactoryImpl);
    }
  }

  public static final class ProvideNabContactsUtilProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<NabContactsUtilImpl> nabContactsUtilImpl;

    public ProvideNabContactsUtilProvidesAdapter(SyncDriveModule module) {
      // Singleton: one NabContactsUtil instance serves the whole graph once it has been created.
      super("com.bridato.syncdrive.android.model.nab.utils.NabContactsUtil", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNabContactsUtil");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      nabContactsUtilImpl = (Binding<NabContactsUtilImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabContactsUtilImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideNabContactsUtil(nabContactsUtilImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(nabContactsUtilImpl);
    }
  }

  public static final class ProvideRestoreTaskListenerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RestoreTaskListenerImpl> restoreTaskListenerImpl;

    public ProvideRestoreTaskListenerProvidesAdapter(SyncDriveModule module) {
      // The key names the nested type with the binary '$' separator, which is the form used for
      // member classes. Writing '.' instead would produce a different key that no injection point
      // asks for. The binding is a singleton.
      super("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRestoreTaskListener");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      restoreTaskListenerImpl = (Binding<RestoreTaskListenerImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideRestoreTaskListener(restoreTaskListenerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(restoreTaskListenerImpl);
    }
  }

  public static final class ProvideFileDownloadControllerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<FileDownloadControllerImpl> fileDownloadControllerImpl;

    public ProvideFileDownloadControllerProvidesAdapter(SyncDriveModule module) {
      // Not a singleton, unlike most factory bindings here. Each injection of
      // FileDownloadController goes through provideFileDownloadController again.
      super("com.bridato.syncdrive.android.model.workers.FileDownloadController", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileDownloadController");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      fileDownloadControllerImpl = (Binding<FileDownloadControllerImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.workers.FileDownloadControllerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideFileDownloadController(fileDownloadControllerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(fileDownloadControllerImpl);
    }
  }

  public static final class ProvideFileInputStreamFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<FileInputStreamFactoryImpl> fileInputStreamFactoryImpl;

    public ProvideFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      // Singleton: the first FileInputStreamFactory is reused for all later requests.
      super("com.bridato.syncdrive.android.model.util.FileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileInputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      fileInputStreamFactoryImpl = (Binding<FileInputStreamFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideFileInputStreamFactory(fileInputStreamFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(fileInputStreamFactoryImpl);
    }
  }
}
