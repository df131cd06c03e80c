/*
 * Injects the five dependencies every CastObject reads: the API configuration manager, cast
 * controller, authentication storage, authentication manager and logger. attach resolves a binding
 * for each by its class-name key, getDependencies lists all five as member-injection dependencies,
 * and injectMembers copies each binding's current value into the object's package-visible fields.
 * The audio and video adapters call injectMembers on this binding after setting their own field,
 * so their inherited fields are filled here as well.
 */
package com.bridato.syncdrive.android.ui.cast.object;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injector class of CastObject.
 */
public final class CastObject$$InjectAdapter extends Binding<CastObject> implements MembersInjector<CastObject> {
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<CastController> castController;
    private Binding<AuthenticationStorage> authenticationStorage;
    private Binding<AuthenticationManager> authenticationManager;
    private Binding<Log> log;

    public CastObject$$InjectAdapter() {
        // With no provide key this binding cannot create a CastObject, which is abstract anyway;
        // it only fills fields on an instance passed to it.
        super(null, "members/com.bridato.syncdrive.android.ui.cast.object.CastObject", NOT_SINGLETON,
                CastObject.class);
    }

    /**
     * used internally to link bindings/provides together
     */
    @Override
    public void attach(Linker linker) {
        apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration" +
                        ".ApiConfigManager",
                CastObject.class, getClass().getClassLoader());
        castController = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController",
                CastObject.class, getClass().getClassLoader());
        authenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util" +
                ".AuthenticationStorage", CastObject.class, getClass().getClassLoader());
        authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.bridato.syncdrive.android.model.auth" +
                ".AuthenticationManager", CastObject.class, getClass().getClassLoader());
        // Each key must match the fully qualified name of the requested type, so renaming or
        // moving one of these classes means changing its string here too.
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", CastObject.class,
                getClass().getClassLoader());
    }

    /**
     * Used internally retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(apiConfigManager);
        injectMembersBindings.add(castController);
        injectMembersBindings.add(authenticationStorage);
        injectMembersBindings.add(authenticationManager);
        injectMembersBindings.add(log);
    }

    /**
     * Used internally to inject dependencies.
     */
    @Override
    public void injectMembers(CastObject object) {
        // The get() calls run on every injection, so each object receives whatever instance its
        // binding returns at that moment.
        object.apiConfigManager = apiConfigManager.get();
        object.castController = castController.get();
        object.authenticationStorage = authenticationStorage.get();
        object.authenticationManager = authenticationManager.get();
        object.log = log.get();
    }
}
