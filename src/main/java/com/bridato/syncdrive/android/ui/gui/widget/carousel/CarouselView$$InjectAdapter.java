/*
 * Dagger binding that gets the Log and ApiConfigManager bindings from the linker in attach and
 * writes their instances into a CarouselView's injected fields. attach has to run before
 * getDependencies or injectMembers, because both use the two fields it sets.
 */
package com.bridato.syncdrive.android.ui.gui.widget.carousel;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection adapter for Carousel.
 */
public final class CarouselView$$InjectAdapter extends Binding<CarouselView> implements MembersInjector<CarouselView> {
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<Log> logBinding;

    public CarouselView$$InjectAdapter() {
        // The null provide key, together with the members key, makes this a members-only binding;
        // false marks it as not a singleton.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.carousel.CarouselView", false, CarouselView.class);
    }

    @Override
    public final void attach(Linker linker) {
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", CarouselView.class,
                getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
                CarouselView.class, getClass().getClassLoader());

    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into the members set rather than the get set, because they are used
        // only to fill fields and this binding never constructs a CarouselView.
        injectMembersBindings.add(logBinding);
        injectMembersBindings.add(apiConfigManagerBinding);
    }

    /**
     * Inject dependencies into Carousel's fields.
     *
     * @param object the {@link CarouselView} object that needs dependencies.
     */
    @Override
    public final void injectMembers(CarouselView object) {
        object.mLog = logBinding.get();
        object.apiConfigManager = apiConfigManagerBinding.get();
    }
}
