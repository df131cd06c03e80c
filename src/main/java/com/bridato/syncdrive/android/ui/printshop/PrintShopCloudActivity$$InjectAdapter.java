/*
 * Supplies PrintShopCloudActivity instances and fills their injected fields inside Dagger 1's
 * runtime graph. The constructor registers the activity's provide key and its members/ key. attach
 * asks the Linker for one Binding per dependency, getDependencies reports those bindings to the
 * graph, and get or injectMembers copy each binding's value into the matching activity field.
 * attach must run before get or injectMembers, because every Binding field is null until then.
 * Fields are assigned directly, so the activity fields they target cannot be private.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.os.Handler;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncRequestFactory;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Being a Binding, a MembersInjector and a Provider at once lets one object serve both lookups for
 * the activity: get builds a complete instance, and injectMembers fills the fields of an instance
 * that already exists.
 */
public final class PrintShopCloudActivity$$InjectAdapter extends Binding<PrintShopCloudActivity> implements MembersInjector<PrintShopCloudActivity>, Provider<PrintShopCloudActivity> {
    /**
     * Each field holds the resolved binding for one dependency of the activity, and every one
     * stays null until attach assigns it.
     */
    private Binding<AlertDialogBuilderFactory> alertDialogBuilderFactory;
    private Binding<Analytics> analytics;
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<Appenrich> appenrich;
    private Binding<ContentScannerFactory> contentScannerFactory;
    private Binding<Converter> converter;
    private Binding<DialogFactory> dialogFactory;
    private Binding<Handler> handler;
    /**
     * attach requests this field and analytics under the same Analytics key. Whether the two
     * activity fields end up with one instance or two depends on how that key is bound elsewhere
     * in the graph.
     */
    private Binding<Analytics> mAnalytics;
    private Binding<NabUtil> mNabUtil;
    private Binding<PermissionManager> mPermissionManager;
    private Binding<PrintServiceUtil> mPrintServiceUtil;
    private Binding<LooperUtils> looperUtils;
    private Binding<Log> log;
    private Binding<NabUiUtils> nabUiUtils;
    private Binding<NotificationBuilderFactory> notificationBuilderFactory;
    private Binding<NotificationFactory> notificationFactory;
    private Binding<NotificationUtils> notificationUtils;
    private Binding<PendingIntentFactory> pendingIntentFactory;
    private Binding<UploadFileActionFactory> uploadFileActionFactory;
    private Binding<UploadStatusActivityUtils> uploadStatusActivityUtils;
    private Binding<VaultSyncManager> vaultSyncManager;
    private Binding<VaultSyncRequestFactory> vaultSyncRequestFactory;

    public PrintShopCloudActivity$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key with its members/ prefix,
        // false so the binding is not a singleton and each get builds a new activity, and the
        // activity class as the required-by owner named in link errors.
        super("com.bridato.syncdrive.android.ui.printshop.PrintShopCloudActivity", "members/com.bridato.syncdrive.android.ui.printshop.PrintShopCloudActivity", false, PrintShopCloudActivity.class);
    }

    /**
     * Must run before get or injectMembers. Adding a dependency means adding a request here, an
     * entry in getDependencies and an assignment in injectMembers; the three lists are kept in the
     * same order.
     */
    @Override // dagger.internal.Binding
    public final void attach(Linker linker) {
        // Each request passes the key string, the activity class as the requester, and this
        // adapter's class loader for resolving that key. The cast is unchecked, so a key that does
        // not match the field type only shows up as a ClassCastException when injectMembers
        // assigns the value.
        this.mPrintServiceUtil = (Binding<PrintServiceUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PrintServiceUtil", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.looperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.contentScannerFactory = (Binding<ContentScannerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.printshop.ContentScannerFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.uploadFileActionFactory = (Binding<UploadFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.converter = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.dialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.notificationFactory = (Binding<NotificationFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.notificationUtils = (Binding<NotificationUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.uploadStatusActivityUtils = (Binding<UploadStatusActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.nabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.handler = (Binding<Handler>) linker.requestBinding("android.os.Handler", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.vaultSyncManager = (Binding<VaultSyncManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.pendingIntentFactory = (Binding<PendingIntentFactory>) linker.requestBinding("com.minonia.mockable.android.app.PendingIntentFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.mAnalytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.mNabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.alertDialogBuilderFactory = (Binding<AlertDialogBuilderFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.vaultSyncRequestFactory = (Binding<VaultSyncRequestFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncRequestFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.notificationBuilderFactory = (Binding<NotificationBuilderFactory>) linker.requestBinding("com.minonia.mockable.android.app.NotificationBuilderFactory", PrintShopCloudActivity.class, getClass().getClassLoader());
        // This is the second request for the Analytics key; mAnalytics made the first.
        this.analytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.appenrich = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", PrintShopCloudActivity.class, getClass().getClassLoader());
        this.apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", PrintShopCloudActivity.class, getClass().getClassLoader());
    }

    /**
     * Nothing goes into getBindings, because get uses only the no-argument constructor.
     */
    @Override // dagger.internal.Binding
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every one of the 23 dependencies is an injected field, so all of them go into
        // injectMembersBindings in the same order attach requested them.
        injectMembersBindings.add(this.mPrintServiceUtil);
        injectMembersBindings.add(this.log);
        injectMembersBindings.add(this.looperUtils);
        injectMembersBindings.add(this.contentScannerFactory);
        injectMembersBindings.add(this.uploadFileActionFactory);
        injectMembersBindings.add(this.converter);
        injectMembersBindings.add(this.dialogFactory);
        injectMembersBindings.add(this.notificationFactory);
        injectMembersBindings.add(this.notificationUtils);
        injectMembersBindings.add(this.uploadStatusActivityUtils);
        injectMembersBindings.add(this.nabUiUtils);
        injectMembersBindings.add(this.handler);
        injectMembersBindings.add(this.vaultSyncManager);
        injectMembersBindings.add(this.pendingIntentFactory);
        injectMembersBindings.add(this.mAnalytics);
        injectMembersBindings.add(this.mNabUtil);
        injectMembersBindings.add(this.alertDialogBuilderFactory);
        injectMembersBindings.add(this.mPermissionManager);
        injectMembersBindings.add(this.vaultSyncRequestFactory);
        injectMembersBindings.add(this.notificationBuilderFactory);
        injectMembersBindings.add(this.analytics);
        injectMembersBindings.add(this.appenrich);
        injectMembersBindings.add(this.apiConfigManager);
    }

    /**
     * get and injectMembers share one path, so both fill exactly the same set of fields.
     */
    @Override // dagger.internal.Binding, javax.inject.Provider
    public final PrintShopCloudActivity get() {
        // The no-argument constructor is the only way this adapter creates the activity. An object
        // built here has not been started by the Android framework, and this method invokes no
        // lifecycle callbacks.
        PrintShopCloudActivity result = new PrintShopCloudActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Each binding's get supplies the value for one field. Any value a field held before this call
     * is overwritten.
     */
    @Override // dagger.internal.Binding, dagger.MembersInjector
    public final void injectMembers(PrintShopCloudActivity object) {
        // Calling this before attach throws a NullPointerException here, because mPrintServiceUtil
        // is still null.
        object.mPrintServiceUtil = this.mPrintServiceUtil.get();
        object.log = this.log.get();
        object.looperUtils = this.looperUtils.get();
        object.contentScannerFactory = this.contentScannerFactory.get();
        object.uploadFileActionFactory = this.uploadFileActionFactory.get();
        object.converter = this.converter.get();
        object.dialogFactory = this.dialogFactory.get();
        object.notificationFactory = this.notificationFactory.get();
        object.notificationUtils = this.notificationUtils.get();
        object.uploadStatusActivityUtils = this.uploadStatusActivityUtils.get();
        object.nabUiUtils = this.nabUiUtils.get();
        object.handler = this.handler.get();
        object.vaultSyncManager = this.vaultSyncManager.get();
        object.pendingIntentFactory = this.pendingIntentFactory.get();
        object.mAnalytics = this.mAnalytics.get();
        object.mNabUtil = this.mNabUtil.get();
        object.alertDialogBuilderFactory = this.alertDialogBuilderFactory.get();
        object.mPermissionManager = this.mPermissionManager.get();
        object.vaultSyncRequestFactory = this.vaultSyncRequestFactory.get();
        object.notificationBuilderFactory = this.notificationBuilderFactory.get();
        object.analytics = this.analytics.get();
        object.appenrich = this.appenrich.get();
        object.apiConfigManager = this.apiConfigManager.get();
    }
}
