/*
 * Dagger 1 binding that builds an ItemBackupScreenFragment and fills its injected fields. The
 * linker first calls attach, which looks up one binding per injected field plus one for the
 * AbstractBaseFragment members; getDependencies then reports those bindings so the graph can link
 * them. Only after that can injectMembers copy each binding's value into the fragment and pass the
 * fragment on to the supertype binding. get builds a fresh fragment with the no-argument
 * constructor and injects it, so callers get a new instance each time.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as the members injector and the provider for the fragment, so both get() and
 * injectMembers() on an existing instance go through this class.
 */
public final class ItemBackupScreenFragment$$InjectAdapter extends Binding<ItemBackupScreenFragment> implements MembersInjector<ItemBackupScreenFragment>, Provider<ItemBackupScreenFragment> {
    private Binding<Analytics> analyticsBinding;
    private Binding<MessageManager> messageManagerBinding;
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<MMCountHandler> mmCountHandlerBinding;
    private Binding<Converter> converterBinding;
    private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
    private Binding<LooperUtils> looperUtilsBinding;
    private Binding<FragmentMenuHelper> fragmentMenuHelperBinding;
    private Binding<TextUtils> textUtilsBinding;
    private Binding<AbstractBaseFragment> supertypeBinding;

    /**
     * The first key is the provide key and the second the members key; the false flag marks the
     * binding as not a singleton.
     */
    public ItemBackupScreenFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.fragments.ItemBackupScreenFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.ItemBackupScreenFragment", false, ItemBackupScreenFragment.class);
    }

    /**
     * Must run before getDependencies, injectMembers or get, because until then every binding
     * field is null and those methods would throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        this.analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.messageManagerBinding = (Binding<MessageManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.mmCountHandlerBinding = (Binding<MMCountHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.syncAllNowMenuHelperBinding = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.fragmentMenuHelperBinding = (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", ItemBackupScreenFragment.class, getClass().getClassLoader());
        this.textUtilsBinding = (Binding<TextUtils>) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", ItemBackupScreenFragment.class, getClass().getClassLoader());
        // The supertype is requested by its "members/" key with two extra flags, so the linker
        // does not require AbstractBaseFragment to have injectable members of its own.
        this.supertypeBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", ItemBackupScreenFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * All ten bindings go into injectMembersBindings and none into getBindings, because get() uses
     * the plain constructor and needs no constructor arguments.
     */
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.analyticsBinding);
        injectMembersBindings.add(this.messageManagerBinding);
        injectMembersBindings.add(this.preferencesEndPointBinding);
        injectMembersBindings.add(this.mmCountHandlerBinding);
        injectMembersBindings.add(this.converterBinding);
        injectMembersBindings.add(this.syncAllNowMenuHelperBinding);
        injectMembersBindings.add(this.looperUtilsBinding);
        injectMembersBindings.add(this.fragmentMenuHelperBinding);
        injectMembersBindings.add(this.textUtilsBinding);
        injectMembersBindings.add(this.supertypeBinding);
    }

    /**
     * Each field gets the value its binding supplies at call time. The fragment's own fields are
     * filled before the supertype's, but no field here reads another, so the order does not change
     * what is stored.
     */
    public final void injectMembers(ItemBackupScreenFragment object) {
        object.mClientAnalytics = this.analyticsBinding.get();
        object.mMessageManager = this.messageManagerBinding.get();
        object.mPreferencesEndPoint = this.preferencesEndPointBinding.get();
        object.mMMCountHandler = this.mmCountHandlerBinding.get();
        object.mConvert = this.converterBinding.get();
        object.mSyncAllNowMenuHelper = this.syncAllNowMenuHelperBinding.get();
        object.mLooperUtils = this.looperUtilsBinding.get();
        object.mFragmentMenuHelper = this.fragmentMenuHelperBinding.get();
        object.mTextUtils = this.textUtilsBinding.get();
        // Delegates the fields declared in AbstractBaseFragment so the superclass part of the
        // object is also filled.
        this.supertypeBinding.injectMembers(object);
    }

    /**
     * No result is cached, so each call returns a newly injected fragment.
     */
    public final ItemBackupScreenFragment get() {
        ItemBackupScreenFragment result = new ItemBackupScreenFragment();
        injectMembers(result);
        return result;
    }
}
