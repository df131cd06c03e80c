/*
 * Injects the dependency fields of an AbstractLauncherActivity through the Dagger 1 binding API.
 * The linker first calls attach, which looks up one binding per injected field plus the members
 * binding of BaseActivity. getDependencies then reports all of these bindings as members-injection
 * dependencies so the graph can be checked. injectMembers runs only after that linking. It copies
 * each binding's instance into the activity's field and then passes the same object to the
 * BaseActivity binding, so inherited fields are filled as well. Because of this order,
 * injectMembers must not run before attach, or every binding field is still null.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.util.NoDimensionImageScanner;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.cast.SlideShowDataContainer;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

public final class AbstractLauncherActivity$$InjectAdapter extends Binding<AbstractLauncherActivity> implements MembersInjector<AbstractLauncherActivity> {
    /**
     * Each field holds the binding for one injected field of the activity, or for the superclass
     * members, and stays null until attach assigns it.
     */
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<ToastFactory> toastFactoryBinding;
    private Binding<IntentActivityManager> intentActivityManagerBinding;
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<PreferenceManager> preferenceManagerBinding;
    private Binding<VaultSyncManager> vaultSyncManagerBinding;
    private Binding<IntentsBuilder> intentsBuilderBinding;
    private Binding<NoDimensionImageScanner> noDimensionImageScannerBinding;
    private Binding<ThreadFactory> threadFactoryBinding;
    private Binding<SlideShowDataContainer> slideShowDataContainerBinding;
    private Binding<IntentBuilder> intentBuilderBinding;
    private Binding<CastController> castControllerBinding;
    private Binding<BaseActivity> baseActivityBinding;

    /**
     * The null provide key means this binding can only inject members into an existing activity
     * and never creates one. The key starts with "members/" and names the class, and the false
     * flag marks it as not a singleton.
     */
    public AbstractLauncherActivity$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", false, AbstractLauncherActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each lookup uses the type's fully qualified name as its key, names the activity class as
        // the one needing it, and uses this adapter's class loader. The string must match the key
        // the providing module registers, so renaming or moving a dependency type without changing
        // its string leaves that lookup unmatched.
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", AbstractLauncherActivity.class, getClass().getClassLoader());
        toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", AbstractLauncherActivity.class, getClass().getClassLoader());
        intentActivityManagerBinding = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", AbstractLauncherActivity.class, getClass().getClassLoader());
        preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", AbstractLauncherActivity.class, getClass().getClassLoader());
        preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", AbstractLauncherActivity.class, getClass().getClassLoader());
        vaultSyncManagerBinding = (Binding<VaultSyncManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", AbstractLauncherActivity.class, getClass().getClassLoader());
        intentsBuilderBinding = (Binding<IntentsBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.schedulers.IntentsBuilder", AbstractLauncherActivity.class, getClass().getClassLoader());
        noDimensionImageScannerBinding = (Binding<NoDimensionImageScanner>) linker.requestBinding("com.bridato.syncdrive.android.model.util.NoDimensionImageScanner", AbstractLauncherActivity.class, getClass().getClassLoader());
        threadFactoryBinding = (Binding<ThreadFactory>) linker.requestBinding("java.util.concurrent.ThreadFactory", AbstractLauncherActivity.class, getClass().getClassLoader());
        slideShowDataContainerBinding = (Binding<SlideShowDataContainer>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.SlideShowDataContainer", AbstractLauncherActivity.class, getClass().getClassLoader());
        intentBuilderBinding = (Binding<IntentBuilder>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", AbstractLauncherActivity.class, getClass().getClassLoader());
        castControllerBinding = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController", AbstractLauncherActivity.class, getClass().getClassLoader());
        // This lookup asks for BaseActivity's members binding instead of a provider. It uses the
        // longer Dagger 1 overload, whose false and true arguments relax the requirement that the
        // superclass have injectable members and mark it as a library binding.
        baseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", AbstractLauncherActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into the get set, because
        // this adapter never constructs an activity and only fills fields of one that already
        // exists.
        injectMembersBindings.add(dialogFactoryBinding);
        injectMembersBindings.add(toastFactoryBinding);
        injectMembersBindings.add(intentActivityManagerBinding);
        injectMembersBindings.add(preferencesEndPointBinding);
        injectMembersBindings.add(preferenceManagerBinding);
        injectMembersBindings.add(vaultSyncManagerBinding);
        injectMembersBindings.add(intentsBuilderBinding);
        injectMembersBindings.add(noDimensionImageScannerBinding);
        injectMembersBindings.add(threadFactoryBinding);
        injectMembersBindings.add(slideShowDataContainerBinding);
        injectMembersBindings.add(intentBuilderBinding);
        injectMembersBindings.add(castControllerBinding);
        injectMembersBindings.add(baseActivityBinding);
    }

    @Override
    public void injectMembers(AbstractLauncherActivity object) {
        // Fields are written directly, so they must stay visible to this package, either
        // package-private or protected. Each get call returns whatever instance the dependency's
        // own binding supplies.
        object.mDialogFactory = dialogFactoryBinding.get();
        object.mToastFactory = toastFactoryBinding.get();
        object.mIntentActivityManager = intentActivityManagerBinding.get();
        object.mPreferencesEndPoint = preferencesEndPointBinding.get();
        object.mPreferenceManager = preferenceManagerBinding.get();
        object.mVaultSyncManager = vaultSyncManagerBinding.get();
        object.intentsBuilder = intentsBuilderBinding.get();
        object.noDimensionImageScanner = noDimensionImageScannerBinding.get();
        object.threadFactory = threadFactoryBinding.get();
        object.dataContainer = slideShowDataContainerBinding.get();
        object.intentBuilder = intentBuilderBinding.get();
        object.castController = castControllerBinding.get();
        // This call runs after the subclass fields are set, so the injected superclass members of
        // BaseActivity are filled last on the same object.
        baseActivityBinding.injectMembers(object);
    }
}
