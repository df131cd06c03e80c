/*
 * Creates and fills BootReceiver instances through Dagger's Binding and Linker types. The linker
 * first calls attach, which resolves one Binding per injected field of the receiver plus one for
 * the members of its InjectedBroadcastReceiver superclass. getDependencies then reports every one
 * of those bindings as a members-injection dependency. After that, get (new instance) and
 * injectMembers (existing instance) both run injectFields, which copies each binding's current
 * value into the matching receiver field. attach must run before get or injectMembers, because
 * every binding field stays null until it does.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.AlarmManager;

import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.bridato.syncdrive.android.model.util.sync.StoriesNotificationUtil;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts both as a Provider that builds a BootReceiver and as a MembersInjector for a receiver the
 * platform already created, so both paths share injectFields.
 */
public final class BootReceiver$$InjectAdapter extends Binding implements MembersInjector, Provider {

    /**
     * Each field below holds the resolved binding for one field of BootReceiver and is set only by
     * attach.
     */
    private Binding<Log> logBinding;

    private Binding<SyncUtils> syncUtilsBinding;

    private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelperBinding;

    private Binding<NabUtil> nabUtilBinding;

    private Binding<AlarmManager> alarmManagerBinding;

    private Binding<ApiConfigManager> apiConfigManagerBinding;

    private Binding<IntentsBuilder> intentsBuilderBinding;

    private Binding<HuxRetryHelper> huxRetryHelperBinding;

    private Binding<AlarmSchedulerUtil> alarmSchedulerUtilBinding;

    private Binding<StoriesNotificationUtil> storiesNotificationUtilBinding;

    private Binding<StorageUpgradeNotificationUtil> storageUpgradeNotificationUtilBinding;

    private Binding<EligibilityUtils> eligibilityUtilsBinding;

    /**
     * Members-only binding for the superclass, used to fill whatever the superclass injects after
     * this class's own fields are set.
     */
    private Binding<InjectedBroadcastReceiver> injectedBroadcastReceiverBinding;

    @Override
    public final Object get() {
        // BootReceiver declares no constructor, so the default no-argument one is used and every
        // field is then filled by injectFields.
        BootReceiver instance = new BootReceiver();
        injectFields(instance);
        return instance;
    }

    @Override
    public final void injectMembers(Object receiver) {
        // The argument must be a BootReceiver; any other type fails the cast with a
        // ClassCastException.
        injectFields((BootReceiver) receiver);
    }

    public BootReceiver$$InjectAdapter() {
        // Registers both the provider key and the members key for BootReceiver; the false flag
        // marks the binding as non-singleton, so each get call builds a fresh receiver.
        super("com.bridato.syncdrive.android.ui.util.BootReceiver",
                "members/com.bridato.syncdrive.android.ui.util.BootReceiver", false, BootReceiver.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {
        // Each lookup uses the field type's fully qualified name as its key, and
        // BootReceiver.class as the requester for linker error messages.
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", BootReceiver.class,
                getClass().getClassLoader());
        syncUtilsBinding = (Binding<SyncUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils",
                BootReceiver.class, getClass().getClassLoader());
        syncConfigurationPrefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper",
                BootReceiver.class, getClass().getClassLoader());
        nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil",
                BootReceiver.class, getClass().getClassLoader());
        alarmManagerBinding = (Binding<AlarmManager>) linker.requestBinding("android.app.AlarmManager", BootReceiver.class,
                getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
                BootReceiver.class, getClass().getClassLoader());
        intentsBuilderBinding = (Binding<IntentsBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.schedulers.IntentsBuilder",
                BootReceiver.class, getClass().getClassLoader());
        huxRetryHelperBinding = (Binding<HuxRetryHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.application.HuxRetryHelper",
                BootReceiver.class, getClass().getClassLoader());
        alarmSchedulerUtilBinding = (Binding<AlarmSchedulerUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil",
                BootReceiver.class, getClass().getClassLoader());
        storiesNotificationUtilBinding = (Binding<StoriesNotificationUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.StoriesNotificationUtil",
                BootReceiver.class, getClass().getClassLoader());
        storageUpgradeNotificationUtilBinding = (Binding<StorageUpgradeNotificationUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil",
                BootReceiver.class, getClass().getClassLoader());
        eligibilityUtilsBinding = (Binding<EligibilityUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils",
                BootReceiver.class, getClass().getClassLoader());
        // The "members/" key asks for the superclass's field injector rather than a provider, and
        // passing false for mustHaveInjections lets the lookup succeed even if the superclass
        // injects nothing.
        injectedBroadcastReceiverBinding = (Binding<InjectedBroadcastReceiver>) linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver",
                BootReceiver.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        // All bindings go into injectMembersBindings and none into getBindings, because
        // construction takes no arguments and every value is needed only for field injection.
        injectMembersBindings.add(logBinding);
        injectMembersBindings.add(syncUtilsBinding);
        injectMembersBindings.add(syncConfigurationPrefHelperBinding);
        injectMembersBindings.add(nabUtilBinding);
        injectMembersBindings.add(alarmManagerBinding);
        injectMembersBindings.add(apiConfigManagerBinding);
        injectMembersBindings.add(intentsBuilderBinding);
        injectMembersBindings.add(huxRetryHelperBinding);
        injectMembersBindings.add(alarmSchedulerUtilBinding);
        injectMembersBindings.add(storiesNotificationUtilBinding);
        injectMembersBindings.add(storageUpgradeNotificationUtilBinding);
        injectMembersBindings.add(eligibilityUtilsBinding);
        injectMembersBindings.add(injectedBroadcastReceiverBinding);
    }

    private void injectFields(BootReceiver object) {
        // Reads each binding at injection time, so the values come from whatever the graph
        // supplies when the receiver is injected.
        object.log = logBinding.get();
        object.mSyncUtils = syncUtilsBinding.get();
        object.mSyncConfigurationPrefHelper = syncConfigurationPrefHelperBinding.get();
        object.nabUtil = nabUtilBinding.get();
        object.alarmManager = alarmManagerBinding.get();
        object.apiConfigManager = apiConfigManagerBinding.get();
        object.intentsBuilder = intentsBuilderBinding.get();
        object.huxRetryHelper = huxRetryHelperBinding.get();
        object.alarmSchedulerUtil = alarmSchedulerUtilBinding.get();
        object.storiesNotificationUtil = storiesNotificationUtilBinding.get();
        object.storageUpgradeNotificationUtil = storageUpgradeNotificationUtilBinding.get();
        object.eligibilityUtils = eligibilityUtilsBinding.get();
        // Superclass members are injected last, after all of BootReceiver's own fields are set.
        injectedBroadcastReceiverBinding.injectMembers(object);
    }

}
