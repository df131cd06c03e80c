/*
 * Fills the InputMethodManager and Analytics fields of an AbsSettingsDialogFragment from Dagger
 * bindings. attach looks up both bindings through the linker, getDependencies lists them as
 * member-injection dependencies, and injectMembers assigns each binding's current instance to the
 * matching field. Both bindings must be attached before injectMembers runs.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.view.inputmethod.InputMethodManager;

import com.minonia.android.analytics.Analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the {@code @Inject} fields of {@link AbsSettingsDialogFragment}.
 */
public final class AbsSettingsDialogFragment$$InjectAdapter
        extends Binding<AbsSettingsDialogFragment>
        implements MembersInjector<AbsSettingsDialogFragment> {
    private Binding<InputMethodManager> mInputMethodManager;
    private Binding<Analytics> mClientAnalytics;

    public AbsSettingsDialogFragment$$InjectAdapter() {
        // Members-only binding under the members/ key with a null provide key, since an abstract
        // fragment cannot be constructed here.
        super(null, "members/com.bridato.syncdrive.android.ui.nab.fragments.AbsSettingsDialogFragment",
                false, AbsSettingsDialogFragment.class);
    }

    @Override
    public final void attach(Linker linker) {
        mInputMethodManager = (Binding<InputMethodManager>) linker.requestBinding(
                "android.view.inputmethod.InputMethodManager",
                AbsSettingsDialogFragment.class, getClass().getClassLoader()
        );
        mClientAnalytics = (Binding<Analytics>) linker.requestBinding(
                "com.minonia.android.analytics.Analytics",
                AbsSettingsDialogFragment.class, getClass().getClassLoader()
        );
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectBindings) {
        injectBindings.add(mInputMethodManager);
        injectBindings.add(mClientAnalytics);
    }

    @Override
    public final void injectMembers(AbsSettingsDialogFragment object) {
        object.mInputMethodManager = mInputMethodManager.get();
        object.mClientAnalytics = mClientAnalytics.get();
    }

}
