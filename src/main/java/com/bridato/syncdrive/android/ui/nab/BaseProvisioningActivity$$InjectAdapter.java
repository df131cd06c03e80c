/*
 * Lets Dagger build and fill a BaseProvisioningActivity. attach looks up one binding for each of
 * the five injected fields, plus the member-injection binding of NabBaseActivity. getDependencies
 * reports all six so the graph can be validated. injectMembers copies a value from each binding
 * into the activity's fields and then lets the superclass injector fill NabBaseActivity's fields.
 * The linker must call attach first; before that every binding field is null, and get or
 * injectMembers would fail.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Member injection adapter for com.bridato.syncdrive.android.ui.nab.BaseProvisioningActivity.
 */
public final class BaseProvisioningActivity$$InjectAdapter extends
        Binding<BaseProvisioningActivity> implements MembersInjector<BaseProvisioningActivity>,
        Provider<BaseProvisioningActivity> {
    /* members injections */
    private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
    private Binding<AtpHelper> mAtpHelper;
    private Binding<NabBaseActivity> supertype;
    private Binding<BaseActivityUtils> mBaseActivityUtils;
    private Binding<AuthenticationStorage> mAuthenticationStorage;
    private Binding<LooperUtils> mLooperUtils;

    public BaseProvisioningActivity$$InjectAdapter() {
        // The first key is the provided type and the second is the "members/" key used for field
        // injection. The false flag means no instance is cached.
        super("com.bridato.syncdrive.android.ui.nab.BaseProvisioningActivity",
                "members/com.bridato.syncdrive.android.ui.nab.BaseProvisioningActivity", false,
                BaseProvisioningActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each lookup names the dependency by fully qualified class name and passes this activity
        // class as the requester, so a missing binding can be reported against it.
        mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory",
                BaseProvisioningActivity.class, getClass().getClassLoader());
        mAtpHelper = (Binding<AtpHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.atp.AtpHelper",
                BaseProvisioningActivity.class, getClass().getClassLoader());
        mBaseActivityUtils = (Binding<BaseActivityUtils>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils",
                BaseProvisioningActivity.class, getClass().getClassLoader());
        mAuthenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.AuthenticationStorage",
                BaseProvisioningActivity.class, getClass().getClassLoader());
        mLooperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils",
                BaseProvisioningActivity.class, getClass().getClassLoader());
        // The two extra arguments, false then true, are the mustHaveInjections and library flags
        // of requestBinding; this lookup is the only one that passes them.
        supertype = (Binding<NabBaseActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity",
                BaseProvisioningActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Only injectMembersBindings is filled, because the activity is built with its no-argument
     * constructor and needs no constructor bindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mNabSyncServiceHandlerFactory);
        injectMembersBindings.add(mAtpHelper);
        injectMembersBindings.add(mBaseActivityUtils);
        injectMembersBindings.add(mAuthenticationStorage);
        injectMembersBindings.add(mLooperUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BaseProvisioningActivity get() {
        // Builds with new rather than going through the Android framework, so the result is a
        // plain object with its fields filled, not a started activity.
        BaseProvisioningActivity result = new BaseProvisioningActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BaseProvisioningActivity object) {
        // Subclass fields are assigned first, then the superclass injector runs, so by the end
        // both levels are set.
        object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
        object.mAtpHelper = mAtpHelper.get();
        object.mBaseActivityUtils = mBaseActivityUtils.get();
        object.mAuthenticationStorage = mAuthenticationStorage.get();
        object.mLooperUtils = mLooperUtils.get();
        supertype.injectMembers(object);
    }
}
