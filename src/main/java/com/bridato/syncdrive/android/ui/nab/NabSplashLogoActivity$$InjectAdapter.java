/*
 * Dagger 1 uses this class to fill the injected fields of NabSplashLogoActivity. attach must run
 * first: it asks the Linker for one binding for each injected field, plus a members-only binding
 * for NabBaseSplashActivity, and keeps them in this object's fields. getDependencies reports those
 * six bindings so the graph can resolve them. injectMembers copies each binding's value into the
 * matching activity field and then lets the supertype binding fill the parent's fields. get builds
 * a fresh activity and runs the same injection on it.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.deviceEligibility.GcmController;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.minonia.mockable.android.os.HandlerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for {@link NabSplashLogoActivity}.
 */
public final class NabSplashLogoActivity$$InjectAdapter extends Binding<NabSplashLogoActivity> implements MembersInjector<NabSplashLogoActivity>, Provider<NabSplashLogoActivity> {
    /**
     * Each Binding field stays null until attach runs, and get and injectMembers dereference them,
     * so calling either before attach throws NullPointerException.
     */
    private Binding<CustomTypefaceSpan> mCustomTypefaceSpan;
    private Binding<SpanTokensHelper> mSpanTokensHelper;
    private Binding<NabCallbackWrapperFactory> baseNabCallbackFactory;
    private Binding<HandlerFactory> mHandlerFactory;
    private Binding<GcmController> gcmController;
    private Binding<NabBaseSplashActivity> supertype;

    public NabSplashLogoActivity$$InjectAdapter() {
        // The first key is the class name and the members key adds the "members/" prefix; the
        // false argument declares this binding not singleton-scoped.
        super("com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity", "members/com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity", false, NabSplashLogoActivity.class);
    }

    /**
     * Requests the bindings needed to inject the fields of
     * {@link NabSplashLogoActivity} and the members of its super class.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        mCustomTypefaceSpan = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", NabSplashLogoActivity.class, getClass().getClassLoader());
        mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", NabSplashLogoActivity.class, getClass().getClassLoader());
        baseNabCallbackFactory = (Binding<NabCallbackWrapperFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.NabCallbackWrapperFactory", NabSplashLogoActivity.class, getClass().getClassLoader());
        mHandlerFactory = (Binding<HandlerFactory>) linker.requestBinding("com.minonia.mockable.android.os.HandlerFactory", NabSplashLogoActivity.class, getClass().getClassLoader());
        gcmController = (Binding<GcmController>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.deviceEligibility.GcmController", NabSplashLogoActivity.class, getClass().getClassLoader());
        // This binding only fills inherited fields; its two trailing flags relax the checks the
        // linker applies to it, unlike the plain requests above.
        supertype = (Binding<NabBaseSplashActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseSplashActivity", NabSplashLogoActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Register this binding's dependencies with the given injection set.  This
     * method is used to calculate the transitive dependencies for a set of
     * Bindings.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The bindings are used to fill an existing object, so each goes into the
        // members-injection set and none into the provision set.
        injectMembersBindings.add(mCustomTypefaceSpan);
        injectMembersBindings.add(mSpanTokensHelper);
        injectMembersBindings.add(baseNabCallbackFactory);
        injectMembersBindings.add(mHandlerFactory);
        injectMembersBindings.add(gcmController);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final NabSplashLogoActivity get() {
        NabSplashLogoActivity result = new NabSplashLogoActivity();
        // Field injection runs on the new instance before it is returned.
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(NabSplashLogoActivity object) {
        // This subclass's fields are set first and the parent's fields last, through the supertype
        // binding; each get call takes the current value from that dependency's binding.
        object.mCustomTypefaceSpan = mCustomTypefaceSpan.get();
        object.mSpanTokensHelper = mSpanTokensHelper.get();
        object.baseNabCallbackFactory = baseNabCallbackFactory.get();
        object.mHandlerFactory = mHandlerFactory.get();
        object.gcmController = gcmController.get();
        supertype.injectMembers(object);
    }
}
