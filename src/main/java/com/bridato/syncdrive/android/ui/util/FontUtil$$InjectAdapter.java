/*
 * Builds FontUtil through its injectable constructor. attach resolves the AssetManager binding,
 * getDependencies reports it as a construction dependency, and get passes its value into the
 * constructor.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.res.AssetManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FontUtil$$InjectAdapter extends Binding implements Provider {

    private Binding<AssetManager> assetManagerBinding;

    @Override
    public final Object get() {
        FontUtil result = new FontUtil(assetManagerBinding.get());
        return result;
    }

    public FontUtil$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton on FontUtil.
        super("com.bridato.syncdrive.android.ui.util.FontUtil",
                "members/com.bridato.syncdrive.android.ui.util.FontUtil", true, FontUtil.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {
        assetManagerBinding = (Binding<AssetManager>) linker.requestBinding("android.content.res.AssetManager",
                FontUtil.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        // Goes into getBindings because the constructor needs the AssetManager; FontUtil has no
        // injected fields.
        getBindings.add(assetManagerBinding);
    }

}
