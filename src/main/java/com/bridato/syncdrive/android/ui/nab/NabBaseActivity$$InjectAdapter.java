/*
 * Injects the 24 @Inject fields of NabBaseActivity for Dagger 1 in three steps. attach asks the
 * Linker for one Binding per dependency, keyed by the fully qualified type name. getDependencies
 * reports each of those bindings as a members-injection dependency. injectMembers calls get() on
 * each binding and writes the result straight into the matching field of the activity. The three
 * methods share the Binding fields below, so attach must run before the other two or they work on
 * nulls. Adding, removing or retyping an injected field in NabBaseActivity means changing the
 * Binding field, the key string, the dependency entry and the assignment here together.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.NotificationManager;

import com.bridato.syncdrive.android.model.analytics.AnalyticsProfileExtras;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.Build;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@link NabBaseActivity}.
 */
public final class NabBaseActivity$$InjectAdapter extends Binding<NabBaseActivity> implements MembersInjector<NabBaseActivity> {
    /**
     * One Binding per injected field of NabBaseActivity, 24 in all. attach fills them, and
     * getDependencies and injectMembers read them. Each name mirrors the activity field it serves,
     * including the mix of m-prefixed and unprefixed names, so keep the two in step when renaming.
     */
    private Binding<Log> mLog;
    private Binding<ApiConfigManager> mApiConfigManager;
    private Binding<NabUtil> mNabUtil;
    private Binding<NabUiUtils> mNabUiUtils;
    private Binding<BaseActivityUtils> mBaseActivityUtils;
    private Binding<ActivityLauncher> mActivityLauncher;
    private Binding<ActivityRuntimeState> mActivityRuntimeState;
    private Binding<DialogFactory> mDialogFactory;
    private Binding<Analytics> analytics;
    private Binding<JsonStore> jsonStore;
    private Binding<NotificationCreator> mNotificationCreator;
    private Binding<PreferencesEndPoint> mPreferencesEndPoint;
    private Binding<TermsOfServicesManager> termsOfServicesManager;
    private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
    private Binding<Build> build;
    private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
    private Binding<AuthenticationStorage> authenticationStorage;
    private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelper;
    private Binding<EligibilityUtils> eligibilityUtils;
    private Binding<AtpHelper> atpHelper;
    private Binding<LooperUtils> looperUtils;
    private Binding<IntentFactory> mIntentFactory;
    private Binding<NotificationManager> notificationManager;
    private Binding<AnalyticsProfileExtras> analyticsProfileExtras;

    /**
     * Passes a null provide key and only a members key, so this binding can fill the fields of an
     * existing NabBaseActivity but cannot construct one. false marks it as not a singleton.
     * NabBaseActivity.class is the object named as the requester when a dependency cannot be
     * resolved.
     */
    public NabBaseActivity$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", false, NabBaseActivity.class);
    }

    /**
     * Links this binding to the bindings of its dependencies using
     * {@link Linker#requestBinding(String, Object, ClassLoader)}.
     *
     * <p><strong>Warning:</strong> Do not retain a reference to the linker
     * as it will become invalid.</p>
     */
    @Override
    public final void attach(Linker linker) {
        // Each key is the fully qualified name of the field's declared type and must match exactly
        // what the object graph provides; a mismatch is reported by the linker as a missing
        // binding. The activity class is passed as the requester, and this adapter's class loader
        // is used to load the named types.
        mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", NabBaseActivity.class, getClass().getClassLoader());
        mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", NabBaseActivity.class, getClass().getClassLoader());
        mNabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", NabBaseActivity.class, getClass().getClassLoader());
        mNabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", NabBaseActivity.class, getClass().getClassLoader());
        mBaseActivityUtils = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", NabBaseActivity.class, getClass().getClassLoader());
        mActivityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", NabBaseActivity.class, getClass().getClassLoader());
        mActivityRuntimeState = (Binding<ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", NabBaseActivity.class, getClass().getClassLoader());
        mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", NabBaseActivity.class, getClass().getClassLoader());
        analytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", NabBaseActivity.class, getClass().getClassLoader());
        jsonStore = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", NabBaseActivity.class, getClass().getClassLoader());
        mNotificationCreator = (Binding<NotificationCreator>) linker.requestBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", NabBaseActivity.class, getClass().getClassLoader());
        mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", NabBaseActivity.class, getClass().getClassLoader());
        termsOfServicesManager = (Binding<TermsOfServicesManager>) linker.requestBinding("com.minonia.android.tos.TermsOfServicesManager", NabBaseActivity.class, getClass().getClassLoader());
        mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", NabBaseActivity.class, getClass().getClassLoader());
        // This key names the Build wrapper in the mockable package, not android.os.Build, matching
        // the type the activity's build field is declared with.
        build = (Binding<Build>) linker.requestBinding("com.minonia.mockable.android.os.Build", NabBaseActivity.class, getClass().getClassLoader());
        mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", NabBaseActivity.class, getClass().getClassLoader());
        authenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", NabBaseActivity.class, getClass().getClassLoader());
        syncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", NabBaseActivity.class, getClass().getClassLoader());
        eligibilityUtils = (Binding<EligibilityUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils", NabBaseActivity.class, getClass().getClassLoader());
        atpHelper = (Binding<AtpHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.atp.AtpHelper", NabBaseActivity.class, getClass().getClassLoader());
        // LooperUtils and IntentFactory are also the mockable-package types, not platform classes,
        // so their keys use that package.
        looperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", NabBaseActivity.class, getClass().getClassLoader());
        mIntentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", NabBaseActivity.class, getClass().getClassLoader());
        // NotificationManager is a platform class, so some module in the object graph has to
        // provide it under exactly this key for linking to succeed.
        notificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", NabBaseActivity.class, getClass().getClassLoader());
        analyticsProfileExtras = (Binding<AnalyticsProfileExtras>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsProfileExtras", NabBaseActivity.class, getClass().getClassLoader());
    }

    /**
     * Puts every dependency into injectMembersBindings and none into getBindings. This binding
     * only fills the fields of an already existing object and never provides the activity itself.
     * The set tells the linker which bindings this one needs before injection can happen.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mLog);
        injectMembersBindings.add(mApiConfigManager);
        injectMembersBindings.add(mNabUtil);
        injectMembersBindings.add(mNabUiUtils);
        injectMembersBindings.add(mBaseActivityUtils);
        injectMembersBindings.add(mActivityLauncher);
        injectMembersBindings.add(mActivityRuntimeState);
        injectMembersBindings.add(mDialogFactory);
        injectMembersBindings.add(analytics);
        injectMembersBindings.add(jsonStore);
        injectMembersBindings.add(mNotificationCreator);
        injectMembersBindings.add(mPreferencesEndPoint);
        injectMembersBindings.add(termsOfServicesManager);
        injectMembersBindings.add(mErrorDisplayerFactory);
        injectMembersBindings.add(build);
        injectMembersBindings.add(mNabSyncServiceHandlerFactory);
        injectMembersBindings.add(authenticationStorage);
        injectMembersBindings.add(syncConfigurationPrefHelper);
        injectMembersBindings.add(eligibilityUtils);
        injectMembersBindings.add(atpHelper);
        injectMembersBindings.add(looperUtils);
        injectMembersBindings.add(mIntentFactory);
        injectMembersBindings.add(notificationManager);
        injectMembersBindings.add(analyticsProfileExtras);
    }

    /**
     * Writes each dependency into the activity by direct assignment, which is why those fields in
     * NabBaseActivity are not private and this class lives in the same package. Each get() returns
     * whatever its binding yields; whether that is a shared instance or a new one depends on how
     * that type is provided elsewhere in the graph.
     */
    @Override
    public final void injectMembers(NabBaseActivity object) {
        // If attach has not run, this first get() already throws NullPointerException, so nothing
        // is assigned.
        object.mLog = mLog.get();
        object.mApiConfigManager = mApiConfigManager.get();
        object.mNabUtil = mNabUtil.get();
        object.mNabUiUtils = mNabUiUtils.get();
        object.mBaseActivityUtils = mBaseActivityUtils.get();
        object.mActivityLauncher = mActivityLauncher.get();
        object.mActivityRuntimeState = mActivityRuntimeState.get();
        object.mDialogFactory = mDialogFactory.get();
        object.analytics = analytics.get();
        object.jsonStore = jsonStore.get();
        object.mNotificationCreator = mNotificationCreator.get();
        object.mPreferencesEndPoint = mPreferencesEndPoint.get();
        object.termsOfServicesManager = termsOfServicesManager.get();
        object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
        object.build = build.get();
        object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
        object.authenticationStorage = authenticationStorage.get();
        object.syncConfigurationPrefHelper = syncConfigurationPrefHelper.get();
        object.eligibilityUtils = eligibilityUtils.get();
        object.atpHelper = atpHelper.get();
        object.looperUtils = looperUtils.get();
        object.mIntentFactory = mIntentFactory.get();
        object.notificationManager = notificationManager.get();
        object.analyticsProfileExtras = analyticsProfileExtras.get();
    }
}
