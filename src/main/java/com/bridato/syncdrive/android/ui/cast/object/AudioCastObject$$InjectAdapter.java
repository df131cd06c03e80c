/*
 * Fills the injected fields of an AudioCastObject: attach looks up a binding for PlayableUrlHelper
 * and the members binding of CastObject, getDependencies reports both as member-injection
 * dependencies, and injectMembers sets the local field before letting the CastObject binding fill
 * the inherited ones. Both binding fields stay null until attach runs, so injectMembers depends on
 * that call coming first.
 */
package com.bridato.syncdrive.android.ui.cast.object;

import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injector class for {@code AudioCastObject}
 */
public final class AudioCastObject$$InjectAdapter extends Binding<AudioCastObject>
        implements MembersInjector<AudioCastObject> {
    private Binding<PlayableUrlHelper> playableUrlHelper;
    private Binding<CastObject> supertype;

    public AudioCastObject$$InjectAdapter() {
        // The null provide key limits this binding to filling an existing instance, so it never
        // constructs an AudioCastObject.
        super(null, "members/com.bridato.syncdrive.android.ui.cast.object.AudioCastObject", NOT_SINGLETON,
                AudioCastObject.class);
    }

    /**
     * used internally to link bindings/provides together
     */
    @Override
    public void attach(Linker linker) {
        playableUrlHelper =
                (Binding<PlayableUrlHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util" +
                                ".PlayableUrlHelper",
                        AudioCastObject.class, getClass().getClassLoader());
        supertype = (Binding<CastObject>) linker.requestBinding("members/com.bridato" +
                        ".syncdrive.android.ui.cast.object.CastObject", AudioCastObject.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(playableUrlHelper);
        injectMembersBindings.add(supertype);
    }

    /**
     * Used internally to inject dependencies.
     */
    @Override
    public void injectMembers(AudioCastObject object) {
        object.playableUrlHelper = playableUrlHelper.get();
        // This delegation is what fills apiConfigManager, which applySongData reads; without it
        // that field stays null.
        supertype.injectMembers(object);
    }
}
