/*
 * Creates SettingsDataclassesDialog instances and fills their injected fields through Dagger.
 * attach looks up bindings for the six fields declared on the dialog, plus a members-only binding
 * for AbsSettingsDialogFragment. getDependencies reports all seven as member-injection
 * dependencies. injectMembers assigns the dialog's own fields and then delegates to the supertype
 * binding for the fields declared on the base class.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link SettingsDataclassesDialog} instances and injects their
 * {@code @Inject} fields, including those of its supertype.
 */
public final class SettingsDataclassesDialog$$InjectAdapter
        extends Binding<SettingsDataclassesDialog>
        implements Provider<SettingsDataclassesDialog>, MembersInjector<SettingsDataclassesDialog> {
    private Binding<ActivityLauncher> mActivityLauncher;
    private Binding<NabUtil> mNabUtil;
    private Binding<BaseActivityUtils> mBaseActivityUtils;
    private Binding<CustomTypefaceSpan> mTypeface;
    private Binding<DataClassUtils> mDataClassUtils;
    private Binding<PermissionManager> mPermissionManager;
    private Binding<AbsSettingsDialogFragment> supertype;

    public SettingsDataclassesDialog$$InjectAdapter() {
        // Registers both a provide key, so the dialog can be requested by type, and a members key,
        // so an existing instance can be injected.
        super("com.bridato.syncdrive.android.ui.nab.fragments.SettingsDataclassesDialog",
                "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsDataclassesDialog",
                false, SettingsDataclassesDialog.class);
    }

    @Override
    public final void attach(Linker linker) {
        mActivityLauncher = (Binding<ActivityLauncher>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher",
                SettingsDataclassesDialog.class, getClass().getClassLoader()
        );
        mNabUtil = (Binding<NabUtil>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.nab.utils.NabUtil",
                SettingsDataclassesDialog.class, getClass().getClassLoader()
        );
        mBaseActivityUtils = (Binding<BaseActivityUtils>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils",
                SettingsDataclassesDialog.class, getClass().getClassLoader()
        );
        mTypeface = (Binding<CustomTypefaceSpan>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan",
                SettingsDataclassesDialog.class, getClass().getClassLoader()
        );
        mDataClassUtils = (Binding<DataClassUtils>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.nab.model.DataClassUtils",
                SettingsDataclassesDialog.class, getClass().getClassLoader()
        );
        mPermissionManager = (Binding<PermissionManager>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.permission.PermissionManager",
                SettingsDataclassesDialog.class, getClass().getClassLoader()
        );
        // Unlike the field lookups, this one passes the linker's two extra flags: false lets the
        // base binding exist without requiring injectable members, and true marks it as a library
        // binding.
        supertype = (Binding<AbsSettingsDialogFragment>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.nab.fragments.AbsSettingsDialogFragment",
                SettingsDataclassesDialog.class, getClass().getClassLoader(), false, true
        );
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectBindings) {
        injectBindings.add(mActivityLauncher);
        injectBindings.add(mNabUtil);
        injectBindings.add(mBaseActivityUtils);
        injectBindings.add(mTypeface);
        injectBindings.add(mDataClassUtils);
        injectBindings.add(mPermissionManager);
        injectBindings.add(supertype);
    }

    @Override
    public final SettingsDataclassesDialog get() {
        // Builds through the public no-arg constructor and then injects, so the instance has its
        // fields but no title arguments until setArguments is called.
        SettingsDataclassesDialog result = new SettingsDataclassesDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(SettingsDataclassesDialog object) {
        object.mActivityLauncher = mActivityLauncher.get();
        object.mNabUtil = mNabUtil.get();
        object.mBaseActivityUtils = mBaseActivityUtils.get();
        object.mTypeface = mTypeface.get();
        object.mDataClassUtils = mDataClassUtils.get();
        object.mPermissionManager = mPermissionManager.get();
        // Runs after the dialog's own fields are set, so one injectMembers call fills all eight
        // injected fields, six here and two in the base class.
        supertype.injectMembers(object);
    }

}
