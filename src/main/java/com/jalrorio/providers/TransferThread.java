package com.jalrorio.providers;

import android.content.Context;
import android.util.Log;

import com.norritix.core.NotificationHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import junit.framework.Assert;

/**
 * Processes the transfer and backup queues of a node in the background.
 */
public class TransferThread extends CustomAsyncTask<Void, Boolean, Boolean> {
	private ContentItem item; // currently executing item
	private Playlist pl = null; // playlist of currently executing item
	// queue of items to transfer, for now just general content items
	private Queue<ContentItem> queue;
	/// playlist queue
	private Queue<Playlist> playlistQueue;
	// backup items for Vault Backup
	private ArrayList<BackupEntity> backupQueue;
	// the node associated with this thread and target of transfer
	private NodeBase node;
	// callback handler for notification
	private TransferCallback callback;
	/**
	 * This is set when a regular callback arrives after the thread was created. The next
	 * onProgressUpdate then initializes that callback.
	 */
	private boolean bRegularItemsAdded;
	
	// Backup callback handler for notification
	private TransferCallback backupCallback;

	/**
	 * creates a transfer queue for the node with initial callback instance
	 */
	public TransferThread(NodeBase nb, TransferCallback tcb) {
		item = null;
		bRegularItemsAdded = false;
		node = nb;
		callback = tcb;
		backupCallback = null;

		queue = new LinkedList<ContentItem>();
		playlistQueue = new LinkedList<Playlist>();
		backupQueue = new ArrayList<BackupEntity>();
	}

	/**
	 * The loop stops on cancel, on an empty queue, or when numErrors equals the remaining queue
	 * size. For example, with A, B and C where A fails: numErrors is 1 and the queue is B, C, A.
	 * If B and C succeed, only A is left, 1 equals 1, and the loop stops.
	 */
	public Boolean doInBackground(Void... parms) {
		Log.d("Jalrorio", "TransferThread, task no "
				+ Thread.currentThread().getId() + ", "
				+ Thread.currentThread().getName());
		Assert.assertNotNull(queue);
		Assert.assertNotNull(playlistQueue);
		boolean userWantsToContinue = true;
		// process queue until empty
		boolean noErrors = true;
		int numErrors = 0;
		int iBackupIdx = -1; // clear backup index
		while (userWantsToContinue && numErrors != queue.size() && !queue.isEmpty()) {
			synchronized(NodeFactory.getNodes()) { // in case we have to modify the local node, lock global node dictionary
				// Items and playlists are paired by position. This holds only when every queued
				// item was added with exactly one playlist entry.
				item = queue.remove();
				// also dequeue the associated playlist if it exists
				if (playlistQueue.size() > 0) {
					pl = playlistQueue.remove();
				} else {
					pl = null;
				}
			}
			
			progress(true); // new item
			
			iBackupIdx = -1;
			// look for a backup entry with the same uri as the current item
			if (node.getNodeType() == NodeFactory.NodeType.Vault) {
				for (int i = 0; i < backupQueue.size(); i++) {
					BackupEntity e = backupQueue.get(i);
					// The uri comparison ignores case, and the first matching backup entry is
					// used.
					if (e.GetItem().getUri().equalsIgnoreCase(item.getUri())) {
						iBackupIdx = i;
						// start checking what we have in the vault currently
						if (backupCallback != null) {
							backupCallback.startCheckingItem(item);
						}
						// Do the backup status checking
						NodeVault nodeVault = (NodeVault)(node);
						e.SetExisting(nodeVault.CheckVaultStatus(item));
						break;
					}
				}
			}

			item.calculateFileSize();

			// Backup items are never requeued, and each one is removed from backupQueue after a
			// single attempt.
			if (iBackupIdx >= 0) {
				if (backupCallback != null && !backupCallback.isCancelled()) {
					if (node.saveItem(item, pl, backupCallback) && noErrors) {
						noErrors = true;
					} else {
						noErrors = false;
					}
				}
				// Once the backup is finished, remove it from the queue
				// whether it is successful or error
				backupQueue.remove(iBackupIdx);
			} else {
				// A regular item that fails goes to the tail of the queue, with its playlist, to
				// be tried again.
				boolean noNewError = node.saveItem(item, pl, callback);
				if (!noNewError) {
					numErrors++;
					this.queue.add(item); // requeue the item and continue
					this.playlistQueue.add(pl);
				}
				if (noErrors && noNewError) {
					noErrors = true;
				} else {
					noErrors = false;
				}
			}
			
			// Cancellation is checked after every item.
			if (callback != null) {
				if (!callback.isCancelled()) {
					userWantsToContinue = true;
				} else {
					// cancelled
					userWantsToContinue = false;
				}
			}
		}

		// This is false if any save failed, even if a later retry of that item succeeded.
		return noErrors;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// A notification is shown only when a regular callback exists.
		createNotification(false);
		
		// when we begin the transfer queue, initialize the regular callback,
		// or the backup callback if there is no regular one
		if (callback != null) {			
			callback.initializeTransfer();
		}else if (backupCallback != null) {			
			backupCallback.initializeTransfer();
		}
		node.transferStarted();
		if (callback != null) {			
			callback.showProgress(); 
		} else if (backupCallback != null) {
			backupCallback.showProgress(); 
		}
	}

	@Override
	protected void onCancelled() {
		// A cancel is reported as success, so the queues are cleared rather than kept for a retry.
		onPostExecute(true);
	}

	@Override
	protected void onPostExecute(Boolean noErrors) {
		boolean wasCancelled = false; 
			if (callback != null) {
			wasCancelled = callback.isCancelled();
			}
		else if (backupCallback != null) {
					wasCancelled = backupCallback.isCancelled();
			}
		// Errors keep the queues for a retry, unless the user cancelled. A cancel with errors is
		// handled as a finish.
		if (!noErrors && !wasCancelled) {
			// something went wrong, don't clear internal data, have app try again
			node.transferFailed();
			
			if (backupCallback != null) {
				backupCallback.finishedAll(false);
			}
			if (callback != null) {
				callback.finishedAll(false);
				createNotification(true);
			}
			
		} else {
			// successfully finished transfer queue, clear items
			node.transferFinshed();
			// The queues are null from here on, so add() must not be called after a successful
			// finish.
			queue = null;
			playlistQueue = null;
			
			if (backupCallback != null) {
				backupCallback.finishedAll(true);
			}
			if (callback != null) {
		
				callback.finishedAll(true);
				
				removeNotification();
			}
			callback = null;
		}
	
		// The backup callback is dropped on both paths. The regular callback is dropped only after
		// success.
		backupCallback = null;
		
		
	}

	/** 
	 * update progress on the UI and notify..
	 * newItem -- this progress call is for a new item
	 */
	public void progress(boolean newItem) {
		publishProgress(new Boolean(newItem));
	}

	@SuppressWarnings("unchecked")
	public void onProgressUpdate(Boolean... newItem) {	
		if (this.bRegularItemsAdded) {
			// initialize the new queue item
			if (callback != null) {
				callback.initializeTransfer(); 
			}
			bRegularItemsAdded = false;
		}
		
		if (callback != null) {
			callback.showProgress(); 
		} else if (backupCallback != null) {
			backupCallback.showProgress(); 
		}

		// Update notification only for regular items
		if (newItem[0]) {
			createNotification(false);
		}

	}

	/**
	 * Lets the UI set the callback as soon as it is created.
	 */
	public void setCallback(TransferCallback tcb) {
		// Only the first callback is kept, and later ones are ignored.
		if (this.callback == null) {
			this.callback = tcb;
			this.bRegularItemsAdded = true; 
		}
	}

	public void setBackupCallback(TransferCallback tcbBackup) {
		if (this.backupCallback == null) {
			this.backupCallback = tcbBackup;
		}
	}
	
	/**
	 * One playlist entry is added per item (pl may be null), so both queues stay aligned.
	 */
	public void add(ArrayList<ContentItem> list, Playlist pl) {
		this.queue.addAll(list);
		for (int i = 0; i < list.size(); i++) {
			playlistQueue.add(pl);
		}
	}

	/**
	 * Both queues must have the same length, or later items get the wrong playlist.
	 */
	public void add(Queue<ContentItem> list, Queue<Playlist> plList) {
		this.queue.addAll(list);
		this.playlistQueue.addAll(plList);
	}

	/**
	 * The backup item goes through the regular queue. doInBackground finds its entity in
	 * backupQueue by uri.
	 */
	public void add(BackupEntity backupObject) {
		// Add both in the actual transfer queue and also in a new backup list
		this.queue.add(backupObject.GetItem());
		this.playlistQueue.add(null);
		this.backupQueue.add(backupObject);
	}

	// --- GETTER FUNCTIONS ---

	// returns the item the thread is currently working on 
	// this is for getting the status
	public ContentItem getCurrentItem() {
		return item;
	}
	
	// returns the playlist of the item the thread is currently working on
	public Playlist getCurrentItemPlaylist() {
		return pl;
	}
	
	// returns the node the thread is currently working on
	// this is for getting the status
	public NodeBase getNode() {
		return node;
	}

	// returns the item queue
	// Regular transfer items
	public Queue<ContentItem> getTransferQueue() {
		return queue;
	}

	// returns the backup entity queue
	public ArrayList<BackupEntity> getBackupQueue() {
		return backupQueue;
	}

	// returns the playlist queue
	// for playlist management
	public Queue<Playlist> getTransferPlaylistQueue() {
		return playlistQueue;
	}
	
	// returns the transfer callback
	public TransferCallback getTransferCallback() {
		return callback;
	}
	
	// returns the backup callback
	public TransferCallback getBackupCallback() {
		return backupCallback;
	}
	
	
	private void createNotification(boolean blockingModal)
	{
		if(callback != null) {
			Context context = getNode().getContext();
			
			String nodeName = getNode().getNodeNameString();
			Queue<ContentItem> q = getTransferQueue();
			// The count is the queued items plus the one in progress, for example 4 queued + 1
			// running = 5. The queue is null after a successful finish.
			int count = (q != null ? q.size() : 0);
			count += (getCurrentItem() != null ? 1 : 0);
			
			NotificationHelper.createTransferNotification(context, blockingModal, nodeName, count);
		}
	}

	private void removeNotification()
	{
		if(callback != null) {
			Context context = getNode().getContext();
			
			String nodeName = getNode().getNodeNameString();
					
			NotificationHelper.removeTransferNotification(context, nodeName);
		}
	}
}
