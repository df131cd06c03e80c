package com.bridato.syncdrive.android.ui.application;

import android.content.ContentValues;
import android.content.SharedPreferences;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.mm.MmConfiguration;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters;
import com.bridato.syncdrive.android.model.util.sync.mm.call.CallClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link ModuleAdapter} for {@link SyncDriveModule}.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {

  /**
   * A non-singleton binding that creates a call {@link MessageStateDatabaseHelper} instance.
   */
  public static final class ProvideCallMessageStateDatabaseHelperProvidesAdapter extends ProvidesBinding<MessageStateDatabaseHelper>
      implements Provider<MessageStateDatabaseHelper> {
    private final SyncDriveModule module;

    public ProvideCallMessageStateDatabaseHelperProvidesAdapter(SyncDriveModule module) {
      // A key is the qualifier, a slash, then the type name. It must match, character for
      // character, the key other adapters request; here that is the call store adapter. False
      // makes this binding unscoped, so each get() calls provideCallMessageStateDatabaseHelper
      // again.
      super("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallMessageStateDatabaseHelper");
      this.module = module;
      // False counts this binding as coming from a non-library module, so the graph's
      // unused-binding checks apply to it.
      setLibrary(false);
    }

    @Override
    public MessageStateDatabaseHelper get() {
      return module.provideCallMessageStateDatabaseHelper();
    }
  }
  /**
   * A singleton binding that creates the MMS {@link MessageStateStore} instance.
   */
  public static final class ProvideMmsMessageStateStoreProvidesAdapter extends ProvidesBinding<MessageStateStore>
      implements Provider<MessageStateStore> {
    private final SyncDriveModule module;
    private Binding<Log> logBinding;
    private Binding<MessageStateDatabaseHelper> messageStateDatabaseHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerProvider;
    private Binding<Provider<ContentValues>> contentValuesProviderProvider;

    public ProvideMmsMessageStateStoreProvidesAdapter(SyncDriveModule module) {
      // True marks a singleton. The first store built is kept and later requests share it, so its
      // helper, config manager and provider are taken once.
      super("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsMessageStateStore");
      this.module = module;
      setLibrary(false);
    }

    /**
     * This resolves every dependency by key before any get(). The binding fields stay null until
     * it runs, so get() is only valid on an attached adapter.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // The qualifier must stay mms. Another name would hand this store the helper of a different
      // message type, or linking fails if no binding exists under that name.
      messageStateDatabaseHelperBinding = (Binding<MessageStateDatabaseHelper>) linker.requestBinding("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", SyncDriveModule.class, getClass().getClassLoader());
      apiConfigManagerProvider = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
      // A provider is requested instead of a single ContentValues. This lets the store ask for
      // ContentValues whenever it needs one, rather than holding one instance passed in at
      // construction.
      contentValuesProviderProvider = (Binding<Provider<ContentValues>>) linker.requestBinding("javax.inject.Provider<android.content.ContentValues>", SyncDriveModule.class, getClass().getClassLoader());
    }

    /**
     * This must list every binding requested in attach, so that graph validation can check each
     * one and detect cycles. A binding left out here is still used by get() but is not checked.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
      get.add(messageStateDatabaseHelperBinding);
      get.add(apiConfigManagerProvider);
      get.add(contentValuesProviderProvider);
    }

    @Override
    public MessageStateStore get() {
      // The argument order follows the parameters of provideMmsMessageStateStore. Log and
      // ApiConfigManager are unqualified keys, so all three stores receive the same bindings for
      // them.
      return module.provideMmsMessageStateStore(logBinding.get(), messageStateDatabaseHelperBinding.get(), apiConfigManagerProvider.get(), contentValuesProviderProvider.get());
    }
  }
  /**
   * A singleton binding that creates the SMS {@link MessageStateStore} instance.
   */
  public static final class ProvideSmsMessageStateStoreProvidesAdapter extends ProvidesBinding<MessageStateStore>
      implements Provider<MessageStateStore> {
    private final SyncDriveModule module;
    private Binding<Log> logBinding;
    private Binding<MessageStateDatabaseHelper> messageStateDatabaseHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerProvider;
    private Binding<Provider<ContentValues>> contentValuesProviderProvider;

    public ProvideSmsMessageStateStoreProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsMessageStateStore");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // The qualifier must stay sms so that the SMS store is paired with the SMS helper and not
      // another type's helper.
      messageStateDatabaseHelperBinding = (Binding<MessageStateDatabaseHelper>) linker.requestBinding("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", SyncDriveModule.class, getClass().getClassLoader());
      apiConfigManagerProvider = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
      contentValuesProviderProvider = (Binding<Provider<ContentValues>>) linker.requestBinding("javax.inject.Provider<android.content.ContentValues>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
      get.add(messageStateDatabaseHelperBinding);
      get.add(apiConfigManagerProvider);
      get.add(contentValuesProviderProvider);
    }

    @Override
    public MessageStateStore get() {
      return module.provideSmsMessageStateStore(logBinding.get(), messageStateDatabaseHelperBinding.get(), apiConfigManagerProvider.get(), contentValuesProviderProvider.get());
    }
  }
  /**
   * A singleton binding that creates the call {@link MessageStateStore} instance.
   */
  public static final class ProvideCallMessageStateStoreProvidesAdapter extends ProvidesBinding<MessageStateStore>
      implements Provider<MessageStateStore> {
    private final SyncDriveModule module;
    private Binding<Log> logBinding;
    private Binding<MessageStateDatabaseHelper> messageStateDatabaseHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerProvider;
    private Binding<Provider<ContentValues>> contentValuesProviderProvider;

    public ProvideCallMessageStateStoreProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallMessageStateStore");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // This resolves to the unscoped call helper binding, so a new helper is created each time a
      // call store is built. The call store is a singleton, so this path builds one helper per
      // graph.
      messageStateDatabaseHelperBinding = (Binding<MessageStateDatabaseHelper>) linker.requestBinding("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", SyncDriveModule.class, getClass().getClassLoader());
      apiConfigManagerProvider = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
      contentValuesProviderProvider = (Binding<Provider<ContentValues>>) linker.requestBinding("javax.inject.Provider<android.content.ContentValues>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
      get.add(messageStateDatabaseHelperBinding);
      get.add(apiConfigManagerProvider);
      get.add(contentValuesProviderProvider);
    }

    @Override
    public MessageStateStore get() {
      return module.provideCallMessageStateStore(logBinding.get(), messageStateDatabaseHelperBinding.get(), apiConfigManagerProvider.get(), contentValuesProviderProvider.get());
    }
  }
  /**
   * A singleton binding that creates the call {@link MessageTypeParameters} instance.
   */
  public static final class ProvideCallMessageTypeParametersProvidesAdapter extends ProvidesBinding<MessageTypeParameters>
      implements Provider<MessageTypeParameters> {
    private final SyncDriveModule module;
    private Binding<CallClientMessageStore> callMessageStoreBinding;
    private Binding<MessageStateStore> messageStateStoreBinding;
    /**
     * These are held as Provider<Integer> bindings; attach explains why the page sizes are not
     * taken as plain values.
     */
    private Binding<Provider<Integer>> callDeleteSizeProvider;
    private Binding<Provider<Integer>> callImportSizeProvider;

    public ProvideCallMessageTypeParametersProvidesAdapter(SyncDriveModule module) {
      // As a singleton, this instance is shared by the map adapter and by any other request for
      // the call-qualified parameters.
      super("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallMessageTypeParameters");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      callMessageStoreBinding = (Binding<CallClientMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.call.CallClientMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      messageStateStoreBinding = (Binding<MessageStateStore>) linker.requestBinding("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", SyncDriveModule.class, getClass().getClassLoader());
      // The parameter object gets providers, not fixed integers. The callDelete and callImport
      // Integer bindings are not singletons, so every get() on these providers calls
      // provideCallDeletePageSize or provideCallImportPageSize again. This singleton therefore
      // does not keep the page size that held when it was built.
      callDeleteSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(value=callDelete)/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
      callImportSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(value=callImport)/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(callMessageStoreBinding);
      get.add(messageStateStoreBinding);
      get.add(callDeleteSizeProvider);
      get.add(callImportSizeProvider);
    }

    @Override
    public MessageTypeParameters get() {
      // Both page-size arguments are passed as Provider objects, so
      // provideCallMessageTypeParameters receives the providers themselves, not integers.
      return module.provideCallMessageTypeParameters(callMessageStoreBinding.get(), messageStateStoreBinding.get(), callDeleteSizeProvider.get(), callImportSizeProvider.get());
    }
  }
  /**
   * A singleton binding that creates the SMS {@link MessageTypeParameters} instance.
   */
  public static final class ProvideSmsMessageTypeParametersProvidesAdapter extends ProvidesBinding<MessageTypeParameters>
      implements Provider<MessageTypeParameters> {
    private final SyncDriveModule module;
    private Binding<SmsClientMessageStore> smsMessageStoreBinding;
    private Binding<MessageStateStore> messageStateStoreBinding;
    private Binding<Provider<Integer>> smsDeleteSizeProvider;
    private Binding<Provider<Integer>> smsImportSizeProvider;

    public ProvideSmsMessageTypeParametersProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsMessageTypeParameters");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      smsMessageStoreBinding = (Binding<SmsClientMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      messageStateStoreBinding = (Binding<MessageStateStore>) linker.requestBinding("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", SyncDriveModule.class, getClass().getClassLoader());
      // As with the call parameters, these are providers over unscoped smsDelete and smsImport
      // bindings. Each get() on them reruns the matching provide method.
      smsDeleteSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(value=smsDelete)/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
      smsImportSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(value=smsImport)/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(smsMessageStoreBinding);
      get.add(messageStateStoreBinding);
      get.add(smsDeleteSizeProvider);
      get.add(smsImportSizeProvider);
    }

    @Override
    public MessageTypeParameters get() {
      return module.provideSmsMessageTypeParameters(smsMessageStoreBinding.get(), messageStateStoreBinding.get(), smsDeleteSizeProvider.get(), smsImportSizeProvider.get());
    }
  }
  /**
   * A provider method binding for the call import page size.
   */
  public static final class ProvideCallImportPageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideCallImportPageSizeProvidesAdapter(SyncDriveModule module) {
      // False makes this binding unscoped. Each lookup, including each get() on an injected
      // callImport Provider<Integer>, calls provideCallImportPageSize afresh with the
      // ApiConfigManager instance.
      super("@javax.inject.Named(value=callImport)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallImportPageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      // The ApiConfigManager binding is resolved on every call because this binding is not cached.
      // Any change in what provideCallImportPageSize reads from it is seen by the next lookup.
      return module.provideCallImportPageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the call delete page size.
   */
  public static final class ProvideCallDeletePageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideCallDeletePageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=callDelete)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallDeletePageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideCallDeletePageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the SMS import page size.
   */
  public static final class ProvideSmsImportPageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideSmsImportPageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=smsImport)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsImportPageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideSmsImportPageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the SMS delete page size.
   */
  public static final class ProvideSmsDeletePageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideSmsDeletePageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=smsDelete)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsDeletePageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideSmsDeletePageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the MMS import page size.
   */
  public static final class ProvideMmsImportPageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideMmsImportPageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=mmsImport)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsImportPageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideMmsImportPageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the MMS delete page size.
   */
  public static final class ProvideMmsDeletePageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideMmsDeletePageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=mmsDelete)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsDeletePageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideMmsDeletePageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A singleton binding that creates the MMS {@link MessageTypeParameters} instance.
   */
  public static final class ProvideMmsMessageTypeParametersProvidesAdapter extends ProvidesBinding<MessageTypeParameters>
      implements Provider<MessageTypeParameters> {
    private final SyncDriveModule module;
    private Binding<MmsClientMessageStore> mmsMessageStoreBinding;
    private Binding<MessageStateStore> messageStateStoreBinding;
    private Binding<Provider<Integer>> mmsDeleteSizeProvider;
    private Binding<Provider<Integer>> mmsImportSizeProvider;

    public ProvideMmsMessageTypeParametersProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsMessageTypeParameters");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      mmsMessageStoreBinding = (Binding<MmsClientMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      messageStateStoreBinding = (Binding<MessageStateStore>) linker.requestBinding("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", SyncDriveModule.class, getClass().getClassLoader());
      // As with the call parameters, these are providers over unscoped mmsDelete and mmsImport
      // bindings. Each get() on them reruns the matching provide method.
      mmsDeleteSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(value=mmsDelete)/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
      mmsImportSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(value=mmsImport)/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(mmsMessageStoreBinding);
      get.add(messageStateStoreBinding);
      get.add(mmsDeleteSizeProvider);
      get.add(mmsImportSizeProvider);
    }

    @Override
    public MessageTypeParameters get() {
      return module.provideMmsMessageTypeParameters(mmsMessageStoreBinding.get(), messageStateStoreBinding.get(), mmsDeleteSizeProvider.get(), mmsImportSizeProvider.get());
    }
  }
  /**
   * A singleton binding that creates the map of {@link MessageTypeParameters} by {@link MessageType}.
   */
  public static final class ProvideMessageTypeParametersMapProvidesAdapter extends ProvidesBinding<Map<MessageType,MessageTypeParameters>>
      implements Provider<Map<MessageType,MessageTypeParameters>> {
    private final SyncDriveModule module;
    private Binding<MessageTypeParameters> callTypeParametersBinding;
    private Binding<MessageTypeParameters> smsTypeParametersBinding;
    private Binding<MessageTypeParameters> mmsTypeParametersBinding;

    public ProvideMessageTypeParametersMapProvidesAdapter(SyncDriveModule module) {
      // The key spells out the full generic type, with a space after the comma, and requesters
      // must use exactly this spelling. It has no qualifier, so the graph can hold only one
      // binding of this map type.
      super("java.util.Map<com.bridato.syncdrive.android.model.util.sync.mm.MessageType, com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters>", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageTypeParametersMap");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      // The map needs all three named parameter objects, and linking fails if any is absent. Each
      // is a singleton, so the map holds the same instances that other call, sms and mms
      // injections receive.
      callTypeParametersBinding = (Binding<MessageTypeParameters>) linker.requestBinding("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", SyncDriveModule.class, getClass().getClassLoader());
      smsTypeParametersBinding = (Binding<MessageTypeParameters>) linker.requestBinding("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", SyncDriveModule.class, getClass().getClassLoader());
      mmsTypeParametersBinding = (Binding<MessageTypeParameters>) linker.requestBinding("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(callTypeParametersBinding);
      get.add(smsTypeParametersBinding);
      get.add(mmsTypeParametersBinding);
    }

    @Override
    public Map<MessageType,MessageTypeParameters> get() {
      // The argument order is call, sms, mms, matching provideMessageTypeParametersMap. Swapping
      // the getters would pass one type's parameters in another type's slot.
      return module.provideMessageTypeParametersMap(callTypeParametersBinding.get(), smsTypeParametersBinding.get(), mmsTypeParametersBinding.get());
    }
  }
  /**
   * A singleton binding that creates a {@link SharedPreferences} instance.
   */
  public static final class ProvideMessageManagerSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences>
      implements Provider<SharedPreferences> {
    private final SyncDriveModule module;

    public ProvideMessageManagerSharedPreferencesProvidesAdapter(SyncDriveModule module) {
      // This is qualified mm, so an unqualified SharedPreferences request does not resolve here.
      // As a singleton, provideMessageManagerSharedPreferences runs once and every mm-qualified
      // injection shares its result.
      super("@javax.inject.Named(value=mm)/android.content.SharedPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageManagerSharedPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public SharedPreferences get() {
      return module.provideMessageManagerSharedPreferences();
    }
  }
  /**
   * A singleton binding that creates a {@link Platform} instance.
   */
  public static final class ProvideMmAndroidPlatformProvidesAdapter extends ProvidesBinding<Platform>
      implements Provider<Platform> {
    private final SyncDriveModule module;
    private Binding<MmConfiguration> mmConfigurationBinding;

    public ProvideMmAndroidPlatformProvidesAdapter(SyncDriveModule module) {
      // This is qualified mmAndroid and is a singleton, so the Platform is built once from
      // MmConfiguration and is shared only by requests carrying that name.
      super("@javax.inject.Named(value=mmAndroid)/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmAndroidPlatform");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      // MmConfiguration is requested without a qualifier, so the graph's single unqualified
      // binding for that type is used.
      mmConfigurationBinding = (Binding<MmConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.mm.MmConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(mmConfigurationBinding);
    }

    @Override
    public Platform get() {
      return module.provideMmAndroidPlatform(mmConfigurationBinding.get());
    }
  }
}
