/*
 * Holds fourteen Providers handed over by the injector and, on each create, calls get on every one
 * and passes the results, in RestoreTask's constructor order, ahead of the six values the caller
 * gives for that restore. Nothing is resolved while the factory is built, so whether two tasks
 * share a dependency depends only on how the graph scopes that type. The caller supplies just what
 * varies per restore: the media items, the message counts, the switches for messages, call logs
 * and overwriting, and the time range.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRange;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;
import java.util.List;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a RestoreTask (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class RestoreTaskFactory {

    /**
     * Each field is a Provider rather than the value itself, so nothing is looked up until create
     * calls get; the fields follow the order of RestoreTask's constructor arguments.
     */
    private final Provider<Context> contextProvider;
    private final Provider<Log> mLogProvider;
    private final Provider<LooperUtils> mLooperUtilsProvider;
    private final Provider<PackageManager> packageManagerProvider;
    private final Provider<PreferencesEndPoint> preferencesEndPointProvider;
    private final Provider<DefaultSmsAppUtils> defaultSmsAppUtilsProvider;
    private final Provider<MessageManager> messageManagerProvider;
    private final Provider<DownloadHelper> downloadHelperProvider;
    private final Provider<SyncUtils> syncUtilsProvider;
    private final Provider<PowerManager> powerManagerProvider;
    private final Provider<DownloadDescriptionItemHolder> downloadItemHolderProvider;
    private final Provider<MessageLooperThread> messageLooperThreadProvider;
    /**
     * The listener the task reports to also comes from the graph, not from the caller of create.
     */
    private final Provider<RestoreTask.RestoreTaskListener> restoreTaskListenerProvider;
    private final Provider<ToastFactory> toastFactoryProvider;

    @Inject
    public RestoreTaskFactory(Provider<Context> contextProvider,
            Provider<Log> mLogProvider,
            Provider<LooperUtils> mLooperUtilsProvider,
            Provider<PackageManager> packageManagerProvider,
            Provider<PreferencesEndPoint> preferencesEndPointProvider,
            Provider<DefaultSmsAppUtils> defaultSmsAppUtilsProvider,
            Provider<MessageManager> messageManagerProvider,
            Provider<DownloadHelper> downloadHelperProvider,
            Provider<SyncUtils> syncUtilsProvider,
            Provider<PowerManager> powerManagerProvider,
            Provider<DownloadDescriptionItemHolder> downloadItemHolderProvider,
            Provider<MessageLooperThread> messageLooperThreadProvider,
            Provider<RestoreTask.RestoreTaskListener> restoreTaskListenerProvider,
            Provider<ToastFactory> toastFactoryProvider) {
        // Plain assignments with no null checks: a missing provider would surface only at the
        // first create.
        this.contextProvider = contextProvider;
        this.mLogProvider = mLogProvider;
        this.mLooperUtilsProvider = mLooperUtilsProvider;
        this.packageManagerProvider = packageManagerProvider;
        this.preferencesEndPointProvider = preferencesEndPointProvider;
        this.defaultSmsAppUtilsProvider = defaultSmsAppUtilsProvider;
        this.messageManagerProvider = messageManagerProvider;
        this.downloadHelperProvider = downloadHelperProvider;
        this.syncUtilsProvider = syncUtilsProvider;
        this.powerManagerProvider = powerManagerProvider;
        this.downloadItemHolderProvider = downloadItemHolderProvider;
        this.messageLooperThreadProvider = messageLooperThreadProvider;
        this.restoreTaskListenerProvider = restoreTaskListenerProvider;
        this.toastFactoryProvider = toastFactoryProvider;
    }

    /**
     * Can be called any number of times; each call builds a separate RestoreTask. The six caller
     * arguments go through unchanged and unchecked, so an empty mediaItems list or a null
     * timeRange reaches RestoreTask as it is.
     */
    public RestoreTask create(List<DescriptionItem> mediaItems, MessagesCounts messagesCounts, boolean messagesEnabled, boolean callLogsEnabled, boolean overwriteExisting, RestoreTimeRange timeRange) {
        // The order must match RestoreTask's constructor exactly, injected values first and then
        // the caller's six; messagesEnabled, callLogsEnabled and overwriteExisting are adjacent
        // booleans, so swapping two of them would still compile.
        return new RestoreTask(contextProvider.get(),
                mLogProvider.get(),
                mLooperUtilsProvider.get(),
                packageManagerProvider.get(),
                preferencesEndPointProvider.get(),
                defaultSmsAppUtilsProvider.get(),
                messageManagerProvider.get(),
                downloadHelperProvider.get(),
                syncUtilsProvider.get(),
                powerManagerProvider.get(),
                downloadItemHolderProvider.get(),
                messageLooperThreadProvider.get(),
                restoreTaskListenerProvider.get(),
                toastFactoryProvider.get(),
                mediaItems,
                messagesCounts,
                messagesEnabled,
                callLogsEnabled,
                overwriteExisting,
                timeRange);
    }
}
