/*
 * Runs list queries as background tasks fed by a RequestsQueue. The controller registers itself as
 * the queue's task listener, so the queue calls onTaskExecute to start work, cancelTask to stop it
 * and onTaskFinished once it ends. Subclasses supply initialize and createTask. Each created task
 * reports back to the queue through its listener and moves its ModelRequest through RUNNING,
 * FINISHED or CANCELED. The queryTasks list is the shared state: a task is added when it starts
 * and removed when it is cancelled or finishes, and the list's size is reported as the external
 * running count.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;

public abstract class AbstractQueryController<T extends AbstractDescriptionItem> implements
        RequestsQueue.OnTaskListener<DescriptionContainer<T>, ListQueryDto> {

    /**
     * Holds the tasks started by onTaskExecute that have not yet been removed. cancelTask and
     * onTaskFinished lock this list while they search it and remove entries.
     */
    private final ArrayList<AbstractQueryTask<Object, Void, DescriptionContainer<T>>>
            queryTasks;

    protected final Log log;
    protected final QueryMapper queryMapper;
    protected final ApiConfigManager apiConfigManager;

    protected final RequestsQueue<DescriptionContainer<T>, ListQueryDto> requestsQueue;
    protected final PageCountHelper pageCountHelper;

    public AbstractQueryController(final QueryMapper queryMapper,
            final ApiConfigManager apiConfigManager,
            final Log log,
            final PageCountHelper pageCountHelper) {
        this.queryMapper = queryMapper;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.pageCountHelper = pageCountHelper;
        // The controller passes itself as the listener, which is how the queue reaches
        // onTaskExecute, cancelTask, onTaskFinished and getExternalRunningCount.
        requestsQueue = new RequestsQueue<DescriptionContainer<T>, ListQueryDto>(log,
                4,
                8, 
                true, 
                true, 
                this);
        requestsQueue.setMaxExtTaskAllowance(8);
        queryTasks = new ArrayList<AbstractQueryTask<Object, Void, DescriptionContainer<T>>>();
        // This call runs before any subclass constructor body or field initializer, so an
        // initialize override must not rely on subclass fields being set yet.
        initialize();
    }

    /**
     * Rounds start down to the first index of its page, but a start that is an exact multiple of
     * the page size maps to the page before it. With 20 items a page, start 45 gives 40 and start
     * 40 gives 20. The page count from pageCountHelper must be non-zero, otherwise the modulo
     * throws ArithmeticException.
     */
    protected final int calculatePageStart(final int start, final ListQueryDto dto)
    {
        final int numberOfItemsInAPage = pageCountHelper.pageCountFor(dto);
        final int calculatedPageStart;
        if (start % numberOfItemsInAPage != 0)
        {
            final int pageOfProvidedStart = start / numberOfItemsInAPage;
            calculatedPageStart = pageOfProvidedStart * numberOfItemsInAPage;
        }
        else
        {
            final int pageOfProvidedStart = start / numberOfItemsInAPage;
            calculatedPageStart = (pageOfProvidedStart - 1) * numberOfItemsInAPage;
        }
        return calculatedPageStart;
    }

    protected abstract void initialize();

    @Override
    public final void onTaskExecute(final RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> modelRequest) {
        // The request is marked READY before its task exists; the task's onPreExecute later moves
        // it to RUNNING.
        modelRequest.setRequestState(RequestsQueue.RequestState.READY);
        final AbstractQueryController<T>.AbstractQueryTask<Object, Void, DescriptionContainer<T>> task = createTask(modelRequest);
        // The queue becomes the task's listener, so finishRequest and onCancelled report the
        // outcome straight to it.
        task.setListener(requestsQueue);
        // The task is tracked before execute, so cancelTask can find it as soon as it starts.
        queryTasks.add(task);
        task.execute(modelRequest.getParams());
    }

    protected abstract AbstractQueryController<T>.AbstractQueryTask<Object, Void, DescriptionContainer<T>>
    createTask(RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> modelRequest);

    @Override
    public final boolean cancelTask(
            RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> modelRequest) {
        // Only the first task whose model request equals the given one is handled, because the
        // method returns from inside the loop.
        synchronized (queryTasks) {
            for (int i = 0; i < queryTasks.size(); i++) {
                final AbstractQueryTask<Object, Void, DescriptionContainer<T>> task = queryTasks.get(i);
                if (task.getModelRequest().equals(modelRequest)) {
                    boolean isCanceled = false;
                    // A task that is already cancelled still counts as success. cancel(true) is
                    // only tried otherwise, and if it returns false the task stays in the list and
                    // false is returned.
                    if (task.isCancelled() || task.cancel(true)) {
                        isCanceled = true;
                    }
                    if (isCanceled) {
                        // Clearing the listener stops a later onCancelled from the task reporting
                        // to the queue, because the controller reports the cancellation itself
                        // just below.
                        task.setListener(null);
                        modelRequest.setRequestState(RequestsQueue.RequestState.CANCELED);
                        queryTasks.remove(i);
                        if (requestsQueue != null) {
                            requestsQueue.onRequestCanceled(modelRequest);
                        }
                    }
                    log.verboseFormat(AbstractQueryController.class.getSimpleName(),
                            "try to cancel: %b, QueryTask.size: %d",
                            isCanceled, queryTasks.size());
                    return isCanceled;
                }
            }
        }
        // no running task belongs to this request
        return true;
    }

    @Override
    public final void onTaskFinished(
            RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> finishedModelRequest) {
        // A null request is ignored. Otherwise only the first matching task is dropped, and if
        // nothing matches the list is left unchanged.
        if (finishedModelRequest != null) {
            synchronized (queryTasks) {
                for (int i = 0; i < queryTasks.size(); i++) {
                    if (finishedModelRequest.equals(queryTasks.get(i).getModelRequest())) {
                        queryTasks.remove(i);
                        break;
                    }
                }
            }
            log.verboseFormat(AbstractQueryController.class.getSimpleName(),
                    "onTaskDone, remaining running task: %d",
                    queryTasks.size());
        }
    }

    @Override
    public final int getExternalRunningCount() {
        // Counts the tasks started through onTaskExecute that are still tracked, meaning they have
        // been neither cancelled nor finished.
        return queryTasks.size();
    }

    /**
     * This is an inner, non-static class, so each task is tied to a controller instance and its T.
     * Subclasses produce the result and call finishRequest when they are done.
     */
    protected abstract class AbstractQueryTask<Params, Progress, Result> extends
            AsyncTask<Params, Progress, Result> {

        protected OnRequestDoneListener<DescriptionContainer<T>, ListQueryDto> mListener;
        /**
         * The request this task serves; it drives the state changes below. The controller matches
         * tasks through getModelRequest.
         */
        RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> mModelRequest;

        protected AbstractQueryTask(final Log log, final LooperUtils looperUtils) {
            super(log, looperUtils);
        }

        protected final void setListener(final OnRequestDoneListener<DescriptionContainer<T>, ListQueryDto> listener) {
            mListener = listener;
        }

        abstract RequestsQueue.ModelRequest<DescriptionContainer<T>, ListQueryDto> getModelRequest();

        @Override
        protected void onPreExecute() {
            // When no request is set this step is skipped, so the state stays as onTaskExecute
            // left it.
            if (mModelRequest != null) {
                mModelRequest.setRequestState(RequestsQueue.RequestState.RUNNING);
            }
        }

        @Override
        protected void onCancelled() {
            mLog.verboseFormat(AbstractQueryController.class.getSimpleName(),
                    "onCancelled.called, 0x%h", this);
            // Without a listener, as after cancelTask, the cancellation is neither recorded nor
            // reported. With a listener, it is told even when the request is null, and then it
            // receives null.
            if (mListener != null) {
                if (mModelRequest != null) {
                    mModelRequest.setRequestState(RequestsQueue.RequestState.CANCELED);
                } else {
                    mLog.error(AbstractQueryController.class.getSimpleName(),
                            "mModelRequest is null");
                }
                mListener.onRequestCanceled(mModelRequest);
            }
        }

        /**
         * Subclasses call this when the work ends. If the task was not cancelled and a listener is
         * set, the request is marked FINISHED and reported as a success. A cancelled task only
         * logs its state and leaves reporting to the cancel path.
         */
        protected final void finishRequest() {
            if (!isCancelled()) {
                if (mListener != null) {
                    if (mModelRequest != null) {
                        mModelRequest.setRequestState(RequestsQueue.RequestState.FINISHED);
                    } else {
                        mLog.error(AbstractQueryController.class.getSimpleName(),
                                "finishRequest, mModelRequest is null");
                    }
                    mListener.onRequestSuccess(mModelRequest);
                }
            } else {
                if (mModelRequest != null) {
                    mLog.verboseFormat(AbstractQueryController.class.getSimpleName(),
                            "request is canceled, mModelRequest.requestState: %s",
                            mModelRequest.getRequestState());
                } else {
                    mLog.error(AbstractQueryController.class.getSimpleName(),
                            "request is canceled,  mModelRequest is null!");
                }
            }
        }
    }
}
