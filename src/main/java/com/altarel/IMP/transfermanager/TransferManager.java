package com.altarel.IMP.transfermanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.persistence.JsonTransferStore;
import com.altarel.IMP.transfermanager.persistence.TransferRestorer;
import com.altarel.IMP.transfermanager.transfer.CloudUploadTranscodeTransfer;
import com.altarel.IMP.transfermanager.transfer.SpeedMonitor;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.SignalMonitor;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the queue of {@link Transfer}s. Queues up incoming transfers with {@link #enqueue} and
 * runs them on its own thread, limiting how many run at once. Keeps the CPU and Wi-Fi awake while
 * transfers run in the background and reports queue changes to a listener.
 */
public class TransferManager implements NotificationObserver, Runnable {
	private static TransferManager instance;
	private static int refCount;

	private Thread thread;
	private final Object lock = new Object();
	private boolean running = false;
	private boolean paused = false;
	private boolean inBackground = false;
	private Context context;

	/**
	 * Holds both queued and running transfers. activeTransfers only ever holds entries that are
	 * also kept here, so hasQueuedTransfers() and the sorted snapshot count running ones too.
	 */
	private ArrayList<Transfer> transfers;
	private ArrayList<Transfer> activeTransfers;
	private HashMap<String, Transfer> transfersByKey;

	private boolean suppressUpdates;
	private boolean activeNotified;

	private String userDid;
	private TransferRestorer listener;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private int maxActiveTransfers;
	private int maxUploads;
	private int maxDownloads;

	private boolean backgroundTransfersSetting;
	private boolean promptOnCellularSetting;

	private Timer shutdownTimer;

	/** Private ctor, initializes everything. */
	private TransferManager(Context context) {
		TagLogger.debug("RP-Transfer", "starting TransferManager");
		this.context = context;

		// init our members
		transfers = new ArrayList<>();
		activeTransfers = new ArrayList<>();
		transfersByKey = new HashMap<>();

		setListener(new JsonTransferStore());

		userDid = "000000000000000";

		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");

		NotificationCenter.getInstance().addObserver(this, "app.suspending");
		NotificationCenter.getInstance().addObserver(this, "app.resumed");

		NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
		NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");

		PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. The high-performance
		// Wi-Fi lock keeps the radio from dropping into power save.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMWakeLock");

		WifiManager wm = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TMWifiLock");

		// read state of settings for background transfers and prompt on cellular
		backgroundTransfersSetting = AppConfig.getBoolean("transfer_manager_background_transfers_setting", true);
		promptOnCellularSetting = AppConfig.getBoolean("transfer_manager_prompt_on_cellular_setting", false);

        // Called only so the monitor exists. close() shuts it down again.
        SignalMonitor.getInstance();
    }

	/** Keeps the CPU and Wi-Fi awake. */
	private void acquireLocks() {
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		if (wifiLock != null) {
			wifiLock.acquire();
		}
	}

	private void releaseLocks() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	private void startThread() {
		synchronized (lock) {
			if (thread == null) {
				running = true;
				thread = new Thread(this, "TransferManager");
				thread.start();
			}
		}
	}

	public void init() {
		TagLogger.debug("RP-Transfer", "init()");

		// Up to 5 transfers may run at once, but isReadyToStart() also allows only 1 download and
		// 1 upload per device type.
		maxActiveTransfers = 5;
		maxDownloads = 1;
		maxUploads = 1;

		startThread();

		if (DeviceHelper.isCloudUserLoggedIn()) {
			onUserSignedIn();
		}
	}

	private void onOpen() {
		TagLogger.debug("RP-Transfer", "onOpen()");

		maxActiveTransfers = 5;
		maxDownloads = 1;
		maxUploads = 1;

		startThread();

		if (DeviceHelper.isCloudUserLoggedIn()) {
			onUserSignedIn();
		}
	}

	public static synchronized TransferManager getInstance() {
		return instance;
	}

	/** Reference counted static open. Used as a general startup routine from the App or main
	 * activity.
	 *
	 * @param context	the main context
	 */
	public static synchronized void open(Context context) {
		// Only the first open() creates the singleton. Later calls just bump the count, and each
		// needs a matching release().
		if (refCount == 0) {
			instance = new TransferManager(context.getApplicationContext());

			// open the singleton
			instance.onOpen();
		}

		refCount += 1;
	}

	/** Companion to {@link #open}. Closes the singleton when the last reference is released. */
	public static void release() {
		TransferManager tm = null;
		synchronized (TransferManager.class) {
			refCount -= 1;
			// Clamping to 0 makes extra release() calls harmless. close() runs after the class
			// monitor is released because it joins the worker thread, and getInstance() would
			// block on that monitor meanwhile.
			if (refCount <= 0) {
				if (instance != null) {
					tm = instance;
				}

				refCount = 0;
				instance = null;
			}
		}

		if (tm != null) {
			try {
				tm.close();
			}
			catch (Exception e) {
				// ignore errors while closing
			}
		}
	}

	/** Shuts down the transfer manager. */
	public void close() {
		TagLogger.debug("RP-Transfer", "closing TransferManager");

		// unsubscribe from NC
		NotificationCenter.getInstance().removeObserver(this, "cloud.user.did.sign.in");
		NotificationCenter.getInstance().removeObserver(this, "cloud.user.did.sign.out");

		NotificationCenter.getInstance().removeObserver(this, "app.resumed");
		NotificationCenter.getInstance().removeObserver(this, "app.suspending");

		NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
		NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");

		// running is cleared before the notifyAll below, so the woken nextTransfer() loop exits
		// instead of waiting again.
		releaseLocks();
		wakeLock = null;
		wifiLock = null;

		// deactivate ourselves
		running = false;
		paused = false;
		inBackground = false;

		// tell the listener about the current queue
		notifyTransfersChanged(userDid);

		// This must run before stopAll(), which empties the list it inspects.
		if (!hasSyncTransfer()) {
			CloudUploadTranscodeTransfer.deleteTempFiles();
		}

		stopAll();
		DnsResolver.shutdownExecutor();
		Watchdog.shutdownPool();
		SpeedMonitor.shutdownExecutor();
		SignalMonitor.getInstance().close();

		synchronized (lock) {
			transfers.clear();
			activeTransfers.clear();

			// signal to end the run() loop
			lock.notifyAll();
		}

		try {
			if (thread != null) {
				thread.interrupt();
				// interrupt() breaks a pending lock.wait(), and join() waits for run() to return.
				// close() must not be called from the TransferManager thread itself, since joining
				// the current thread never returns.
				thread.join();
			}
		}
		catch (InterruptedException ignored) {
		}

		thread = null;

		try {
			UploadManager.getInstance().close();
		}
		catch (IOException ignored) {
		}
		try {
			DownloadManager.getInstance().close();
		}
		catch (IOException ignored) {
		}
	}

	/** Adds a new Transfer to the current list. Always add new transfers through this method.
	 * They won't be added if there is an equivalent transfer already in the list.
	 *
	 * @param source	the source of the transfer
	 * @param item the item being moved to \ from
	 * @return null or the Transfer object that was actually added, which might not be the object
	 *         passed
	 */
	public Transfer enqueue(Device source, MediaItem item) {
		return enqueue(source, item, 0, null, null);
	}

	/**
	 * Adds a new Transfer to the current list. Always add the new transfer using this version.
	 * They won't be added if there is an equivalent transfer already in the list.
	 *
	 * @param source	the source of the transfer
	 * @param item	the item being moved to \ from
	 * @param flags	a set of flags to control the action
	 * @return null or the Transfer object that was actually added, which might not be the object
	 *         passed
	 */
	public Transfer enqueue(Device source, MediaItem item, int flags) {
		return enqueue(source, item, flags, null, null);
	}

	/**
	 * Adds a new Transfer to the current list. Always add the new transfer using this version.
	 * They won't be added if there is an equivalent transfer already in the list.
	 *
	 * @param source	the source of the transfer
	 * @param mediaItem	the item being moved to \ from
	 * @param flags	a set of flags to control the action
	 * @param profile	Upload only. The profile options to use when transcoding
	 * @return null or the Transfer object that was actually added, which might not be the object
	 *         passed
	 */
	public Transfer enqueue(Device source, MediaItem mediaItem, int flags, HelixVideoTranscoder.Profile profile) {
		return enqueue(source, mediaItem, flags, profile, null);
	}

    public Transfer enqueue(Device source, MediaItem mediaItem, int flags, HelixVideoTranscoder.Profile profile, List<String> groupIds) {

        /*
         * Look for an existing transfer to the same device for the same MediaItem. If it was not
         * cancelled because of the new flags, the queued one is returned instead of a new one.
         */
        Transfer transfer = findExistingTransfer(source, mediaItem);
        // If an existing transfer was found and cancelled by the new flags, the second lookup is
        // skipped and a new transfer is created. Otherwise the list is searched again, so a
        // transfer queued meanwhile by another caller is returned instead of a duplicate.
        if (transfer == null || !cancelIfFlagged(transfer, flags)) {
            // check again to see if another transfer has since been added
            transfer = findExistingTransfer(source, mediaItem);
            if (transfer != null) {
                return transfer;
            }
        }

        // queue up the new one
        transfer = Transfer.createTransfer(source, mediaItem, profile, flags);
        if (transfer != null) {
            transfer.setGroupIds(groupIds);
            add(transfer);
        }

        return transfer;
    }

	/**
	 * Removes the existing transfer if the new flags contain any of 0x120 and the existing
	 * transfer has a priority level above 1.
	 *
	 * @param transfer	the transfer to possibly cancel
	 * @param flags	the flags of the new transfer
	 * @return true if an existing transfer has been removed
	 */
	private boolean cancelIfFlagged(Transfer transfer, int flags) {
		// Matches when either bit of 0x120 is set in the new flags and the queued transfer has a
		// priority level of 2 or more. Priority levels 0 and 1 are never replaced this way.
		if ((flags & 0x120) != 0 && transfer.getPriorityLevel() > 1) {
			remove(transfer);
			return true;
		}

		return false;
	}

	private void setSuspended(boolean suspend) {
		suppressUpdates = suspend;
	}

	/**
	 * Suspends listener updates on queue changes, e.g. while many transfers are added or removed.
	 */
	public void suspend() {
		setSuspended(true);
	}

	/**
	 * Resumes listener updates on queue changes and reports the current queue.
	 */
	public void resume() {
		setSuspended(false);

		// tell the listener about the new queue
		notifyTransfersChanged(userDid);
	}

	/**
	 * Adds a transfer to the list without checking whether a similar transfer is already in it.
	 * Transfers with a priority level below 2 go to the front of the list, all others to the end.
	 *
	 * @param transfer	the transfer to add
	 */
	public void add(Transfer transfer) {
		synchronized (lock) {
			// Levels 0 and 1 jump the queue. resetPriority() then requeues running transfers of
			// level 2 or more, to free capacity for this one.
			if (transfer.getPriorityLevel() < 2) {
				// move to the top of the list, which is the top of the queue
				transfers.add(0, transfer);

				// requeue lower priority active transfers
				resetPriority();
			}
			else {
				transfers.add(transfer);
			}

			// Paired with resume() in remove().
			transfer.suspend();
			// Wakes nextTransfer() at once instead of after its 2 s or 20 s wait.
			lock.notifyAll();
		}

		startThread();

		// tell the listener about the new item in the list
		if (!suppressUpdates) {
			notifyTransfersChanged(userDid);
		}
	}

	/**
	 * Removes a transfer from the list.
	 *
	 * @param transfer	the transfer to remove
	 */
	public void remove(Transfer transfer) {
		synchronized (lock) {
			transfer.resume();
			transfers.remove(transfer);
			activeTransfers.remove(transfer);
			lock.notifyAll();
		}

		if (!suppressUpdates) {
			notifyTransfersChanged(userDid);
		}
	}

	/**
	 * Reinsert a transfer that needs to be requeued.
	 *
	 * @param transfer	the transfer to reinsert
	 * @param reset	if true, the transfer is reset for a retry before reinserting
	 */
	public void reinsert(Transfer transfer, boolean reset) {
		synchronized (lock) {
			// remove from active so someone else can pick up the 'spot'
			activeTransfers.remove(transfer);

			// The contains check prevents a duplicate entry. A transfer that is not listed goes to
			// the end whatever its priority level, unlike add().
			if (!transfers.contains(transfer)) {
				transfers.add(transfer);
			}

			if (reset) {
				transfer.resetForRetry();
			}

			// signal the loop
			lock.notifyAll();
		}

		startThread();

		// tell the listener anything changed
		if (!suppressUpdates) {
			notifyTransfersChanged(userDid);
		}
	}

	/**
	 * Entry point of the thread that pulls transfers one at a time from {@link #transfers} and
	 * starts them. Stops when there is no further transfer to start.
	 */
	@Override
	public void run() {
		try {
			for (;;) {
				// pull the next transfer out of the transfers list, bearing in mind that it
				// can be empty
				Transfer transfer = nextTransfer();

				if (transfer == null) {
					break;
				}

				try {
					// A transfer that isReadyToStart() found already active is not added a second
					// time.
					synchronized (lock) {
						if (!activeTransfers.contains(transfer)) {
							activeTransfers.add(transfer);
						}
					}

					markActive();
                    TagLogger.verbose("RP-Transfer", "Bearer: " + NetworkMonitor2.getInstance().getNetworkType());

					if (transfer.isRestored()) {
						TagLogger.debug("RP-Transfer", "restarting transfer: " + transfer);
						transfer.resumeTransfer();
					}
					else if (transfer.hasSubstate()) {
						// a transfer with some level of completion
						TagLogger.debug("RP-Transfer", "resuming transfer: " + transfer);
						transfer.restart();
					}
					else {
						TagLogger.debug("RP-Transfer", "starting new transfer: " + transfer);
						transfer.start();
					}
				}
				catch (Exception e) {
					// An exception from any start call fails only this transfer. The loop goes on
					// with the next one.
					TagLogger.error("RP-Transfer", "Error starting transfer: ", e);
					transfer.failWithReason(5);
				}
			}

			// are we leaving the run() loop in background mode? If so, cancel the shutdown
			// timer and release the locks.
			if (inBackground) {
				TagLogger.debug("RP-Transfer", "TM finished in background");
				cancelShutdownTimer();

				releaseLocks();
			}

			markInactive();
		}
		finally {
			// Clearing running and thread lets a later startThread() spawn a fresh worker, from
			// add(), reinsert(), unpause() or a network connect.
			synchronized (lock) {
				boolean restart = running && !paused && !transfers.isEmpty();
				running = false;
				thread = null;
				if (restart) {
					startThread();
				}
			}
		}
	}

	/**
	 * Pauses the current manager. Sets the paused flag, pauses all transfers in the list and
	 * wakes the manager thread.
	 */
	public synchronized void pause() {
		if (!paused) {
			paused = true;

			// make all the transfers inactive, including any in 'waiting' mode
			synchronized (lock) {
				for (Transfer transfer : transfers) {
					TagLogger.debug("RP-Transfer", "pausing transfer: " + transfer);
					transfer.pause();
				}

				lock.notifyAll();
			}
		}
	}

	/**
	 * Unpauses the manager, starting the thread if needed and marking the transfers as waiting.
	 */
	public synchronized void unpause() {
		// nextTransfer() leaves its loop while paused, which can end the worker thread, so
		// unpausing may need to start a new one.
		if (!running) {
			startThread();
		}

		if (paused) {
			paused = false;

			synchronized (lock) {
				for (Transfer transfer : transfers) {
					transfer.markWaiting();
				}
			}
		}
	}

	public synchronized boolean isInBackground() {
		return inBackground;
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	/**
	 * Stops all the transfers and clears the lists.
	 */
	public void stopAll() {
		synchronized (lock) {
			TagLogger.debug("RP-Transfer", "stopping transfers for shutdown");

			for (Transfer transfer : transfers) {
				transfer.terminate();
			}

			transfers.clear();
			activeTransfers.clear();
		}
	}

	/**
	 * Builds an ordered list of the transfers. Active transfers are first.
	 *
	 * @return an ordered copy of the list of transfers
	 */
	private List<Transfer> sortedTransfers() {
		List<Transfer> sortedTransfers = new ArrayList<>();
		synchronized (lock) {
			// active transfers
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (transfer.isActive()) {
					sortedTransfers.add(transfer);
				}
			}

			// queued transfers
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (!transfer.isActive()) {
					sortedTransfers.add(transfer);
				}
			}
		}

		return sortedTransfers;
	}

	public List<Transfer> findTransfers(MediaEntity mediaItem) {
		List<Transfer> matchingTransfers = new ArrayList<>();
		synchronized (lock) {
			// active transfers
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				// Transfers whose device is offline are left out of the result.
				if (transfer.isDeviceOnline() && transfer.isActive() &&
						isSameEntity(transfer.getMediaItem(), mediaItem)) {
					matchingTransfers.add(transfer);
				}
			}

			// queued transfers
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (transfer.isDeviceOnline() && !transfer.isActive() &&
						isSameEntity(transfer.getMediaItem(), mediaItem)) {
					matchingTransfers.add(transfer);
				}
			}
		}

		return matchingTransfers;
	}

	public boolean hasActiveSyncTransfer() {
		synchronized (lock) {
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (transfer.isDeviceOnline() && transfer.isActive() &&
						transfer instanceof CloudUploadTranscodeTransfer) {
					if (((CloudUploadTranscodeTransfer)transfer).isTranscoding()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private boolean hasSyncTransfer() {
		synchronized (lock) {
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (transfer instanceof CloudUploadTranscodeTransfer) {
					return true;
				}
			}
		}

		return false;
	}

	public void stopSyncTransfer() {
		synchronized (lock) {
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (transfer.isDeviceOnline() && transfer.isActive() &&
						transfer instanceof CloudUploadTranscodeTransfer) {
					((CloudUploadTranscodeTransfer)transfer).notifyDevice();
					break;
				}
			}
		}
	}

	public List<Transfer> findTransfersForDevice(String deviceId) {
		Device device = DeviceManager.getInstance().getDeviceByName(deviceId);
		List<Device> devices = new ArrayList<>();
		devices.add(device);

		return findTransfersForDevices(devices);
	}

	public List<Transfer> findTransfersForDevices(List<Device> devices) {
		List<Transfer> matchingTransfers = new ArrayList<>();
		synchronized (lock) {
			// active transfers
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (!transfer.isDeviceOnline() || !transfer.isActive()) {
					continue;
				}

				for (Device device : devices) {
					// Devices are compared by instance, not by equals().
					if (transfer.getSourceDevice() == device) {
						matchingTransfers.add(transfer);
						break;
					}
				}
			}

			// queued transfers
			for (int i = 0; i < transfers.size(); i++) {
				Transfer transfer = transfers.get(i);
				if (!transfer.isDeviceOnline() || transfer.isActive()) {
					continue;
				}

				for (Device device : devices) {
					if (transfer.getSourceDevice() == device) {
						matchingTransfers.add(transfer);
						break;
					}
				}
			}
		}

		return matchingTransfers;
	}

	public void setListener(TransferRestorer listener) {
		this.listener = listener;
	}

	public void notifyTransfersChanged(final String forUserId) {
		if (listener != null) {
			// The copy is taken on the calling thread. The listener then works with it on the main
			// looper, unaffected by later queue changes.
			final List<Transfer> sortedTransfers = sortedTransfers();

			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.release();
					listener.snapshot(sortedTransfers, forUserId);
				}
			});
		}
	}

	public void notifyStatus(String forUserId) {
		if (listener != null) {
			listener.load(forUserId);
		}
	}

	public void notifyDone() {
		if (listener != null) {
			listener.restore();
		}
	}

	/**
	 * Handles sign-in, sign-out, app suspend / resume and network notifications.
	 */
	@SuppressLint("Wakelock")
	@Override
	public void handleNotification(String name, Object dataObject, Object formatArgs) {
		if ("cloud.user.did.sign.in".equals(name)) {
			onUserSignedIn();
		}
		else if ("cloud.user.did.sign.out".equals(name)) {
			TagLogger.debug("RP-Transfer", "user signed out");

			// The snapshot is sent under the signing-out user's id before the queue is cleared and
			// the id reset.
			notifyTransfersChanged(userDid);

			// clear all current transfers
			stopAll();
			userDid = "000000000000000";
		}
		else if ("app.suspending".equals(name)) {
			TagLogger.debug("RP-Transfer", "preparing to suspend");

			// With an empty queue no locks are taken and inBackground stays false.
			if (!transfers.isEmpty()) {
				TagLogger.debug("RP-Transfer", "TM running in background");

				// keep the CPU and Wi-Fi awake
				acquireLocks();

				inBackground = true;
				// shut down after a while unless background transfers are enabled
				if (!backgroundTransfersSetting) {
					startShutdownTimer();
				}
			}
		}
		else if ("app.resumed".equals(name)) {
			TagLogger.debug("RP-Transfer", "resuming");

			// release the wake and wifi locks
			releaseLocks();

			// cancel the shutdown timer so it does not fire asynchronously
			cancelShutdownTimer();

			// inBackground is false here either when the queue was empty at suspend or when the
			// shutdown timer already paused everything. In both cases the user gets the summary
			// toast.
			if (!inBackground) {
				String message = buildResumeMessage();

				TagLogger.debug("RP-Transfer", "message = " + message);
				// show the "Transfer Resume Message" toast
				ToastNotifier.getInstance().showToast(message);

				inBackground = false;

				if (hasQueuedTransfers()) {
					unpause();
				}
			}
			else {
				inBackground = false;

				unpause(); // release the wait
			}
		}
		else if ("com.altarel.nm.didConnect".equals(name)) {
			TagLogger.debug("RP-Transfer", "Network connected: " +
					NetworkMonitor2.getInstance().getNetworkType());

			// restart the thread if it has ended
			startThread();
		}
		else if ("com.altarel.nm.didDisconnect".equals(name)) {
			TagLogger.debug("RP-Transfer", "Network disconnected");
		}
	}

	/**
	 * Loads the saved transfers of the signed in user.
	 */
	private void onUserSignedIn() {
		TagLogger.debug("RP-Transfer", "user signed in");

		Device device = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
		if (device != null && device.getUser() != null) {
			// userDid stays unchanged when no device or no user is found.
			userDid = device.getUser().getUserId();

			// start by loading the latest saved list
			notifyStatus(userDid);
			notifyDone();
		}
	}

	/**
	 * Does this transfer queue have any waiting transfers?
	 *
	 * @return true if there are more in the current queue
	 */
	synchronized public boolean hasQueuedTransfers() {
		return transfers.size() > 0;
	}

	public void registerTransfer(Transfer transfer) {
		String key = TransferNotifier.keyFor(transfer);
		// A later registration with the same key replaces the earlier one.
		transfersByKey.put(key, transfer);
	}

	public Transfer getTransferByKey(String key) {
		return transfersByKey.get(key);
	}

	public void unregisterTransfer(Transfer transfer) {
		String key = TransferNotifier.keyFor(transfer);
		transfersByKey.remove(key);
	}

	/**
	 * Looks for the next queued transfer that is ready to start, waiting on the lock while there
	 * is none. Loops until the manager stops or is paused; returns null when the list is empty
	 * while running in the background.
	 */
	private Transfer nextTransfer() {
		// index is reset to 0 after every wait or failed recheck, so the scan restarts at the
		// front, where add() puts high-priority transfers.
		int index = 0;
		Transfer transfer = null;

		// The loop also ends when the manager stops or pauses. The result is then null, which ends
		// run().
		while (running && !paused) {
			boolean queueEmpty;

			synchronized (lock) {
				// Only in the background does an empty queue end the worker. In the foreground it
				// waits, 20 s at a time, for new work.
				if (transfers.isEmpty()) {
					// nothing left to do in the background, so leave the run() loop
					if (inBackground) {
						return null;
					}
					queueEmpty = true;
				}
				else {
					queueEmpty = false;
				}

				// only worry about active transfers if we have capacity left and queued transfers
				if (activeTransfers.size() < maxActiveTransfers && !transfers.isEmpty()) {
					// never grab more than given number of active ones
					if (activeTransfers.size() < maxActiveTransfers) {
						for (; index < transfers.size(); index++) {
							Transfer check = transfers.get(index);

							// take the first one that isn't active yet
							if (check != null && !check.isActive()) {
								transfer = check;
								break;
							}
						}
					}
				}
			}

			if (transfer == null) {
				if (queueEmpty) {
					markInactive();
				}

				synchronized (lock) {
					try {
						// wait longer when the list is empty
						long wait = 0L;
						// Waits 20 s when nothing is queued, and 2 s when transfers exist but none
						// can start yet. Any notifyAll() on lock cuts the wait short.
						if (transfers.isEmpty()) {
							wait = 20000L;
						}
						else {
							wait = 2000L;
						}

						lock.wait(wait);
					}
					catch (InterruptedException ignored) {
					}

					index = 0;
					continue;
				}
			}

			if (!isReadyToStart(transfer)) {
				transfer = null;
				index++;
				continue;
			}

			synchronized (lock) {
				// the manager may have stopped or the transfer may have been removed meanwhile
				if (!running || paused || !transfers.contains(transfer)) {
					index = 0;
					transfer = null;
					continue;
				}
			}

			break;
		}

		return transfer;
	}

	/**
	 * Checks whether a transfer can begin actively running: its start time must have passed and
	 * the limits on concurrent uploads and downloads for its device types must allow it.
	 *
	 * @param transfer	the transfer to check
	 * @return true if it can be switched to active
	 */
	private boolean isReadyToStart(Transfer transfer) {
		boolean canActivate = false;

		// elapsedRealtime() counts through deep sleep and ignores wall-clock changes, so
		// getStartElapsedTime() must use the same clock.
		long now = SystemClock.elapsedRealtime();
		if (now >= transfer.getStartElapsedTime()) {
			// part 1: time has elapsed, count the active transfers per direction
			int sourceType = transfer.getSourceDeviceType();
			int targetType = transfer.getTargetDeviceType();
			int uploadCount = 0;
			int downloadCount = 0;

			synchronized (lock) {
				for (Transfer active : activeTransfers) {
					// An already active transfer passes without the limit check or refreshDevices().
					if (transfer == active) {
						// already active
						return true;
					}

					// Priority 1 counts as a download and 2 as an upload. Priority 3 counts as both.
					// With both limits at 1, for example, one active priority-3 transfer whose target
					// type matches blocks any new transfer with that target type.
					if (active.getTargetDevice().getType() == targetType) {
						int priority = active.getPriority();
						if (priority == 1 || priority == 3) {
							downloadCount += 1;
						}
					}

					if (active.getSourceDevice().getType() == sourceType) {
						int priority = active.getPriority();
						if (priority == 2 || priority == 3) {
							uploadCount += 1;
						}
					}
				}
			}

			if (downloadCount < maxDownloads && uploadCount < maxUploads) {
				// part 2: the limits are met, so let the transfer check its devices
				canActivate = true;

                if (canActivate) {
                    // refreshDevices() is only called once the limits allow the transfer, and it
                    // can still veto the start.
                    canActivate = transfer.refreshDevices();
                }
			}
		}

		return canActivate;
	}

	/**
	 * This method checks whether a transfer has already been queued for the same source device
	 * and MediaItem.
	 *
	 * @param source	the source of the transfer
	 * @param mediaItem	the item or group being transfered
	 * @return the transfer if already queued, or null otherwise
	 */
	private Transfer findExistingTransfer(Device source, MediaItem mediaItem) {
		synchronized (lock) {
			for (Transfer transfer : transfers) {
                // Sources are matched by identifier, not by instance. Items go through
                // isSameEntity(), so a group and one of its items also count as the same transfer.
                if (transfer.getSourceDeviceId().equals(source.getIdentifier()) && isSameEntity(transfer.getMediaItem(), mediaItem)) {
					TagLogger.debug("RP-Transfer", "transfer is already queued");
					return transfer;
				}
			}
		}

		return null;
	}

	/**
	 * Requeues the active transfers with a priority level of 2 or more, so that a higher priority
	 * transfer can run.
	 */
	private void resetPriority() {
		if (!activeTransfers.isEmpty()) {
			// walk a copy, since requeueing may modify the list
			ArrayList<Transfer> active = (ArrayList<Transfer>)activeTransfers.clone();
			for (Transfer transfer : active) {
				if (transfer.getPriorityLevel() >= 2) {
					transfer.requeue(false);
				}
			}
		}
	}

	/**
	 * Broadcast that we are active, iff we haven't already done so
	 */
	private void markActive() {
		// activeNotified makes each active/inactive transition post exactly one notification.
		if (!activeNotified) {
			activeNotified = true;

			NotificationCenter.getInstance().postNotification("transfer_manager.transfer.active",
			                                                  null, this);
		}
	}

	/**
	 * Broadcast that we are inactive, iff we are active
	 */
	private void markInactive() {
		if (activeNotified) {
			activeNotified = false;

			NotificationCenter.getInstance().postNotification("transfer_manager.transfer.inactive",
			                                                  null, this);
		}
	}

	/**
	 * Determines if the two media entities represent the same underlying object, by instance,
	 * object ID, global persistent ID, or RealTimes group membership.
	 *
	 * @param item1	the first item
	 * @param item2	the second item
	 * @return true if the entities match
	 */
	private boolean isSameEntity(MediaEntity item1, MediaEntity item2) {
		if (item1 == item2) {
			// easiest and most direct test
			return true;
		}

		if (item1 == null || item2 == null) {
			// somebody is null but the other isn't
			return false;
		}

		long id1 = item1.getObjectID();
		long id2 = item2.getObjectID();
		// An object ID of 0 means unset. Two items with ID 0 do not match on this test.
		if (id1 != 0 && id2 != 0 && id1 == id2) {
			return true;
		}

		String gp1 = item1.getGlobalPersistentID();
		String gp2 = item2.getGlobalPersistentID();
		if (gp1 != null && gp1.equals(gp2)) {
			return true;
		}

		String test1 = item1.getPersistentID();
		String test2 = item2.getPersistentID();

		// test the realtimes groups whether the global persistent ID starts with the other guy's
		// non-global persistent ID
		if (item1.isRealTimesGroup() && gp2 != null && test1 != null && gp2.startsWith(test1)) {
			return true;
		}

		if (item2.isRealTimesGroup() && gp1 != null && test2 != null && gp1.startsWith(test2)) {
			return true;
		}

		// test the group whether any item has a matching global persistent ID
		if (item1 instanceof MediaItemGroup && item2 instanceof MediaItem) {
			if (groupContains((MediaItemGroup)item1, (MediaItem)item2)) {
				return true;
			}
		}
		if (item1 instanceof MediaItem && item2 instanceof MediaItemGroup) {
			if (groupContains((MediaItemGroup)item2, (MediaItem)item1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Searches for a matching item by global persistent ID.
	 *
	 * @param group	the group
	 * @param item	the item we are looking for
	 * @return true if there is an item in the group with a matching global persistent ID
	 */
	private boolean groupContains(MediaItemGroup group, MediaItem item) {
		String gp2 = item.getGlobalPersistentID();
		if (gp2 != null) {
			for (MediaItem child : group.getItems()) {
				String gp1 = child.getGlobalPersistentID();
				if (gp1 != null && gp1.equals(gp2)) {
					return true;
				}
			}
		}

		return false;
	}

	/** Starts the ten minute shutdown timer */
	private void startShutdownTimer() {
		if (shutdownTimer == null) {
			shutdownTimer = new Timer("TMShutdownTimer");
			shutdownTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onShutdownTimer();
				}
			}, 10L * 60L * 1000L);
		}
	}

	/** Cancels the shutdown timer (if any) */
	private void cancelShutdownTimer() {
		if (shutdownTimer != null) {
			shutdownTimer.cancel();
			shutdownTimer = null;
		}
	}

	/** Called when the shutdown timer hits */
	private void onShutdownTimer() {
		TagLogger.debug("RP-Transfer", "shutdown timer fired");

		// Does nothing if the app resumed first and cleared inBackground. Clearing running ends
		// the nextTransfer() loop, and clearing thread lets a later startThread() create a new
		// worker.
		if (inBackground) {
			// pause the transfers and release the locks
			pause();

			shutdownTimer = null;
			inBackground = false;

			running = false;
			thread = null;

			releaseLocks();
		}
	}

	/**
	 * Builds a message about the transfers in the list when the app resumes.
	 *
	 * @return the resume message, or null if the list is empty
	 */
	private String buildResumeMessage() {
		int uploads = 0;
		int downloads = 0;
		int transfers = 0;
		int shares = 0;
		int albums = 0;
		int count = 0;

		// traverse the list and check at individual flags
		synchronized (lock) {
			for (Transfer t : this.transfers) {
				int flags = t.getFlags();
				// Flags are tested in this order and only the first match counts, so each transfer
				// falls into at most one bucket. For example, 0x21 counts as an upload only. A
				// transfer matching none still adds to count.
				if ((flags & 0x81) != 0) {
					uploads += 1;
				}
				else if ((flags & 2) != 0) {
					downloads += 1;
				}
				else if ((flags & 4) != 0) {
					transfers += 1;
				}
				else if ((flags & 0x128) != 0) {
					shares += 1;
				}
				else if ((flags & 0x10) != 0) {
					albums += 1;
				}

				count += 1;
			}
		}

		return buildSummary(uploads, downloads, transfers, shares, albums, count);
	}

	/**
	 * Builds the resume message from the given counts.
	 *
	 * @param uploads	count of uploads
	 * @param downloads	count of downloads
	 * @param transfers	count of transfers
	 * @param shares	count of sharing operations
	 * @param albums	count of albums
	 * @param count	total
	 * @return the message, or null if count is not positive
	 */
	public String buildSummary(int uploads, int downloads, int transfers, int shares, int albums, int count) {
		String message = null;

		// Returns null for a zero or negative count.
		if (count > 0) {
			Resources resources = context.getResources();
			// For a single transfer the order is sharing, album, transfer, upload. Anything else,
			// including a transfer in no bucket, reports a download.
			if (count == 1) {
				if (shares > 0) {
					message = resources.getString(R.string.transfermanager_resume_sharing);
				}
				else if (albums > 0) {
					message = resources.getString(R.string.transfermanager_resume_album);
				}
				else if (transfers > 0) {
					message = resources.getString(R.string.transfermanager_resume_transfer);
				}
				else if (uploads > 0) {
					message = resources.getString(R.string.transfermanager_resume_upload);
				}
				else {
					message = resources.getString(R.string.transfermanager_resume_download);
				}
			}
			else {
				if (shares == count) {
					message = resources.getString(R.string.transfermanager_resume_sharing);
				}
				else if (albums == count) {
					message = resources.getString(R.string.transfermanager_resume_album);
				}
				else if (transfers > 0 || uploads == downloads) {
					message = resources.getString(R.string.transfermanager_resume_transfers);
				}
				else if (uploads == count) {
					message = resources.getString(R.string.transfermanager_resume_uploads);
				}
				else if (downloads == count) {
					message = resources.getString(R.string.transfermanager_resume_downloads);
				}
				else {
					message = resources.getString(R.string.transfermanager_resume_transfers);
				}
			}
		}

		return message;
	}
}
