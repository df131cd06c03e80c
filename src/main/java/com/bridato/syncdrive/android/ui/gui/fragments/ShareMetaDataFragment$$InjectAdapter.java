/*
 * Wires ShareMetaDataFragment into Dagger's object graph: it resolves one binding per injected
 * field plus the members binding of AbstractBaseFragment, then copies each bound instance into the
 * fragment's field and lets the superclass binding fill the inherited fields. attach must run
 * before injectMembers or get, because until then every binding field is null. get builds a fresh
 * fragment through its no-argument constructor and injects it, so the fragment needs such a
 * constructor and nothing in that constructor may rely on injected fields.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ShareMetaDataFragment$$InjectAdapter extends Binding<ShareMetaDataFragment> implements MembersInjector<ShareMetaDataFragment>, Provider<ShareMetaDataFragment> {
    private Binding<DialogFactory> mDialogFactory;
    private Binding<ShareManager> mShareManager;
    private Binding<ShareOptionsHelper> mShareOptionsHelper;
    private Binding<ToastFactory> mToastFactory;
    private Binding<CsDtoBuilder> mCsDtoBuilder;
    private Binding<PreferencesEndPoint> mPep;
    private Binding<NabUiUtils> mNabUiUtils;
    private Binding<Analytics> mClientAnalytics;
    private Binding<SelectionHandler> mSelectionHandler;
    private Binding<TypeRecognized> mTypeRecognized;
    private Binding<ApiConfigManager> mApiConfigManager;
    private Binding<LooperUtils> mLooperUtils;
    private Binding<CsDbSchema.Shares> mRecipientsFields;
    private Binding<AbstractBaseFragment> supertype;

    /**
     * The two keys name the class for providing and for member injection; false marks it as not a
     * singleton, so every get call makes a new fragment.
     */
    public ShareMetaDataFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.fragments.ShareMetaDataFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.ShareMetaDataFragment", false, ShareMetaDataFragment.class);
    }

    /**
     * Each key is the fully qualified name of the field's type; the linker finds or creates the
     * matching binding and records this fragment class as the one requiring it, and the casts drop
     * the wildcard type of the returned binding.
     */
    public void attach(Linker linker) {
        this.mDialogFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mShareManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mShareOptionsHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mToastFactory = (Binding) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mCsDtoBuilder = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mPep = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mNabUiUtils = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mClientAnalytics = (Binding) linker.requestBinding("com.minonia.android.analytics.Analytics", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mSelectionHandler = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.SelectionHandler", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mTypeRecognized = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.TypeRecognized", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mApiConfigManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ShareMetaDataFragment.class, getClass().getClassLoader());
        this.mLooperUtils = (Binding) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", ShareMetaDataFragment.class, getClass().getClassLoader());
        // CsDbSchema.Shares is a nested type, so its key uses the binary name with '$', as
        // Class.getName gives it.
        this.mRecipientsFields = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$Shares", ShareMetaDataFragment.class, getClass().getClassLoader());
        // The "members/" prefix asks for the superclass's member-injection binding rather than a
        // provider, since AbstractBaseFragment is only injected as part of this object, never
        // built here.
        this.supertype = (Binding) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", ShareMetaDataFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Every dependency is reported as a member-injection dependency and none as a provision
     * dependency, because the fragment is constructed with no arguments and all inputs arrive as
     * fields.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.mDialogFactory);
        injectMembersBindings.add(this.mShareManager);
        injectMembersBindings.add(this.mShareOptionsHelper);
        injectMembersBindings.add(this.mToastFactory);
        injectMembersBindings.add(this.mCsDtoBuilder);
        injectMembersBindings.add(this.mPep);
        injectMembersBindings.add(this.mNabUiUtils);
        injectMembersBindings.add(this.mClientAnalytics);
        injectMembersBindings.add(this.mSelectionHandler);
        injectMembersBindings.add(this.mTypeRecognized);
        injectMembersBindings.add(this.mApiConfigManager);
        injectMembersBindings.add(this.mLooperUtils);
        injectMembersBindings.add(this.mRecipientsFields);
        injectMembersBindings.add(this.supertype);
    }

    /**
     * Fields are assigned directly, so each must be reachable from this package; a field not
     * listed here keeps whatever the constructor left in it.
     */
    public void injectMembers(ShareMetaDataFragment object) {
        // Each get resolves its instance at the moment of injection, so whether two fragments
        // share an instance is decided by that type's own binding, not by this adapter.
        object.mDialogFactory = this.mDialogFactory.get();
        object.mShareManager = this.mShareManager.get();
        object.mShareOptionsHelper = this.mShareOptionsHelper.get();
        object.mToastFactory = this.mToastFactory.get();
        object.mCsDtoBuilder = this.mCsDtoBuilder.get();
        object.mPep = this.mPep.get();
        object.mNabUiUtils = this.mNabUiUtils.get();
        object.mClientAnalytics = this.mClientAnalytics.get();
        object.mSelectionHandler = this.mSelectionHandler.get();
        object.mTypeRecognized = this.mTypeRecognized.get();
        object.mApiConfigManager = this.mApiConfigManager.get();
        object.mLooperUtils = this.mLooperUtils.get();
        object.mRecipientsFields = this.mRecipientsFields.get();
        // Delegates to AbstractBaseFragment's binding so fields declared there are injected too;
        // without this call inherited dependencies would stay null.
        this.supertype.injectMembers(object);
    }

    /**
     * Used when the graph is asked for a ShareMetaDataFragment; a fragment the Android system
     * recreates on its own is not built here and is only injected if injectMembers is called on
     * it.
     */
    public ShareMetaDataFragment get() {
        ShareMetaDataFragment result = new ShareMetaDataFragment();
        injectMembers(result);
        return result;
    }
}
