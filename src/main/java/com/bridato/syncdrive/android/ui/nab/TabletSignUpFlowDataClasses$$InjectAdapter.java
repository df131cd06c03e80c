/*
 * Dagger 1 binding that builds and fills a TabletSignUpFlowDataClasses activity. The Linker calls
 * attach first, which looks up one binding per injected field plus a members binding for
 * BaseProvisioningActivity and keeps them in the fields here. getDependencies then reports those
 * bindings so the graph can validate and link them. get creates a new activity and passes it to
 * injectMembers, which reads a value from each stored binding. attach must have run before get or
 * injectMembers, or every binding field is still null.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TabletSignUpFlowDataClasses$$InjectAdapter extends Binding<TabletSignUpFlowDataClasses> implements Provider<TabletSignUpFlowDataClasses>, MembersInjector<TabletSignUpFlowDataClasses> {
    private Binding<AuthenticationStorage> mAuthenticationStorage;
    private Binding<CustomTypefaceSpan> mCustomTypefaceSpan;
    private Binding<FontUtil> mFontUtil;
    private Binding<DataClassUtils> mDataClassUtils;
    private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
    private Binding<PermissionManager> mPermissionManager;
    private Binding<BaseProvisioningActivity> supertype;

    public TabletSignUpFlowDataClasses$$InjectAdapter() {
        // The first key is the one used to provide the type and the second is the one used to
        // inject its members. The false flag marks the binding as not a singleton, so each get()
        // builds a new instance.
        super("com.bridato.syncdrive.android.ui.nab.TabletSignUpFlowDataClasses", "members/com.bridato.syncdrive.android.ui.nab.TabletSignUpFlowDataClasses", false, TabletSignUpFlowDataClasses.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each lookup is keyed by the type's full class name and names this activity as the class
        // that requires it, so errors can point back here.
        mAuthenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", TabletSignUpFlowDataClasses.class, getClass().getClassLoader());
        mCustomTypefaceSpan = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", TabletSignUpFlowDataClasses.class, getClass().getClassLoader());
        mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", TabletSignUpFlowDataClasses.class, getClass().getClassLoader());
        mDataClassUtils = (Binding<DataClassUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.model.DataClassUtils", TabletSignUpFlowDataClasses.class, getClass().getClassLoader());
        mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", TabletSignUpFlowDataClasses.class, getClass().getClassLoader());
        mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", TabletSignUpFlowDataClasses.class, getClass().getClassLoader());
        // The members key asks only for the superclass's field injection. The two trailing flags
        // relax the lookup so the superclass does not have to declare injected members itself.
        supertype = (Binding<BaseProvisioningActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.BaseProvisioningActivity", TabletSignUpFlowDataClasses.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, because the
        // activity is built with its no-argument constructor.
        injectMembersBindings.add(mAuthenticationStorage);
        injectMembersBindings.add(mCustomTypefaceSpan);
        injectMembersBindings.add(mFontUtil);
        injectMembersBindings.add(mDataClassUtils);
        injectMembersBindings.add(mErrorDisplayerFactory);
        injectMembersBindings.add(mPermissionManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public TabletSignUpFlowDataClasses get() {
        TabletSignUpFlowDataClasses result = new TabletSignUpFlowDataClasses();
        // The activity is created directly and then filled, so it is only usable once
        // injectMembers has set every field.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TabletSignUpFlowDataClasses object) {
        // This class's own six fields are set first, and the superclass binding then fills the
        // inherited fields.
        object.mAuthenticationStorage = mAuthenticationStorage.get();
        object.mCustomTypefaceSpan = mCustomTypefaceSpan.get();
        object.mFontUtil = mFontUtil.get();
        object.mDataClassUtils = mDataClassUtils.get();
        object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
        object.mPermissionManager = mPermissionManager.get();
        supertype.injectMembers(object);
    }
}
