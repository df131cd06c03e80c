package com.jalrorio.providers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The background task of the nodes: the same calls as android.os.AsyncTask (onPreExecute on the
 * caller's thread, doInBackground on a worker, onProgressUpdate, onPostExecute and onCancelled on
 * the main thread), but every task runs on its own worker of a shared pool, so a long load or a
 * transfer never holds up the next task.
 */
public abstract class CustomAsyncTask<Params, Progress, Result>
{
	public enum Status
	{
		PENDING, RUNNING, FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "CustomAsyncTask");
		t.setDaemon(true);
		return t;
	});
	private static Handler sHandler;

	private volatile Status mStatus = Status.PENDING;
	private volatile boolean mCancelled = false;
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean(false);
	private Future<Result> mFuture;

	private static synchronized Handler getHandler()
	{
		if (sHandler == null)
		{
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute()
	{
	}

	protected void onPostExecute(Result result)
	{
	}

	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Progress... values)
	{
	}

	protected void onCancelled(Result result)
	{
		onCancelled();
	}

	protected void onCancelled()
	{
	}

	public final Status getStatus()
	{
		return mStatus;
	}

	public final boolean isCancelled()
	{
		return mCancelled;
	}

	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		mCancelled = true;
		boolean cancelled = mFuture != null && mFuture.cancel(mayInterruptIfRunning);
		if (cancelled && mTaskInvoked.compareAndSet(false, true))
		{
			getHandler().post(() -> finish(null));
		}
		return cancelled;
	}

	public final Result get() throws InterruptedException, ExecutionException
	{
		return mFuture.get();
	}

	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		return mFuture.get(timeout, unit);
	}

	@SafeVarargs
	public final CustomAsyncTask<Params, Progress, Result> execute(final Params... params)
	{
		if (mStatus != Status.PENDING)
		{
			throw new IllegalStateException("Cannot execute task: the task is " + mStatus);
		}
		mStatus = Status.RUNNING;
		onPreExecute();
		mFuture = EXECUTOR.submit(() -> {
			if (!mTaskInvoked.compareAndSet(false, true))
			{
				return null;
			}
			Result result = null;
			try
			{
				if (!mCancelled)
				{
					result = doInBackground(params);
				}
			}
			catch (RuntimeException | Error e)
			{
				// as AsyncTask does, a failure in the background is not passed over in silence
				Log.e("CustomAsyncTask", "An error occurred while executing doInBackground()", e);
				throw e;
			}
			finally
			{
				final Result r = result;
				getHandler().post(() -> finish(r));
			}
			return result;
		});
		return this;
	}

	@SafeVarargs
	protected final void publishProgress(final Progress... values)
	{
		if (!mCancelled)
		{
			getHandler().post(() -> onProgressUpdate(values));
		}
	}

	private void finish(Result result)
	{
		if (mCancelled)
		{
			onCancelled(result);
		}
		else
		{
			onPostExecute(result);
		}
		mStatus = Status.FINISHED;
	}

}
