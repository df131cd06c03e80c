/*
 * Samples a transfer's byte counter on a pooled background thread and keeps two moving averages of
 * the byte deltas, built with sizes 5 and 15. start clears both averages and submits the loop. On
 * each tick that is not paused, the loop takes a sample every samplesPerSecond ticks, except in
 * slow mode, and then asks the transfer to report progress. adjustSleepInterval sets the tick
 * length from the amount of pending data. lastBytes, countdown and the averages are shared with
 * setLastBytes and reset under the object's lock.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.support.annotation.NonNull;

import com.altarel.IMP.transfermanager.MovingAverage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class SpeedMonitor implements Runnable
{
	private Transfer transfer;

	private MovingAverage shortAverage;
	private MovingAverage longAverage;

	private volatile boolean running;
	private volatile boolean paused = false;
	
	private long lastBytes;
	/**
	 * Ticks left before the next sample; 0 means the next unpaused tick samples.
	 */
	private int countdown;

	//
	//  Thread pool shared by all instances.
	//
	
	private static ExecutorService executor;	
	private Future<?> future;

	//
	//  These variables can be modified as the transfer is happening, so
	//	they need to be synchronized.
	//
	
	private int samplesPerSecond = 10;
	/**
	 * adjustSleepInterval keeps samplesPerSecond times this tick length at 1000 ms, so a sample
	 * falls about once a second.
	 */
	private int sleepInterval    = 100;
	private int idleInterval     = 500;

	private boolean slowMode;
	
	public SpeedMonitor(Transfer transfer)
	{
		this.running = false;
		this.paused  = false;
		this.transfer = transfer;
		
		this.slowMode = false;
		
		this.shortAverage = new MovingAverage(5);
		this.longAverage  = new MovingAverage(15);
		
		getExecutor();
	}
	
	/**
	 * Moves the baseline, so the next delta counts only bytes beyond this value.
	 */
	public synchronized void setLastBytes(long lastBytes)
	{
		this.lastBytes = lastBytes;
	}
	
	//
	//  Scales the polling interval with the amount of pending data,
	//  rounded up to a multiple of 100 ms.
	//
	
	public synchronized void adjustSleepInterval(long pendingBytes)
	{
		float bytesPerSec = pendingBytes;
		float fraction    = Math.max(Math.min(bytesPerSec / 1.31072E08f, 1.0f), 0.1f);
		
		// Adding 99 before integer division rounds up to a multiple of 100: 65,536,000 pending
		// bytes gives fraction 0.5, ceil 500, and (500 + 99) / 100 * 100 stays 500.
		int interval = ((int) Math.ceil(fraction * 1000.0f) + 99) / 100 * 100;
		
		// Snaps to 100, 200, 500 or 1000, each dividing 1000 exactly, so samplesPerSecond comes
		// out 10, 5, 2 or 1.
		switch (interval)
		{
			case 300:
				interval = 200;
				break;

			case 800:
			case 900:
				interval = 1000;
				break;
				
			case 400:
			case 600:
			case 700:
				interval = 500;
				break;
		}

		this.sleepInterval    = interval;
		this.samplesPerSecond = 1000 / interval;
	}
	
	public synchronized void setSlowMode(boolean slow)
	{
		this.slowMode = slow;
	}
	
	public void start()
	{
		shortAverage.reset();
		longAverage.reset();
		
		countdown = 0;
		
		running = true;
		paused  = false;
		
		future = getExecutor().submit(this);
	}

	public void stop()
	{
		// running is cleared before the cancel interrupts the sleep, so the woken loop sees false
		// and exits. The interrupt also ends that loop if start has already set running again.
		running = false;
		
		if (future != null)
		{
			future.cancel(true);
			future = null;
		}
	}
	
	/**
	 * While paused the loop keeps sleeping but neither samples nor reports, and lastBytes stays
	 * put, so the first sample after resume counts from the old baseline.
	 */
	public void pause()
	{
		paused = true;
	}
	
	public void resume()
	{
		paused = false;
	}
	
	public void reset()
	{
		synchronized(this)
		{
			shortAverage.reset();
			longAverage.reset();
			
			countdown = 0;
		}
	}

	@Override
	public void run()
	{
		while (running && !Thread.currentThread().isInterrupted())
		{
			if (paused)
			{
				// do nothing
			}
			else
			{
				if (!slowMode)
				{
					synchronized (this)
					{
						// With samplesPerSecond 5, a sample sets countdown to 5 and it drops to 4;
						// ticks then count down to 0, so samples fall every fifth tick.
						if (countdown == 0)
						{
							long currentBytes = transfer.getBytesTransferred();
							// Clamped at 0 so a counter that moves backwards adds no negative
							// sample.
							long deltaBytes   = Math.max(0, currentBytes - lastBytes);
							
							lastBytes = currentBytes;
							
							shortAverage.add(deltaBytes);
							longAverage.add(deltaBytes);
							
							countdown = samplesPerSecond;
						}
						
						countdown--;
					}
				}
				
				if (running && !paused && !Thread.currentThread().isInterrupted())
				{
					transfer.reportProgress();
				}
			}
			
			try
			{
				Thread.sleep(slowMode ? idleInterval : sleepInterval);
			}
			catch (InterruptedException e)
			{
				// Restores the flag that Thread.sleep cleared, so the loop condition sees the
				// interrupt and exits.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	public float getShortAverage()
	{
		return shortAverage.getAverage();
	}
	
	public float getLongAverage()
	{
		return longAverage.getAverage();
	}
	
	public boolean isShortFull()
	{
		return shortAverage.isFull();
	}
	
	public boolean isLongFull()
	{
		return longAverage.isFull();
	}
	
	public static void shutdownExecutor()
	{
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
	}
	
	private ExecutorService getExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newCachedThreadPool(new MonitorThreadFactory());
		}
		
		return executor;
	}

	private static class MonitorThreadFactory implements ThreadFactory
	{
		private static int threadCount = 1; 
		
		@Override
		public Thread newThread(@NonNull Runnable r)
		{
			// The counter is static, so names keep counting across pools: Monitor-1, Monitor-2 and
			// on.
			String name = ("Monitor-" + (threadCount ++));
			
			return new Thread(r, name);
		}
	}
}
