/*
 * Lets Dagger build and fill an AppUpdateActivity. attach resolves a FontUtil binding and the
 * member-injection binding of NabBaseActivity, and getDependencies reports both so the graph can
 * be checked. injectMembers sets mFontUtil and then hands the same object to the superclass
 * injector. attach must run before get or injectMembers, because both binding fields stay null
 * until then.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Member injection adapter for com.bridato.syncdrive.android.ui.nab.AppUpdateActivity.
 */
public final class AppUpdateActivity$$InjectAdapter extends Binding<AppUpdateActivity> implements
        MembersInjector<AppUpdateActivity>, Provider<AppUpdateActivity> {
    /* members injections */
    private Binding<FontUtil> mFontUtil;
    /**
     * Injects the fields that NabBaseActivity declares; it is looked up by its "members/" key
     * rather than as a provided type.
     */
    private Binding<NabBaseActivity> supertype;

    public AppUpdateActivity$$InjectAdapter() {
        // The false flag marks this binding as not singleton, so each call to get builds a new
        // activity.
        super("com.bridato.syncdrive.android.ui.nab.AppUpdateActivity",
                "members/com.bridato.syncdrive.android.ui.nab.AppUpdateActivity", false,
                AppUpdateActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil",
                AppUpdateActivity.class, getClass().getClassLoader());
        supertype = (Binding<NabBaseActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity",
                AppUpdateActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mFontUtil);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AppUpdateActivity get() {
        AppUpdateActivity result = new AppUpdateActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AppUpdateActivity object) {
        object.mFontUtil = mFontUtil.get();
        supertype.injectMembers(object);
    }
}
