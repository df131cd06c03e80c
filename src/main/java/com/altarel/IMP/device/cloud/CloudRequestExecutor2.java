/*
 * Runs cloud place lookups one at a time on a single worker thread owned by a lazily created
 * singleton. submitRequest wraps each request in a task. On the worker thread, the task builds a
 * places client and loads places for the request's item. It then reports the item to the request's
 * callback, together with the client's last error or any exception thrown.
 */
package com.altarel.IMP.device.cloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.altarel.util.TagLogger;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Singleton that processes requests sequentially in a single thread
 */

public class CloudRequestExecutor2
{
	static CloudRequestExecutor2 instance = null;
	ExecutorService executor = null;

	private CloudRequestExecutor2()
	{
		// A single thread means queued tasks run in submission order and never overlap.
		executor = Executors.newFixedThreadPool( 1 );
	}

	public static synchronized CloudRequestExecutor2 getInstance()
	{
		if(instance == null)
		{
			instance = new CloudRequestExecutor2();
		}
		return instance;
	}

	public void submitRequest( CloudRequest request )
	{
		CloudRequestTask crt = new CloudRequestTask( request );

		executor.execute( crt );


	}

	public class CloudRequestTask implements Runnable
	{

		CloudRequest request;

		HttpContext httpContext = new BasicHttpContext();

		CloudRequestTask( CloudRequest request )
		{
			this.request = request;

			// Create a local instance of cookie store
			BasicCookieStore cookieStore = new BasicCookieStore();

			// Bind custom cookie store to the local context
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}

		@Override
		public void run()
		{
			Exception ex = null;
			CloudRequestExecutor.ResultListener listener = null;

			try
			{
				PlacesClient client = new PlacesClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", 8, "RPCLOUD");
				// The cast happens before the lookup, so a callback of another type throws here,
				// leaves listener null, and no result is reported.
				listener = (CloudRequestExecutor.ResultListener) request.callback;
				client.loadPlaces(request.item, null);
				ex = client.getLastError();
			}
			catch (Exception ex2)
			{
				ex = ex2;
			}
			finally
			{
				if(listener != null )
				{
					// Listener failures are caught and logged here rather than thrown out of run.
					try
					{
						listener.onResult(request.item, null, ex);
					}
					catch (Exception ex2)
					{
						TagLogger.error( "RP-CloudDevice", "received excetion in the RunnableGeoLocationUpdater", ex2 );
					}
				}
			}

		}
	}

}
