/*
 * Builds LocalDescriptionTask objects from injected providers. The providers are held unresolved,
 * and each create call asks all three for their dependencies at that moment. It then adds the
 * checking mode, the content types and the callback passed in by the caller.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class LocalDescriptionTaskFactory {
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<LocalDescriptionChecker> localDescriptionCheckerProvider;

    @Inject
    public LocalDescriptionTaskFactory(
            Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider
            ,Provider<LocalDescriptionChecker> localDescriptionCheckerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.localDescriptionCheckerProvider = localDescriptionCheckerProvider;
    }

    /**
     * Arguments are passed through unchanged; the checking type decides whether the result is a
     * Boolean or an info array.
     */
    public final LocalDescriptionTask create(LocalDescriptionTask.LocalCheckingType checkingType, String[] contentTypes,
            ListGuiCallback<Object> callback) {
        return new LocalDescriptionTask(
                logProvider.get(), looperUtilsProvider.get(), localDescriptionCheckerProvider.get(), checkingType, contentTypes,
                callback);
    }

}
