package com.norritix.views.pictures;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.jalrorio.providers.CommonItemHolder;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.PhotoItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Loads pictures off the UI thread: requests wait in a queue (at its front when asked), worker
 * threads load each through the item's node (its thumbnail, or the full image) and hand the
 * bitmap, or null on failure, to the request's callback on the handler's thread.
 */
public class ImageLoader {

	public interface LoadedCallback {
		public void run(Bitmap result);
	}

	private static class Request {
		ContentItem item;
		int tag;
		LoadedCallback callback;
		boolean fullsizeView;
		boolean thumbnail;
		CommonItemHolder holder;
		int index;
	}

	private final Handler mHandler;
	private final int mThreadCount;
	private final LinkedList<Request> mQueue = new LinkedList<Request>();
	private final ArrayList<Thread> mWorkers = new ArrayList<Thread>();

	public ImageLoader(Handler handler, int threadCount) {
		mHandler = handler;
		mThreadCount = Math.max(1, threadCount);
	}

	/**
	 * Queues a thumbnail of a grid: tag comes back from clearQueue().
	 */
	public void getBitmap(ContentItem item, int tag, LoadedCallback callback, boolean postAtFront, boolean fullsizeView) {
		getBitmap(item, tag, callback, postAtFront, fullsizeView, true, null, -1);
	}

	/**
	 * Queues a picture of the full-size viewer: index is its place in the viewer's list, which
	 * clearQueue(current, window) compares.
	 */
	public void getBitmap(ContentItem item, int tag, LoadedCallback callback, boolean postAtFront, boolean fullsizeView,
			boolean thumbnail, CommonItemHolder holder, int index) {
		Request r = new Request();
		r.item = item;
		r.tag = tag;
		r.callback = callback;
		r.fullsizeView = fullsizeView;
		r.thumbnail = thumbnail;
		r.holder = holder;
		r.index = holder != null ? holder.index : index;
		synchronized (mQueue) {
			if (postAtFront)
				mQueue.addFirst(r);
			else
				mQueue.addLast(r);
			startWorkers();
			mQueue.notify();
		}
	}

	/**
	 * Takes the item's waiting request out of the queue; false when none waits (it is loading or
	 * done).
	 */
	public boolean cancel(ContentItem item) {
		synchronized (mQueue) {
			for (Iterator<Request> it = mQueue.iterator(); it.hasNext();) {
				if (it.next().item == item) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Empties the queue and gives back the tags of the requests taken out.
	 */
	public int[] clearQueue() {
		synchronized (mQueue) {
			int[] tags = new int[mQueue.size()];
			int i = 0;
			for (Request r : mQueue)
				tags[i++] = r.tag;
			mQueue.clear();
			return tags;
		}
	}

	/**
	 * Drops the viewer's waiting requests that lie more than window places from current.
	 */
	public void clearQueue(int current, int window) {
		synchronized (mQueue) {
			for (Iterator<Request> it = mQueue.iterator(); it.hasNext();) {
				Request r = it.next();
				if (r.fullsizeView && Math.abs(r.index - current) > window)
					it.remove();
			}
		}
	}

	private void startWorkers() {
		if (mWorkers.size() >= mThreadCount || mWorkers.size() >= mQueue.size() + countBusy())
			return;
		Thread t = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, "ImageLoader");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		mWorkers.add(t);
		t.start();
	}

	private int mBusy;

	private int countBusy() {
		return mBusy;
	}

	private void work() {
		while (true) {
			Request r;
			synchronized (mQueue) {
				while (mQueue.isEmpty()) {
					try {
						mQueue.wait();
					} catch (InterruptedException e) {
						mWorkers.remove(Thread.currentThread());
						return;
					}
				}
				r = mQueue.removeFirst();
				mBusy++;
			}
			Bitmap b = null;
			try {
				b = load(r);
			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (Exception e) {
				Log.e("ImageLoader", "load " + r.item.getUri() + ": " + e);
			}
			synchronized (mQueue) {
				mBusy--;
			}
			deliver(r, b);
		}
	}

	private Bitmap load(Request r) {
		NodeBase node = r.item.getNode();
		if (node == null)
			return null;
		if (!r.thumbnail && r.item instanceof PhotoItem)
			return node.loadImage((PhotoItem) r.item);
		return node.loadThumbnailImage(r.item);
	}

	private void deliver(final Request r, final Bitmap b) {
		Runnable run = new Runnable() {
			public void run() {
				r.callback.run(b);
			}
		};
		if (mHandler == null || !mHandler.post(run))
			run.run();
	}
}
