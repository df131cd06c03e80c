/*
 * Dagger 1 binding for AboutActivity that can both construct the activity and fill its @Inject
 * fields. attach requests bindings for IntentActivityManager, CustomTypefaceSpan and
 * TermsOfServicesManager, plus the members binding of BaseActivity, so that fields declared higher
 * up the class chain are injected too. getDependencies lists all four in the second set, the
 * members-injection dependencies. injectMembers copies each resolved value into the matching field
 * and then delegates to the supertype injector.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.minonia.android.tos.TermsOfServicesManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AboutActivity$$InjectAdapter extends Binding<AboutActivity> implements Provider<AboutActivity>, MembersInjector<AboutActivity> {
    private Binding<CustomTypefaceSpan> customTypefaceSpan;
    private Binding<IntentActivityManager> mIntentActivityManager;
    private Binding<BaseActivity> supertype;
    private Binding<TermsOfServicesManager> tosAcceptManager;

    public AboutActivity$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.activities.AboutActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.AboutActivity", false, AboutActivity.class);
    }

    public void attach(Linker linker) {
        this.mIntentActivityManager = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", AboutActivity.class, getClass().getClassLoader());
        this.customTypefaceSpan = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", AboutActivity.class, getClass().getClassLoader());
        this.tosAcceptManager = (Binding<TermsOfServicesManager>) linker.requestBinding("com.minonia.android.tos.TermsOfServicesManager", AboutActivity.class, getClass().getClassLoader());
        // The members/ key asks for BaseActivity's field injector rather than a provider, so
        // supertype is only ever used through injectMembers.
        this.supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", AboutActivity.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> set) {
        set.add(this.mIntentActivityManager);
        set.add(this.customTypefaceSpan);
        set.add(this.tosAcceptManager);
        set.add(this.supertype);
    }

    public void injectMembers(AboutActivity object) {
        object.mIntentActivityManager = this.mIntentActivityManager.get();
        object.mCustomTypefaceSpan = this.customTypefaceSpan.get();
        object.tosAcceptManager = this.tosAcceptManager.get();
        this.supertype.injectMembers(object);
    }

    public AboutActivity get() {
        // Builds the activity with its no-argument constructor and injects it; the false singleton
        // flag in the super constructor means each call yields a new instance.
        AboutActivity result = new AboutActivity();
        injectMembers(result);
        return result;
    }
}
