/*
 * Dagger 1 binding that builds PlayableUrlHelper. attach asks the linker for the ApiConfigManager
 * and AuthenticationStorage bindings by their fully qualified names, getDependencies reports both
 * so the graph can link and check them, and get passes their current values to the constructor.
 * attach must run before get, because get reads the two binding fields and they stay null until
 * then.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PlayableUrlHelper$$InjectAdapter extends Binding<PlayableUrlHelper>
        implements Provider<PlayableUrlHelper> {
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<AuthenticationStorage> authenticationStorage;

    public PlayableUrlHelper$$InjectAdapter() {
        // The true argument is the singleton flag, matching @Singleton on PlayableUrlHelper. The
        // key strings must equal the class's fully qualified name, so renaming or moving the class
        // means updating them.
        super("com.bridato.syncdrive.android.ui.util.PlayableUrlHelper", "members/com.bridato.syncdrive.android.ui.util.PlayableUrlHelper", true, PlayableUrlHelper.class);
    }

    @Override
    public void attach(Linker linker) {
        this.apiConfigManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", PlayableUrlHelper.class, getClass().getClassLoader());
        this.authenticationStorage = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", PlayableUrlHelper.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.apiConfigManager);
        getBindings.add(this.authenticationStorage);
    }

    @Override
    public PlayableUrlHelper get() {
        return new PlayableUrlHelper(this.apiConfigManager.get(), this.authenticationStorage.get());
    }
}
