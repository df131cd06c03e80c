package com.bridato.syncdrive.android.ui.cast;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.pelvatix.smartview.controller.BaseController;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CastController>} implementation which satisfies
 * Dagger's infrastructure requirements.
 * @generated
 */
public final class CastController$$InjectAdapter extends Binding<CastController> implements Provider<CastController> {
    private Binding<Log> logBinding;
    private Binding<BaseController> baseControllerBinding;
    private Binding<CastObjectFactory> castObjectFactoryBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<Context> contextBinding;

    /**
     * Creates a singleton binding for {@code CastController}.
     */
    public CastController$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.cast.CastController",
                "members/com.bridato.syncdrive.android.ui.cast.CastController", true,
                CastController.class);
    }

    /**
     * Links {@code CastController} to its dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
                CastController.class, getClass().getClassLoader());
        baseControllerBinding = (Binding<BaseController>) linker.requestBinding(
                "com.pelvatix.smartview.controller.BaseController", CastController.class, getClass().getClassLoader());
        castObjectFactoryBinding = (Binding<CastObjectFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory", CastController.class,
                getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.configuration.ApiConfigManager", CastController.class,
                getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding(
                "com.minonia.mockable.android.content.IntentFactory", CastController.class, getClass()
                        .getClassLoader());
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", CastController.class, getClass()
                .getClassLoader());
    }

    /**
     * Constructs a new {@code CastController} from its dependencies.
     */
    @Override
    public CastController get() {
        return new CastController(logBinding.get(), baseControllerBinding.get(), castObjectFactoryBinding.get(),
                                  apiConfigManagerBinding.get(), intentFactoryBinding.get(), contextBinding.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(logBinding);
        getBindings.add(baseControllerBinding);
        getBindings.add(castObjectFactoryBinding);
        getBindings.add(apiConfigManagerBinding);
        getBindings.add(intentFactoryBinding);
        getBindings.add(contextBinding);
    }
}
