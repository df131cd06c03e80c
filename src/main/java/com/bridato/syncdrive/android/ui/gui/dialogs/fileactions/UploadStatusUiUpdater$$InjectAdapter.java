/*
 * Dagger binding that supplies UploadStatusUiUpdater. attach requests plain instance bindings for
 * Log, UploadQueue and Converter, and get passes them to the constructor; the singleton flag in
 * the super call is true.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link UploadStatusUiUpdater}.
 */
public final class UploadStatusUiUpdater$$InjectAdapter extends Binding<UploadStatusUiUpdater>
        implements Provider<UploadStatusUiUpdater> {
    private Binding<Log> logBinding;
    private Binding<UploadQueue> uploadQueueBinding;
    private Binding<Converter> converterBinding;

    /**
     * The arguments are the provide key, the members-injection key, the singleton flag (true) and
     * the class that requires the binding.
     */
    public UploadStatusUiUpdater$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater",
                "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions." +
                "UploadStatusUiUpdater",
                true,
                UploadStatusUiUpdater.class);
    }

    /**
     * Each key string must be the exact fully qualified type name of the dependency being
     * requested.
     */
    @Override
    public void attach(Linker linker) {
        logBinding = (Binding<Log>)
                linker.requestBinding("com.minonia.android.util.Log",
                        UploadStatusUiUpdater.class, getClass().getClassLoader());
        uploadQueueBinding = (Binding<UploadQueue>)
                linker.requestBinding("com.bridato.syncdrive.android.model.transport.UploadQueue",
                        UploadStatusUiUpdater.class, getClass().getClassLoader());
        converterBinding = (Binding<Converter>)
                linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter",
                        UploadStatusUiUpdater.class, getClass().getClassLoader());
    }

    /**
     * Only constructor dependencies are reported; the second set is left unchanged.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(logBinding);
        getBindings.add(uploadQueueBinding);
        getBindings.add(converterBinding);
    }

    /**
     * The argument order must match the constructor: log, queue, converter.
     */
    @Override
    public UploadStatusUiUpdater get() {
        UploadStatusUiUpdater result = new UploadStatusUiUpdater(logBinding.get(),
                uploadQueueBinding.get(), converterBinding.get());
        return result;
    }
}
