/*
 * Builds SlideShowDataContainer instances for Dagger's runtime graph. Dagger calls attach first to
 * resolve the five dependency bindings by key string. It then calls getDependencies to learn what
 * they are, and get to construct the container from their current values. get relies on attach
 * having run, since every binding field is null until then.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for {@link SlideShowDataContainer}.
 */
public final class SlideShowDataContainer$$InjectAdapter extends Binding<SlideShowDataContainer> implements Provider<SlideShowDataContainer> {


    private Binding<ApiConfigManager> apiConfig;
    private Binding<Log> log;
    private Binding<CastController> castController;
	private Binding<PreferencesEndPoint> preference;
	private Binding<Resources> resources;

    public SlideShowDataContainer$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.cast.SlideShowDataContainer", 
        		"members/com.bridato.syncdrive.android.ui.cast.SlideShowDataContainer", true, 
        		SlideShowDataContainer.class);
    }

    @Override
    public final void attach(Linker linker) {
        // Each key must equal the fully qualified name of the requested type, or the linker
        // resolves a different or missing binding.
        apiConfig = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
                SlideShowDataContainer.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", 
        		SlideShowDataContainer.class, getClass().getClassLoader());
        castController = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController",
                SlideShowDataContainer.class, getClass().getClassLoader());
		preference = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint",
                SlideShowDataContainer.class, getClass().getClassLoader());
		resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources",
                SlideShowDataContainer.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only constructor dependencies are reported; injectMembersBindings stays empty because
        // the container has no injected fields.
        getBindings.add(apiConfig);
        getBindings.add(log);
        getBindings.add(castController);
        getBindings.add(preference);
        getBindings.add(resources);
    }

    @Override
    public final SlideShowDataContainer get() {
        // Argument order must match the container's constructor: config manager, log, cast
        // controller, preferences, resources.
        return new SlideShowDataContainer(apiConfig.get(), log.get(), castController.get(), 
        		preference.get(), resources.get());
    }
}
