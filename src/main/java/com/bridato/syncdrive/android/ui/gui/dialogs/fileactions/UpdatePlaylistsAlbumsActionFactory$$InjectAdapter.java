/*
 * Dagger binding that supplies UpdatePlaylistsAlbumsActionFactory. attach asks the Linker for
 * Provider bindings of the four injected dependencies by their key strings, getDependencies
 * reports those bindings, and get passes one Provider of each to the factory constructor. Because
 * Providers are injected, the actual instances are obtained only when the factory's create method
 * calls them.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.UpdatePlaylistsAlbumsTaskFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link UpdatePlaylistsAlbumsActionFactory}.
 */
public final class UpdatePlaylistsAlbumsActionFactory$$InjectAdapter
        extends Binding<UpdatePlaylistsAlbumsActionFactory>
        implements Provider<UpdatePlaylistsAlbumsActionFactory>  {
    /**
     * Each field holds a binding for a Provider rather than for the instance; it is filled in by
     * attach.
     */
    private Binding<Provider<Log>> logBinding;
    private Binding<Provider<ToastFactory>> toastFactoryBinding;
    private Binding<Provider<DialogFactory>> dialogFactoryBinding;
    private Binding<Provider<UpdatePlaylistsAlbumsTaskFactory>> taskFactoryBinding;

    public UpdatePlaylistsAlbumsActionFactory$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, the singleton flag (false,
        // so each get builds a new factory) and the class that requires the binding.
        super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions." +
                "UpdatePlaylistsAlbumsActionFactory",
                "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions." +
                "UpdatePlaylistsAlbumsActionFactory",
                false,
                UpdatePlaylistsAlbumsActionFactory.class);
    }

    /**
     * The key strings must match the fully qualified Provider types exactly; any other spelling
     * would ask the Linker for a different binding. Each request names the factory class as the
     * requester and uses this adapter's class loader.
     */
    @Override
    public void attach(Linker linker) {
        logBinding = (Binding<Provider<Log>>)
                linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>",
                        UpdatePlaylistsAlbumsActionFactory.class, getClass().getClassLoader());
        toastFactoryBinding = (Binding<Provider<ToastFactory>>)
                linker.requestBinding("javax.inject.Provider" +
                        "<com.minonia.mockable.android.widget.ToastFactory>",
                        UpdatePlaylistsAlbumsActionFactory.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<Provider<DialogFactory>>)
                linker.requestBinding("javax.inject.Provider" +
                        "<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory>",
                        UpdatePlaylistsAlbumsActionFactory.class, getClass().getClassLoader());
        taskFactoryBinding = (Binding<Provider<UpdatePlaylistsAlbumsTaskFactory>>)
                linker.requestBinding("javax.inject.Provider" +
                        "<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks." +
                        "UpdatePlaylistsAlbumsTaskFactory>",
                        UpdatePlaylistsAlbumsActionFactory.class, getClass().getClassLoader());
    }

    /**
     * Only provision bindings are reported, because the factory uses constructor injection and has
     * no injected members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        getBindings.add(logBinding);
        getBindings.add(toastFactoryBinding);
        getBindings.add(dialogFactoryBinding);
        getBindings.add(taskFactoryBinding);
    }

    /**
     * Valid only after attach has linked the bindings; the argument order follows the factory
     * constructor.
     */
    @Override
    public UpdatePlaylistsAlbumsActionFactory get() {
        UpdatePlaylistsAlbumsActionFactory result =
                new UpdatePlaylistsAlbumsActionFactory(logBinding.get(), toastFactoryBinding.get(),
                                                        dialogFactoryBinding.get(),
                                                        taskFactoryBinding.get());
        return result;
    }
}
