/*
 * Performs Dagger members injection for CustomAlertDialog, which the dialog requests from its own
 * constructor. attach asks the Linker for bindings of ActivityLauncher, SpanTokensHelper,
 * BaseActivityUtils and FontUtil. getDependencies reports all four as members-injection
 * dependencies so they are linked first, and injectMembers copies each binding's value into the
 * matching dialog field. attach has to run before injectMembers, because the binding fields are
 * null until then.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injection adapter for {@link CustomAlertDialog}
 */
public final class CustomAlertDialog$$InjectAdapter extends Binding<CustomAlertDialog> implements MembersInjector<CustomAlertDialog> {

    private Binding<ActivityLauncher> activityLauncher;
    private Binding<SpanTokensHelper> spanTokensHelper;
    private Binding<BaseActivityUtils> baseActivityUtils;
    private Binding<FontUtil> fontUtil;

    public CustomAlertDialog$$InjectAdapter() {
        // The provide key is null, so this binding can only inject members into an existing dialog
        // and cannot create one, which matches the absence of a Provider implementation; false
        // marks it as not a singleton.
        super(null,
                          "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog",
                          false,
                          CustomAlertDialog.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, and CustomAlertDialog is passed as the class
        // that requires the binding.
        activityLauncher = (Binding<ActivityLauncher>) linker
                                                                                          .requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher",
                                                                                                    CustomAlertDialog.class,
                                                                                                    getClass().getClassLoader());
        spanTokensHelper = (Binding<SpanTokensHelper>) linker
                                                                                         .requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper",
                                                                                                   CustomAlertDialog.class,
                                                                                                   getClass().getClassLoader());
        baseActivityUtils = (Binding<BaseActivityUtils>) linker
                                                                                             .requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils",
                                                                                                       CustomAlertDialog.class,
                                                                                                       getClass().getClassLoader());
        fontUtil = (Binding<FontUtil>) linker
                                                                     .requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil",
                                                                               CustomAlertDialog.class,
                                                                               getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled; getBindings stays untouched because construction needs
        // no binding.
        injectMembersBindings.add(activityLauncher);
        injectMembersBindings.add(spanTokensHelper);
        injectMembersBindings.add(baseActivityUtils);
        injectMembersBindings.add(fontUtil);
    }

    @Override
    public void injectMembers(CustomAlertDialog object) {
        // The fields are assigned directly, so they must not be private; the order of the four
        // assignments does not matter because none of them reads another.
        object.mActivityLauncher = activityLauncher.get();
        object.mSpanTokensHelper = spanTokensHelper.get();
        object.mBaseActivityUtils = baseActivityUtils.get();
        object.mFontUtil = fontUtil.get();
    }

}
