/*
 * Loads the user's repositories from a repository manager, sorts them, and wraps every one of them
 * as a description item in a single final container. Asynchronous requests reach the inherited
 * requests queue, which calls createTask to build a RepositoryTask. The task runs the load off the
 * main thread, then hands either the container or the stored exception to the request's list
 * callback, and it calls finishRequest on every path. queryRepositoryItems runs the same load
 * synchronously on the caller's thread. Both paths go through RepositoryQueryWrapper, which asks
 * the provider for a manager on each call.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryComparator;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class RepositoryQueryController
		extends AbstractQueryController<DescriptionItem> {

    /**
     * The "sync"-named provider is resolved inside every load, so each query uses whatever manager
     * instance it supplies at that moment.
     */
    private final Provider<RepositoryManager> repositoryManagerProvider;
    private final ApiConfigManager apiConfigManager2;
    private final LooperUtils looperUtils;

    @Inject
	public RepositoryQueryController(Context context,
                                     QueryMapper queryMapper,
                                     ListCacheManager listCacheManager,
                                     AuthenticationManager authenticationManager,
                                     ApiConfigManager apiConfigManager,
                                     @Named("sync") Provider<RepositoryManager> repositoryManagerProvider,
                                     Log log,
                                     PageCountHelper pageCountHelper,
                                     LooperUtils looperUtils) {
		super(queryMapper, apiConfigManager, log, pageCountHelper);
        this.looperUtils = looperUtils;
        this.repositoryManagerProvider = repositoryManagerProvider;
		// This is the same ApiConfigManager handed to the superclass; it is kept here to read the
		// preferred server URL that drives the sort order.
		this.apiConfigManager2 = apiConfigManager;
	}

	@Override
	protected final void initialize() {
		// Tags the inherited requests queue's log output so that entries from this controller can
		// be told apart.
		requestsQueue.setLogTag("RepositoryQueryController");
	}

	@Override
	protected final AbstractQueryController<DescriptionItem>.AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>>
            createTask(RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
		return new RepositoryTask(log, modelRequest);
	}

	protected class RepositoryTask
			extends AbstractQueryController<DescriptionItem>.AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> {

		/**
		 * The callback is taken from the model request and receives either onResult or onError
		 * once the task finishes.
		 */
		ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
		/**
		 * This is set only when the load throws. When the container is null because the list was
		 * empty or the callback was cancelled, it stays null.
		 */
		ModelException lastException;


        public RepositoryTask(Log log, RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
            super(log, RepositoryQueryController.this.looperUtils);
            this.mModelRequest = modelRequest;
            // The request's callback must be a ListGuiCallback, or this cast throws a
            // ClassCastException at construction.
            this.callback = (ListGuiCallback<DescriptionContainer<DescriptionItem>>) modelRequest.getCallback();
		}

        @Override
        final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> getModelRequest(){
            return mModelRequest;
        }

		@Override
		protected DescriptionContainer<DescriptionItem> doInBackground(Object... arg0) {
			return runQuery(arg0);
		}

		@Override
		protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
			@SuppressWarnings("unchecked")
			final DescriptionContainer<DescriptionItem> descriptionContainer = result;
			try {
				// A null container comes from any of three cases: a ModelException, a null or
				// empty repository list, or a cancellation seen after loading.
				if (descriptionContainer == null) {
					if (!callback.isCancelled()) {
						callback.onError(lastException);
					} else {
                        mLog.verboseFormat("RepositoryQueryController", "Drop the callback silently.");
                    }
				} else {
					callback.onResult(descriptionContainer);
				}
			} finally {
                // This runs in finally, so the queue is told the request is done even if a
                // callback method throws.
                finishRequest();
			}
		}

		/**
		 * Runs on the background thread. If the callback was cancelled while the load ran, the
		 * loaded container is discarded, so onPostExecute drops it quietly.
		 */
		private DescriptionContainer<DescriptionItem> runQuery(Object[] arg0) {

			DescriptionContainer<DescriptionItem> container = null;
			try {
				container = new RepositoryQueryWrapper()
						.loadRepositoryContainer(arg0);
				if (callback.isCancelled()) {
					container = null;
				}
			} catch (ModelException e) {
				mLog.verboseFormat("RepositoryQueryController", "ModelException : %s", e);
				lastException = e;
			}

			return container;
		}

    }

    private class RepositoryQueryWrapper {
		protected final DescriptionContainer<DescriptionItem> loadRepositoryContainer(
				Object... arg0) throws ModelException {
			DescriptionContainer<DescriptionItem> container = null;
			// The first argument must be a ListQueryDto. A missing or different argument fails
			// with an exception other than ModelException, which the callers do not catch.
			ListQueryDto queryDto = (ListQueryDto) arg0[0];
			ArrayList<RepositoryItem> items = repositoryManagerProvider.get().getRepositories();
			// A null or empty repository list yields a null container and no exception.
			if (items != null && !items.isEmpty()) {
                // Sorts the manager's list in place, using a comparator that takes the preferred
                // server URL.
                Collections.sort(items, new RepositoryComparator(apiConfigManager2.getPreferredServerUrl()));
				container = new DescriptionContainer<DescriptionItem>();
				List<DescriptionItem> resultList = new ArrayList<DescriptionItem>();
				int count = 0;
				for (RepositoryItem item : items) {
					RepositoryDescriptionItem rdi = new RepositoryDescriptionItem(
							item, (count == 0) ? true : false);
					resultList.add(rdi);
					count++;
				}
				// Every repository goes into this one container, so the total count equals the
				// list size. The start and end items are copied from the query and do not slice
				// the list.
				container.setTotalCount(items.size());
				container.setResultList(resultList);
				container.setFinalContainer(true);
				container.setFirstContainer(false);
				container.setStartItem(queryDto.getStartItem());
				container.setEndItem(queryDto.getEndItem());
				// The uid is the query object's hashCode, which ties this container to the query
				// that produced it.
				container.setUid(queryDto.hashCode());
			}

			return container;
		}
	}

	/**
	 * Loads synchronously on the calling thread, bypassing the queue and any cancellation check.
	 * It returns null when loading fails with a ModelException, which is only logged, and also
	 * when there are no repositories.
	 */
	public final DescriptionContainer<DescriptionItem> queryRepositoryItems(
			ListQueryDto dto) {
		DescriptionContainer<DescriptionItem> descriptionsContainer;
		try {
			descriptionsContainer = new RepositoryQueryWrapper()
					.loadRepositoryContainer(dto);
		} catch (ModelException e) {
			log.verboseFormat("RepositoryQueryController", "getRepositoryDescriptionsItems, sync enabled, %s",
					e);
			descriptionsContainer = null;
		}
		return descriptionsContainer;

	}
}
