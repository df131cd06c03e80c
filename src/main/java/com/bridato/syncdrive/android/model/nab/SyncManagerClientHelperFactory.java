/*
 * Creates SyncManagerClientHelper instances, fetching LooperUtils and Log from the injected
 * providers on each create call and passing the caller's Context along.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Context;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class SyncManagerClientHelperFactory {
	  private final Provider<LooperUtils> looperUtilsProvider;
	  private final Provider<Log> logProvider;

	  @Inject
	  public SyncManagerClientHelperFactory(Provider<LooperUtils> looperUtilsProvider, Provider<Log> logProvider) {
	    this.looperUtilsProvider = looperUtilsProvider;
	    this.logProvider = logProvider;
	  }

	  /** Creates a new instance of {@link SyncManagerClientHelper}. */
	  public SyncManagerClientHelper create(Context context) {
	    // A null context gives a helper that starts no bind and relies on the static state left by
	    // earlier helpers.
	    return new SyncManagerClientHelper(looperUtilsProvider.get(), logProvider.get(), context);
	  }
	}
