package com.altarel.IMP.medialibrary.executor;

import android.support.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.TagLogger;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Blocking queue that does not queue duplicate tasks: a task offered while an equivalent
 * task is already waiting in the queue is dropped (type 3) or takes its place (type 2).
 *
 * @param <T>
 */

public class MediaLibrarySynchronousQueue<T> extends AbstractQueue<T> implements Serializable, BlockingQueue<T>{

	private static final long	serialVersionUID	= 1L;
	boolean LOG;

	LinkedBlockingDeque<T> mQueue;
	
	public MediaLibrarySynchronousQueue(){
		// The log level is read once, so later level changes do not affect this queue.
		LOG = TagLogger.getLevel("RP-MediaLibrary") <= 3;
		mQueue = new LinkedBlockingDeque<T>();
	}
	
	@Override
	public T poll() {
		return mQueue.poll();
	}

	@Override
	public T peek() {
		return mQueue.peek();
	}

	/**
	 * A dropped duplicate returns true, so the caller sees it as accepted.
	 */
	@Override
	public boolean offer(@NonNull T e) {
		boolean reject = rejectDuplicate(e);
		if (!reject) return mQueue.offer(e);
		else return reject;
	}

	/**
	 * The deque is unbounded, so this never blocks.
	 */
	@Override
	public void put(T e) throws InterruptedException {
		offer(e);
	}

	@Override
	public boolean offer(T e, long timeout, @NonNull TimeUnit unit) throws InterruptedException {
		boolean reject = rejectDuplicate(e);
		if (!reject) return mQueue.offer(e, timeout,  unit);
		else return reject;
	}

	@Override
	public T take() throws InterruptedException {
		return mQueue.take();
	}

	@Override
	public T poll(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
		return mQueue.poll(timeout, unit);
	}

	/**
	 * Matches the unbounded deque behind this queue.
	 */
	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int drainTo(@NonNull Collection<? super T> c) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
		int count = 0;
		T task;
		while (null != (task=poll())) {
			c.add(task);
			count++;
		}		
		return count;
	}

	@Override
	public int drainTo(@NonNull Collection<? super T> c, int maxElements) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
		int count = 0;
		T task;
		while (count < maxElements && (null != (task=poll()))) {
			c.add(task);
			count++;
		}		
		return count;
	}

	@NonNull
	@Override
	public Iterator<T> iterator() {
		return mQueue.iterator();
	}

	@Override
	public int size() {
		return mQueue.size();
	}

	/**
	 * Only MediaLibraryTask objects are checked. Types other than 2 and 3 are never dropped.
	 * Values are compared by reference (==), not by equals.
	 */
	protected boolean rejectDuplicate(T object){
		
		if(object instanceof MediaLibraryTask){
			MediaLibraryTask taskA = (MediaLibraryTask) object;
			int type = taskA.getType();
			
			// Type 1 (system) tasks are never rejected
			if(type == 1) return false;
			
			for (T objectB : mQueue) {
				if(objectB instanceof MediaLibraryTask){
					MediaLibraryTask taskB = (MediaLibraryTask) objectB;
					
					switch(type){
						
						// The queued task is replaced by the newer one, so the one run later uses the
						// latest query.
						case 2:
							// An existing task with the same value that is still
							// queued is removed and the new task is queued instead.
							if(taskB.getValue() == taskA.getValue() && mQueue.remove(objectB)){
								
								if (LOG) TagLogger.debug("RP-MediaLibrary", "Removing duplicate task ");
								return false;
								
							}
	
							break;
						// Two null queries count as equal.
						case 3:
							// We are looking for existing tasks that have the same 
							// value and an equal query.
							if(taskB.getValue() == taskA.getValue()){
								
								MediaQuery queryA = taskB.getQuery();
								MediaQuery queryB = taskA.getQuery();
								
								// Check for equality.
								if (queryA != null){
									if (queryA.equals (queryB)) {
										if (LOG) TagLogger.debug("RP-MediaLibrary", "Removing duplicate task ");
										return true;
									}
								}else{
									// If we are here then our queryB should also be null.
									if (queryB == null){
										if (LOG) TagLogger.debug("RP-MediaLibrary", "Removing duplicate task ");
										return true;									
									}
								}
							}
							break;
					}
				}
			}
		}
		
		return false;
	}
}
