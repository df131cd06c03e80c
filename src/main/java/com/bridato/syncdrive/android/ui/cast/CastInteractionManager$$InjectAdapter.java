package com.bridato.syncdrive.android.ui.cast;

import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CastInteractionManager>} implementation which satisfies
 * Dagger's infrastructure requirements.
 * @generated
 */
public final class CastInteractionManager$$InjectAdapter extends Binding<CastInteractionManager> implements Provider<CastInteractionManager> {
    private Binding<CastController> castControllerBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<WifiConnectionStateListener> wifiConnectionStateListenerBinding;
    private Binding<FragmentMenuHelper> fragmentMenuHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<WifiStatusProvider> wifiStatusProviderBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<SlideShowDataContainer> slideShowDataContainerBinding;

    /**
     * Creates a singleton binding for {@code CastInteractionManager}.
     */
    public CastInteractionManager$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.cast.CastInteractionManager",
                "members/com.bridato.syncdrive.android.ui.cast.CastInteractionManager", true,
                CastInteractionManager.class);
    }

    /**
     * Links {@code CastInteractionManager} to its dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        castControllerBinding = (Binding<CastController>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.cast.CastController", CastInteractionManager.class,
                getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory",
                CastInteractionManager.class, getClass().getClassLoader());
        wifiConnectionStateListenerBinding = (Binding<WifiConnectionStateListener>)linker
                .requestBinding("com.bridato.syncdrive.android.model.application.WifiConnectionStateListener",
                        CastInteractionManager.class, getClass().getClassLoader());
        fragmentMenuHelperBinding = (Binding<FragmentMenuHelper>)linker
                .requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", CastInteractionManager.class,
                        getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>)linker
                .requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", CastInteractionManager.class,
                        getClass().getClassLoader());
        wifiStatusProviderBinding = (Binding<WifiStatusProvider>)linker
                .requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", CastInteractionManager.class,
                        getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>)linker
                .requestBinding("com.minonia.mockable.android.content.IntentFactory", CastInteractionManager.class, getClass()
                        .getClassLoader());
        slideShowDataContainerBinding = (Binding<SlideShowDataContainer>) linker.
                requestBinding("com.bridato.syncdrive.android.ui.cast.SlideShowDataContainer",
                        CastInteractionManager.class, getClass().getClassLoader());
    }

    /**
     * Constructs a new {@code CastInteractionManager} from its dependencies.
     */
    @Override
    public CastInteractionManager get() {
        return new CastInteractionManager(castControllerBinding.get(), dialogFactoryBinding.get(),
                wifiConnectionStateListenerBinding.get(), fragmentMenuHelperBinding.get(),
                apiConfigManagerBinding.get(), wifiStatusProviderBinding.get(), intentFactoryBinding.get(), slideShowDataContainerBinding.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(castControllerBinding);
        getBindings.add(dialogFactoryBinding);
        getBindings.add(wifiConnectionStateListenerBinding);
        getBindings.add(fragmentMenuHelperBinding);
        getBindings.add(apiConfigManagerBinding);
        getBindings.add(wifiStatusProviderBinding);
        getBindings.add(intentFactoryBinding);
        getBindings.add(slideShowDataContainerBinding);
    }
}
