/*
 * Wires DeletePlaylistActionFactory for dependency injection through Dagger's Binding API. attach
 * asks the Linker for Provider bindings of Log, RemoteDataEndPoint and DialogFactory.
 * getDependencies reports those three bindings, and get builds a new factory from them, so get
 * works only after attach has run.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeletePlaylistActionFactory$$InjectAdapter extends Binding<DeletePlaylistActionFactory> implements Provider<DeletePlaylistActionFactory> {
    private Binding<Provider<Log>> logProvider;
    private Binding<Provider<RemoteDataEndPoint>> remoteDataEndPointProvider;
    private Binding<Provider<DialogFactory>> dialogFactoryProvider;

    public DeletePlaylistActionFactory$$InjectAdapter() {
        // The keys identify the factory type for provision and for members injection; the false
        // flag marks the binding non-singleton, so each get builds a new factory.
        super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactory", "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactory", false, DeletePlaylistActionFactory.class);
    }
    @Override
    public final void attach(final Linker linker) {
        // Requests Provider types rather than instances, so the factory receives providers and
        // resolves each dependency when create is called.
        this.logProvider = (Binding<Provider<Log>>)linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", DeletePlaylistActionFactory.class, this.getClass().getClassLoader());
        this.remoteDataEndPointProvider = (Binding<Provider<RemoteDataEndPoint>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint>", DeletePlaylistActionFactory.class, this.getClass().getClassLoader());
        this.dialogFactoryProvider = (Binding<Provider<DialogFactory>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory>", DeletePlaylistActionFactory.class, this.getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Lists all three provider bindings as dependencies of get; none is added for members
        // injection.
        getBindings.add(this.logProvider);
        getBindings.add(this.remoteDataEndPointProvider);
        getBindings.add(this.dialogFactoryProvider);
    }

    @Override
    public final DeletePlaylistActionFactory get() {
        // Reads the bindings filled in by attach; each one yields a Provider that is passed to the
        // factory constructor.
        return new DeletePlaylistActionFactory(this.logProvider.get(), this.remoteDataEndPointProvider.get(), this.dialogFactoryProvider.get());
    }
}
