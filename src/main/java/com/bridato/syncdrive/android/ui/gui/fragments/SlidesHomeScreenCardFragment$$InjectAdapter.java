/*
 * Supplies SlidesHomeScreenCardFragment objects to a Dagger object graph and fills in their
 * injected fields. The same adapter is the Binding the graph asks for new fragments and the
 * MembersInjector for fragments created elsewhere. The linker first calls attach, which looks up
 * one binding per injected field by its string key, plus one for the members of
 * AbstractBaseFragment. getDependencies then reports all of them so the graph can check and link
 * them. Only after that may injectMembers or get run, because both read the bindings that attach
 * stored. injectMembers sets this class's fields first and then passes the same fragment to the
 * base-class injector.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDescriptionTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDocumentsTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoriesContract;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * As a Provider, get hands out a new, fully injected fragment. As a MembersInjector, injectMembers
 * fills an existing fragment without creating one.
 */
public final class SlidesHomeScreenCardFragment$$InjectAdapter extends Binding<SlidesHomeScreenCardFragment> implements MembersInjector<SlidesHomeScreenCardFragment>, Provider<SlidesHomeScreenCardFragment> {
    /**
     * Each field holds the binding for one injected fragment field and stays null until attach
     * runs. If injectMembers or get runs before that, it throws a NullPointerException when it
     * calls get on a null binding.
     */
    private Binding<ActivityLauncher> activityLauncher;
    private Binding<AbstractBaseFragment> abstractBaseFragment;
    private Binding<Analytics> analytics;
    private Binding<Appenrich> appenrich;
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<BitMapUtils> bitMapUtils;
    private Binding<BundleFactory> bundleFactory;
    /**
     * The binding's type is a Provider, not a BundleHelper. The fragment therefore receives the
     * provider itself and can draw BundleHelper instances from it after injection, rather than
     * getting one object at injection time.
     */
    private Binding<Provider<BundleHelper>> bundleHelperProvider;
    private Binding<DataStorage> dataStorage;
    private Binding<DescriptionFilesVisitorFactory> descriptionFilesVisitorFactory;
    private Binding<Converter> converter;
    private Binding<EligibilityUtils> eligibilityUtils;
    private Binding<FilesFactory> filesFactory;
    private Binding<FlashBacksStore> flashBacksStore;
    private Binding<FontUtil> fontUtil;
    private Binding<IntentFactory> intentFactory;
    private Binding<IntentBuilder> intentBuilder;
    private Binding<LocalCacheValidatorFactory> localCacheValidatorFactory;
    private Binding<LocalDescriptionChecker> localDescriptionChecker;
    private Binding<LocalDescriptionTaskFactory> localDescriptionTaskFactory;
    private Binding<LocalDocumentsTaskFactory> localDocumentsTaskFactory;
    private Binding<LocalMediaScanner> localMediaScanner;
    private Binding<LooperUtils> looperUtils;
    private Binding<MessageCountTaskFactory> messageCountTaskFactory;
    private Binding<MMCountHandler> mmCountHandler;
    private Binding<MessageLooperThread> messageLooperThread;
    private Binding<MessageManager> messageManager;
    private Binding<NabUtil> nabUtil;
    private Binding<OfflineModeManager> offlineModeManager;
    private Binding<PermissionManager> permissionManager;
    private Binding<PreferenceManager> preferenceManager;
    /**
     * pep and preferencesEndPoint on the next line are both requested under the same
     * PreferencesEndPoint key in attach. Both fragment fields are therefore filled from that one
     * binding, and whether they end up holding one object depends on how that binding is scoped.
     */
    private Binding<PreferencesEndPoint> pep;
    private Binding<PreferencesEndPoint> preferencesEndPoint;
    private Binding<RestoreNotificationTaskFactory> restoreNotificationTaskFactory;
    private Binding<AddCollectionToPlayNowTaskFactory> addCollectionToPlayNowTaskFactory;
    private Binding<StoryStore> storyStore;
    private Binding<StoriesContract.StoryUri> storyUri;
    private Binding<SlidesViewAdapterFactory> slidesViewAdapterFactory;
    private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelper;
    private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelper;
    private Binding<SyncUtils> syncUtils;
    private Binding<TermsOfServicesManager> termsOfServicesManager;
    private Binding<UpdateItemInfoActionFactory> updateItemInfoActionFactory;
    private Binding<WarningFactory> warningFactory;
    private Binding<WifiStatusProvider> wifiStatusProvider;

    /**
     * Registers two keys: the class name as the provide key and the "members/"-prefixed name as
     * the members key. It passes false for singleton, so each call to get builds a new fragment.
     * It also names the fragment class as the type that requires these bindings.
     */
    public SlidesHomeScreenCardFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.fragments.SlidesHomeScreenCardFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.SlidesHomeScreenCardFragment", false, SlidesHomeScreenCardFragment.class);
    }

    /**
     * The linker calls this before any injection. Each requestBinding looks up the binding for a
     * key string, passing this fragment class as the requirer and this adapter's class loader for
     * loading classes. The raw (Binding) casts let the returned binding be stored in the typed
     * field.
     */
    @Override
    public final void attach(Linker linker) {
        // Keys are fully qualified class names and are matched as exact strings. Adding an
        // injected field to the fragment means adding a field here, a request in attach, an entry
        // in getDependencies and an assignment in injectMembers; leaving out any one of these
        // breaks injection for that field.
        this.storyStore = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.flashBacksStore = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.eligibilityUtils = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.localMediaScanner = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.preferencesEndPoint = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.localCacheValidatorFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        // Uses the same key as the preferencesEndPoint request above. It fills a separate field in
        // this adapter but resolves through the same binding key.
        this.pep = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.converter = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.syncConfigurationPrefHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.nabUtil = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.filesFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.views.FilesFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.slidesViewAdapterFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.descriptionFilesVisitorFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.localDescriptionChecker = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        // The key names Provider<BundleHelper> as a whole, so the binding returned here produces a
        // provider object, not a BundleHelper.
        this.bundleHelperProvider = (Binding) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.addCollectionToPlayNowTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.updateItemInfoActionFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.offlineModeManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.mmCountHandler = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.messageManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.messageLooperThread = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.localDocumentsTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDocumentsTaskFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.appenrich = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.restoreNotificationTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.syncUtils = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.apiConfigManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.activityLauncher = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.syncAllNowMenuHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.preferenceManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.looperUtils = (Binding) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.dataStorage = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.DataStorage", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.warningFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.fontUtil = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.localDescriptionTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDescriptionTaskFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.bundleFactory = (Binding) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.intentFactory = (Binding) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.permissionManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.wifiStatusProvider = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.intentBuilder = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        // The nested StoryUri type is spelled with "$" in this key. Because keys are compared as
        // exact strings, switching to the dotted form used in the field's declared type would
        // produce a different key and would no longer match this binding.
        this.storyUri = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoriesContract$StoryUri", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.analytics = (Binding) linker.requestBinding("com.minonia.android.analytics.Analytics", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.bitMapUtils = (Binding) linker.requestBinding("com.minonia.mockable.android.graphics.BitMapUtils", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.termsOfServicesManager = (Binding) linker.requestBinding("com.minonia.android.tos.TermsOfServicesManager", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        this.messageCountTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory", SlidesHomeScreenCardFragment.class, getClass().getClassLoader());
        // The "members/" prefix requests the injector for AbstractBaseFragment's fields rather
        // than a provider of new base-class instances. Only this request passes the two trailing
        // flags; every other request uses the three-argument form.
        this.abstractBaseFragment = (Binding) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", SlidesHomeScreenCardFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Reports each binding requested in attach so the graph can check and link them. All of them
     * go into injectMembersBindings and none into getBindings, because get builds the fragment
     * with the no-argument constructor and has no constructor parameters to resolve.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.storyStore);
        injectMembersBindings.add(this.flashBacksStore);
        injectMembersBindings.add(this.eligibilityUtils);
        injectMembersBindings.add(this.localMediaScanner);
        injectMembersBindings.add(this.preferencesEndPoint);
        injectMembersBindings.add(this.localCacheValidatorFactory);
        // pep is added as well, even though its key equals preferencesEndPoint's. The parameter is
        // a Set, so if both fields hold the same Binding object it is kept only once.
        injectMembersBindings.add(this.pep);
        injectMembersBindings.add(this.converter);
        injectMembersBindings.add(this.syncConfigurationPrefHelper);
        injectMembersBindings.add(this.nabUtil);
        injectMembersBindings.add(this.filesFactory);
        injectMembersBindings.add(this.slidesViewAdapterFactory);
        injectMembersBindings.add(this.descriptionFilesVisitorFactory);
        injectMembersBindings.add(this.localDescriptionChecker);
        injectMembersBindings.add(this.bundleHelperProvider);
        injectMembersBindings.add(this.addCollectionToPlayNowTaskFactory);
        injectMembersBindings.add(this.updateItemInfoActionFactory);
        injectMembersBindings.add(this.offlineModeManager);
        injectMembersBindings.add(this.mmCountHandler);
        injectMembersBindings.add(this.messageManager);
        injectMembersBindings.add(this.messageLooperThread);
        injectMembersBindings.add(this.localDocumentsTaskFactory);
        injectMembersBindings.add(this.appenrich);
        injectMembersBindings.add(this.restoreNotificationTaskFactory);
        injectMembersBindings.add(this.syncUtils);
        injectMembersBindings.add(this.apiConfigManager);
        injectMembersBindings.add(this.activityLauncher);
        injectMembersBindings.add(this.syncAllNowMenuHelper);
        injectMembersBindings.add(this.preferenceManager);
        injectMembersBindings.add(this.looperUtils);
        injectMembersBindings.add(this.dataStorage);
        injectMembersBindings.add(this.warningFactory);
        injectMembersBindings.add(this.fontUtil);
        injectMembersBindings.add(this.localDescriptionTaskFactory);
        injectMembersBindings.add(this.bundleFactory);
        injectMembersBindings.add(this.intentFactory);
        injectMembersBindings.add(this.permissionManager);
        injectMembersBindings.add(this.wifiStatusProvider);
        injectMembersBindings.add(this.intentBuilder);
        injectMembersBindings.add(this.storyUri);
        injectMembersBindings.add(this.analytics);
        injectMembersBindings.add(this.bitMapUtils);
        injectMembersBindings.add(this.termsOfServicesManager);
        injectMembersBindings.add(this.messageCountTaskFactory);
        // The base-class members binding is listed too, so the graph also links the injector that
        // injectMembers delegates to at its end.
        injectMembersBindings.add(this.abstractBaseFragment);
    }

    /**
     * Sets each field from its binding's get, which either creates a new object or returns a
     * shared one depending on that binding. The fields follow the same order as attach, and the
     * inherited fields are injected last.
     */
    @Override
    public final void injectMembers(SlidesHomeScreenCardFragment slidesHomeScreenCardFragment) {
        slidesHomeScreenCardFragment.mStoryStore = this.storyStore.get();
        slidesHomeScreenCardFragment.mFlashBacksStore = this.flashBacksStore.get();
        slidesHomeScreenCardFragment.mEligibilityUtils = this.eligibilityUtils.get();
        slidesHomeScreenCardFragment.mLocalMediaScanner = this.localMediaScanner.get();
        slidesHomeScreenCardFragment.mPreferencesEndPoint = this.preferencesEndPoint.get();
        slidesHomeScreenCardFragment.mLocalCacheValidatorFactory = this.localCacheValidatorFactory.get();
        // mPep and mPreferencesEndPoint are both filled from PreferencesEndPoint bindings
        // requested under one key.
        slidesHomeScreenCardFragment.mPep = this.pep.get();
        slidesHomeScreenCardFragment.mConverter = this.converter.get();
        slidesHomeScreenCardFragment.mSyncConfigurationPrefHelper = this.syncConfigurationPrefHelper.get();
        slidesHomeScreenCardFragment.mNabUtil = this.nabUtil.get();
        slidesHomeScreenCardFragment.mFilesFactory = this.filesFactory.get();
        slidesHomeScreenCardFragment.mSlidesViewAdapterFactory = this.slidesViewAdapterFactory.get();
        slidesHomeScreenCardFragment.mDescriptionFilesVisitorFactory = this.descriptionFilesVisitorFactory.get();
        slidesHomeScreenCardFragment.mLocalDescriptionChecker = this.localDescriptionChecker.get();
        // Stores the provider itself; the cast turns the binding's result into a raw Provider for
        // the field.
        slidesHomeScreenCardFragment.mBundleHelperProvider = (Provider) this.bundleHelperProvider.get();
        slidesHomeScreenCardFragment.mAddCollectionToPlayNowTaskFactory = this.addCollectionToPlayNowTaskFactory.get();
        slidesHomeScreenCardFragment.mUpdateItemInfoActionFactory = this.updateItemInfoActionFactory.get();
        slidesHomeScreenCardFragment.mOfflineModeManager = this.offlineModeManager.get();
        slidesHomeScreenCardFragment.mMMCountHandler = this.mmCountHandler.get();
        slidesHomeScreenCardFragment.mMessageManager = this.messageManager.get();
        slidesHomeScreenCardFragment.mMessageLooperThread = this.messageLooperThread.get();
        slidesHomeScreenCardFragment.mLocalDocumentsTaskFactory = this.localDocumentsTaskFactory.get();
        slidesHomeScreenCardFragment.mAppenrich = this.appenrich.get();
        slidesHomeScreenCardFragment.mRestoreNotificationTaskFactory = this.restoreNotificationTaskFactory.get();
        slidesHomeScreenCardFragment.mSyncUtils = this.syncUtils.get();
        slidesHomeScreenCardFragment.mApiConfigManager = this.apiConfigManager.get();
        slidesHomeScreenCardFragment.mActivityLauncher = this.activityLauncher.get();
        slidesHomeScreenCardFragment.mSyncAllNowMenuHelper = this.syncAllNowMenuHelper.get();
        slidesHomeScreenCardFragment.mPreferenceManager = this.preferenceManager.get();
        slidesHomeScreenCardFragment.mLooperUtils = this.looperUtils.get();
        slidesHomeScreenCardFragment.mDataStorage = this.dataStorage.get();
        slidesHomeScreenCardFragment.mWarningFactory = this.warningFactory.get();
        slidesHomeScreenCardFragment.mFontUtil = this.fontUtil.get();
        slidesHomeScreenCardFragment.mLocalDescriptionTaskFactory = this.localDescriptionTaskFactory.get();
        slidesHomeScreenCardFragment.mBundleFactory = this.bundleFactory.get();
        slidesHomeScreenCardFragment.mIntentFactory = this.intentFactory.get();
        slidesHomeScreenCardFragment.mPermissionManager = this.permissionManager.get();
        // A few target fields, such as wifiStatusProvider, bitMapUtils and termsOfServicesManager,
        // lack the m prefix the others use. Renaming any fragment field means changing its
        // assignment here to match, or this class no longer compiles.
        slidesHomeScreenCardFragment.wifiStatusProvider = this.wifiStatusProvider.get();
        slidesHomeScreenCardFragment.mIntentBuilder = this.intentBuilder.get();
        slidesHomeScreenCardFragment.mStoryUri = this.storyUri.get();
        // The Analytics binding fills the field named mClientAnalytics, and the
        // MessageCountTaskFactory binding further down fills mMessagesCountTaskFactory, so here
        // the field names and binding names differ.
        slidesHomeScreenCardFragment.mClientAnalytics = this.analytics.get();
        slidesHomeScreenCardFragment.bitMapUtils = this.bitMapUtils.get();
        slidesHomeScreenCardFragment.termsOfServicesManager = this.termsOfServicesManager.get();
        slidesHomeScreenCardFragment.mMessagesCountTaskFactory = this.messageCountTaskFactory.get();
        // Runs after this class's own fields are set, handing the same fragment to the
        // AbstractBaseFragment injector so that one call fills the inherited fields as well.
        // Removing it would leave every base-class field unset.
        this.abstractBaseFragment.injectMembers(slidesHomeScreenCardFragment);
    }

    /**
     * Because the binding is not a singleton, each call builds a new fragment through the
     * no-argument constructor. The fragment is injected before it is returned, so callers of get
     * never receive an uninjected instance.
     */
    @Override
    public final SlidesHomeScreenCardFragment get() {
        SlidesHomeScreenCardFragment slidesHomeScreenCardFragment = new SlidesHomeScreenCardFragment();
        injectMembers(slidesHomeScreenCardFragment);
        return slidesHomeScreenCardFragment;
    }
}
