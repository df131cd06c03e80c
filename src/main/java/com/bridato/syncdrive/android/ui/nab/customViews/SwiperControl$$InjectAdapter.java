/*
 * Injects the SpanTokensHelper field of a SwiperControl through Dagger's binding lifecycle. attach
 * resolves the helper's binding from the linker, getDependencies reports it as a member-injection
 * dependency, and injectMembers copies its current instance into the view's package-private field.
 * attach must run before injectMembers, or the binding is still null.
 */
package com.bridato.syncdrive.android.ui.nab.customViews;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the {@code @Inject} fields of {@link SwiperControl}.
 */
public final class SwiperControl$$InjectAdapter
        extends Binding<SwiperControl>
        implements MembersInjector<SwiperControl> {
    private Binding<SpanTokensHelper> mSpanTokensHelper;

    public SwiperControl$$InjectAdapter() {
        // A null provide key makes this a members-only binding: it fills an existing SwiperControl
        // and never constructs one.
        super(null, "members/com.bridato.syncdrive.android.ui.nab.customViews.SwiperControl",
                false, SwiperControl.class);
    }

    @Override
    public final void attach(Linker linker) {
        mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.SpanTokensHelper",
                SwiperControl.class, getClass().getClassLoader()
        );
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectBindings) {
        injectBindings.add(mSpanTokensHelper);
    }

    @Override
    public final void injectMembers(SwiperControl object) {
        object.mSpanTokensHelper = mSpanTokensHelper.get();
    }

}
