/*
 * Lets Dagger create RestoreActionFragment instances and fill their @Inject fields. The graph
 * first calls attach, which asks the Linker for one Binding per injected field and one members
 * binding for AbstractBaseFragment, and stores them in fields. getDependencies then reports all of
 * them so the graph can check they exist. get builds a fragment with its no-argument constructor
 * and hands it to injectMembers. injectMembers copies each binding's value into the matching field
 * and then lets the superclass binding inject the inherited fields. attach must run before get or
 * injectMembers, because every binding field is null until then.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.pm.PackageManager;

import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTaskFactory;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.java.io.FileFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object serves both roles Dagger needs: Provider through get, for building a fragment, and
 * MembersInjector through injectMembers, for a fragment the framework has already created.
 */
public final class RestoreActionFragment$$InjectAdapter extends Binding<RestoreActionFragment>
        implements
        MembersInjector<RestoreActionFragment>, Provider<RestoreActionFragment> {

    private Binding<DownloadStatusActivityUtils> downloadStatusActivityUtilsBinding;
    private Binding<RestoreTaskFactory> restoreTaskFactoryBinding;
    private Binding<DownloadQueue> downloadQueueBinding;
    private Binding<DownloadDescriptionItemHolder> downloadDescriptionItemHolderBinding;
    private Binding<WarningFactory> warningFactoryBinding;
    private Binding<WifiStatusProvider>  wifiStatusProviderBinding;
    private Binding<DefaultSmsAppUtils> defaultSmsAppUtilsBinding;
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<Converter>  converterBinding;
    private Binding<PackageManager>  packageManagerBinding;
    private Binding<FontUtil>  fontUtilBinding;
    private Binding<DataStorage>  dataStorageBinding;
    private Binding<PermissionManager>  permissionManagerBinding;
    private Binding<AnalyticsRestore> analyticsRestoreBinding;
    private Binding<NabUiUtils>  nabUiUtilsBinding;
    private Binding<FileFactory>  fileFactoryBinding;

    /**
     * Members binding of the superclass, so the fields AbstractBaseFragment declares are injected
     * as well as the ones declared here.
     */
    private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

    /**
     * The first key is the provider key (the class name) and the second the members-injection key
     * with the "members/" prefix. The false flag marks the binding as not a singleton, so each get
     * returns a new fragment.
     */
    public RestoreActionFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment", false,
                RestoreActionFragment.class);}

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Every request names the key as a fully qualified class name and passes the fragment
        // class as the requester, so a missing binding is reported against RestoreActionFragment;
        // the adapter's own class loader is used to load the key's class.
        downloadStatusActivityUtilsBinding = (Binding<DownloadStatusActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils", RestoreActionFragment.class, getClass().getClassLoader());
        restoreTaskFactoryBinding = (Binding<RestoreTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTaskFactory", RestoreActionFragment.class, getClass().getClassLoader());
        downloadQueueBinding = (Binding<DownloadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadQueue", RestoreActionFragment.class, getClass().getClassLoader());
        downloadDescriptionItemHolderBinding = (Binding<DownloadDescriptionItemHolder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder", RestoreActionFragment.class, getClass().getClassLoader());
        warningFactoryBinding = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", RestoreActionFragment.class, getClass().getClassLoader());
        wifiStatusProviderBinding = (Binding<WifiStatusProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", RestoreActionFragment.class, getClass().getClassLoader());
        defaultSmsAppUtilsBinding = (Binding<DefaultSmsAppUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils", RestoreActionFragment.class, getClass().getClassLoader());
        preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", RestoreActionFragment.class, getClass().getClassLoader());
        converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", RestoreActionFragment.class, getClass().getClassLoader());
        packageManagerBinding = (Binding<PackageManager>) linker.requestBinding("android.content.pm.PackageManager", RestoreActionFragment.class, getClass().getClassLoader());
        fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", RestoreActionFragment.class, getClass().getClassLoader());
        dataStorageBinding = (Binding<DataStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.DataStorage", RestoreActionFragment.class, getClass().getClassLoader());
        permissionManagerBinding = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", RestoreActionFragment.class, getClass().getClassLoader());
        analyticsRestoreBinding = (Binding<AnalyticsRestore>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsRestore", RestoreActionFragment.class, getClass().getClassLoader());
        nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", RestoreActionFragment.class, getClass().getClassLoader());
        fileFactoryBinding = (Binding<FileFactory>) linker.requestBinding("com.minonia.mockable.java.io.FileFactory", RestoreActionFragment.class, getClass().getClassLoader());
        // The "members/" key asks for a members injector, not a provider. The trailing false lets
        // the superclass have no injected fields of its own, and true marks the request as a
        // library binding, so it is not reported as unused.
        abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", RestoreActionFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency is a field injection, so all go into injectMembersBindings; getBindings
        // is left empty because the fragment's constructor takes no injected arguments.
        injectMembersBindings.add(downloadStatusActivityUtilsBinding);
        injectMembersBindings.add(restoreTaskFactoryBinding);
        injectMembersBindings.add(downloadQueueBinding);
        injectMembersBindings.add(downloadDescriptionItemHolderBinding);
        injectMembersBindings.add(warningFactoryBinding);
        injectMembersBindings.add(wifiStatusProviderBinding);
        injectMembersBindings.add(defaultSmsAppUtilsBinding);
        injectMembersBindings.add(preferencesEndPointBinding);
        injectMembersBindings.add(converterBinding);
        injectMembersBindings.add(packageManagerBinding);
        injectMembersBindings.add(fontUtilBinding);
        injectMembersBindings.add(dataStorageBinding);
        injectMembersBindings.add(permissionManagerBinding);
        injectMembersBindings.add(analyticsRestoreBinding);
        injectMembersBindings.add(nabUiUtilsBinding);
        injectMembersBindings.add(fileFactoryBinding);
        injectMembersBindings.add(abstractBaseFragmentBinding);
    }

    @Override
    public RestoreActionFragment get() {
        // Constructed directly and then injected, so a fragment from get has the same fields set
        // as one passed to injectMembers.
        RestoreActionFragment result = new RestoreActionFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RestoreActionFragment object) {
        // The fragment fields are package-private, which lets this adapter in the same package
        // assign them without reflection. Each get call goes to the binding resolved in attach.
        object.mDownloadStatusActivityUtils = downloadStatusActivityUtilsBinding.get();
        object.mRestoreTaskFactory = restoreTaskFactoryBinding.get();
        object.mDownloadQueue = downloadQueueBinding.get();
        object.mDownloadDescriptionItemHolder = downloadDescriptionItemHolderBinding.get();
        object.mWarningFactory = warningFactoryBinding.get();
        object.mWifiStatusProvider = wifiStatusProviderBinding.get();
        object.mDefaultSmsAppUtils = defaultSmsAppUtilsBinding.get();
        object.mPreferencesEndPoint = preferencesEndPointBinding.get();
        object.mConverter = converterBinding.get();
        object.mPackageManager = packageManagerBinding.get();
        object.mFontUtil = fontUtilBinding.get();
        object.dataStorage = dataStorageBinding.get();
        object.mPermissionManager = permissionManagerBinding.get();
        object.analyticsRestore = analyticsRestoreBinding.get();
        object.mNabUiUtils = nabUiUtilsBinding.get();
        object.fileFactory = fileFactoryBinding.get();

        // Runs after the subclass fields are set, so inherited fields are filled last;
        // AbstractBaseFragment's binding is in charge of the superclass's own fields.
        abstractBaseFragmentBinding.injectMembers(object);
    }

}
