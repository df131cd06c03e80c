package com.jalrorio.providers;

import com.norritix.core.TransferQueueListAdapter;

/**
 * This is the link between a node and its TransferThread. m_bTransfer selects the transfer or the
 * backup behaviour in showProgress, finished and finishedAll.
 */
public abstract class TransferCallback {
	public enum TransferState { Idle, Checking, NewTransfer, Progress, Pending, TransferFinished }
	protected boolean m_bTransfer; // true for transfer or copy features, false for backup
	
	/// the content type being uploaded
	protected ContentItem.ContentType type;
	/// the thread on which the transfer is executing (for UI messages)
	protected TransferThread transferThread = null;
	/// the content item currently being transferred
	protected ContentItem item = null;
	/// the current state of the transfer
	private TransferState state = TransferState.Idle;
	/// bytes of the current item that have been sent thus far
	protected long bytesSent = 0;
	/// flag to indicate transfer was cancelled
	protected boolean cancelled = false;
	/// display progress only on the transfer activity (not on gallery activity)
	TransferQueueListAdapter transferActivityAdapter;
	
	/**
	 * By default the callback is in transfer mode, not backup mode.
	 */
	public TransferCallback() {
		m_bTransfer = true;
	}
	
	public TransferCallback(boolean bTransfer) {
		m_bTransfer = bTransfer;
	}
	
	public void setContentType(ContentItem.ContentType type) {
		this.type = type;
	}
	
	public ContentItem.ContentType getContentType() {
		return this.type;
	}
	
	public boolean isBackup() {
		return !m_bTransfer;
	}
	
	/// calls from the node indicating that the file exists and will be overwritten if user does not cancel
	/// should launch a UI panel asking if the transfer should continue
	/// first string is file path on remote
	public boolean overwriteIfTargetFileExists(String filepath) {
		// as a default, just overwrite the file without asking for user confirmation
		return true;
	}
	
	/// call from the node indicating that an error occurred
	/// should launch some sort of UI panel to display the error
	/// first string is file path on remote
	/// second string is an optional informational message
	public void error(String filepath, String message) {
		
	}
	
	/// call from the transfer thread indicating that backup/transfer is beginning
	public void initializeTransfer() {
		// Pending means the queue has started but no item is being handled yet.
		setState(TransferState.Pending);
	}
	
	/// call from the node when transfer/backup starts processing an item
	public void startCheckingItem(ContentItem item) {
		this.item = item;
		bytesSent = 0;
		setState(TransferState.Checking);
		// setTransferThread must be called before this, otherwise transferThread is null here.
		// Passing true marks a new item, which refreshes the notification count.
		transferThread.progress(true);		
	}
	
	/// call from the node when file transfer has started
	public void startNewTransfer(ContentItem item) {
		this.item = item;
		bytesSent = 0;
		setState(TransferState.NewTransfer);
		transferThread.progress(true);
	}
	
	/// set the state, thread safe
	public void setState(TransferState newState) {
		// Only state is guarded by the lock. item, bytesSent and cancelled are plain fields that
		// are read and written without it.
		synchronized(this) {
			this.state = newState;
		}
	}
	
	/// update bytes transferred, call progress and set the state to progress, thread safe
	public void setBytesTransferred(long bytes) {
		synchronized(this) {
			this.state = TransferState.Progress;
		}
		bytesSent = bytes;
		transferThread.progress(false);
	}
	
	/// indicates current progress on the transfer activity or, for backups, on the gallery node
	public void showProgress() {
		if(m_bTransfer) { // transfer item
	        if (transferActivityAdapter != null) {
	        	transferActivityAdapter.notifyDataSetInvalidated();
	        }
		}
		else { // Backup data item
			// Backup progress goes to the gallery node, not to the transfer list adapter.
			NodeBase gallery = NodeFactory.getNode(NodeFactory.NodeType.Gallery);
			gallery.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.BackupProgress, gallery, false));
		}
	}	
	
	/// get the number of bytes transferred for the current item
	public long getBytesTransferred() {
		return bytesSent;
	}
	
	/// return the current item being transferred
	public ContentItem getItem() {
		return item;
	}
	
	/// return whether or not the transfer was cancelled (through UI)
	public boolean isCancelled() {
		return cancelled;
	}
	
	/// sets the cancel flag, this just aborts the calling node
	public void cancel() {
		cancelled = true;
	}
	
	/// return the current state, thread safe 
	public TransferState getState() {
		synchronized(this) {
			return this.state;
		}
	}

	public void setTransferActivityAdapter(TransferQueueListAdapter taa) {
		transferActivityAdapter = taa;
	}

	public void clearTransferActivityAdapter() {
		transferActivityAdapter = null;
	}

	public void finished() {
		finished(false);
	}
	
	/// clear the item (you are done with it!), update state, bytes transferred
	public void finished(boolean bUncancel) {
		item = null;
		setState(TransferState.Pending);
		bytesSent = 0;
		// In backup mode, cancelled stays set between items unless bUncancel is true. This way a
		// cancelled backup stays cancelled for the remaining items. Transfers reset the flag after
		// every item.
		if(m_bTransfer || bUncancel)
			cancelled = false;
	}
	
	/// called when entire queue has been processed
	/// @param transferWasSuccessful indicates whether or not the transfer completed or was cancelled
	public void finishedAll(boolean transferWasSuccessful) {
		if (m_bTransfer) {
	        if (transferActivityAdapter == null) {
	        	//TransferActivity maybe on the pop stack and once we resume, the rows will be recreated
	        }
	        else {
	            transferActivityAdapter.notifyDataSetInvalidated();
	        }
		}
		else { // Backup data item
			// finished() clears item, so a backup that ends after finished() sends no final
			// notification.
			if (item != null) {
				NodeBase gallery = item.getNode();
				gallery.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.BackupProgress, gallery, true));
			}
		}
		// The state is set after the UI has been notified.
		setState(TransferState.TransferFinished);
	}

	/// this should be called by the thread after it creates the callback, but node 
	/// can use this to get a handle to the thread (e.g. to update UI) as necessary
	public void setTransferThread(TransferThread thread) {
		this.transferThread = thread;
	}
}
