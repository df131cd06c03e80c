/*
 * Runs a background service that watches the camera folder under the public DCIM directory and
 * drives backups of queued gallery files to the vault node, showing each outcome as a
 * notification. A new file is reported to the gallery node after a 5-second delay. The inner
 * manager reacts to node messages, connectivity changes and preference changes by calling
 * tryBackup, which checks the queue, the busy state of both transfer callbacks, the network rules,
 * the vault login and the item lookup before starting one transfer. The end of a transfer comes
 * back through the manager's callback into finishedCurrentBackup, which updates the queue and its
 * failure counts. onStartCommand must run before postTryBackup, since only it creates the handler
 * that posted work runs on.
 */
package com.norritix.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.BackupEntity;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.DBBackupQueue;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.GalleryNode.BackupState;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.NodeVault;
import com.jalrorio.providers.TransferCallback;
import com.jalrorio.wifi.ConnectivityBroadcastReceiver;
import com.jalrorio.wifi.NetInfo;

import java.util.Observable;
import java.util.Observer;

public class SmartBackupAgent extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate so the static notifyNetworkConnected can reach the running service; null
	 * until the service has been created.
	 */
	private static SmartBackupAgent singleton = null;
	/**
	 * Replaced on each onStartCommand after the previous one stops watching, so only one observer
	 * is active at a time.
	 */
	private FileObserver fileObserver = null;
	private final ConnectivityBroadcastReceiver connectivityReceiver = new ConnectivityBroadcastReceiver();
	private SmartBackupManager smartBackupManager;
	/**
	 * Null until the first onStartCommand, and its being non-null also tells onDestroy that the
	 * connectivity receiver was registered and must be unregistered. A fresh handler is made on
	 * every start, so later posts go to the newest one.
	 */
	private Handler handler;
	
	/**
	 * Notification states passed to NotificationHelper.updateSmartBackupNotification; tryBackup,
	 * finishedCurrentBackup and the preference and message handlers each pick one per outcome.
	 */
	public static enum SmartBackupStatus {
		Disabled,
		WaitingForDataConnection,
		WaitingForWifiConnection,
		WaitingForVaultCredentials,
		VaultAccountFull,
		Idle,
		Pending,
		BackingUp,
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("Jalrorio", "onCreate SmartBackupAgent");
		singleton = this;
		
		smartBackupManager = new SmartBackupManager(this.getApplicationContext());
		
		// register for shared preference events
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		Log.d("Jalrorio", "onDestroy SmartBackupAgent");
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		if (handler != null) {
			unregisterReceiver(connectivityReceiver);
		}

		if (fileObserver != null) {
			fileObserver.stopWatching();
		}
	}

	/**
	 * Consecutive failed transfers across all entities, shared by every instance;
	 * finishedCurrentBackup resets it to 0 on any success and uses it to give up on a manual
	 * backup.
	 */
	static int numOfFailures = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Jalrorio", "onStart SmartBackupAgent");
		super.onStartCommand(intent, flags, startId);
		
		// Stops the observer from an earlier start so a repeated start command does not leave two
		// watchers posting the same file.
		if (fileObserver != null) {
			fileObserver.stopWatching();
		}

		// A connection that comes up retries the backups waiting for it; registered once, with the
		// first handler that postTryBackup needs.
		if (handler == null) {
			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		handler = new Handler();

		String theDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.toString() + "/Camera";

		Log.d("Jalrorio", "making file observer on " + theDir);

		final SmartBackupAgent agent = this;

		// CLOSE_WRITE catches files written in place and MOVED_TO catches files renamed into the
		// folder; the path given to onEvent is relative to theDir.
		fileObserver = new FileObserver(theDir, FileObserver.CLOSE_WRITE
				| FileObserver.MOVED_TO) {

			
			public void onEvent(int event, String path) {
				Log.d("Jalrorio", "onEvent SmartBackupAgent path = " + path);
				Log.d("Jalrorio", "onEvent SmartBackupAgent event = " + event);

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(agent);
				// Read on every event, so turning the preference off stops new files from being
				// handled without restarting the service.
				boolean autoBackupEnabled = preferences.getBoolean("autobackup_enabled_preference", true);
				if (autoBackupEnabled) {
					final String newFile = path;
					// Only names with a dot after the first character pass: IMG_1.jpg passes,
					// .nomedia gives lastIndexOf 0 and is skipped, and a name with no dot gives -1
					// and is skipped.
					if (newFile != null && newFile.lastIndexOf(".") > 0) {
						// handle the new file after a delay, giving the writer
						// time to finish writing it
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Log.d("Jalrorio", "in delayed runnable for backup");
								smartBackupManager.handleNewFile(newFile);
							}
						}, 5000);
					}
				} else {
					Log.d("Jalrorio", "smart backup is disabled in preferences");
				}
			}
		};
		fileObserver.startWatching();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Both preference reads default to true, so a user who never touched the setting starts
		// with the Idle notification.
		boolean autoBackupEnabled = preferences.getBoolean("autobackup_enabled_preference", true);
		
		if (autoBackupEnabled) {
			NotificationHelper.updateSmartBackupNotification(this.getApplicationContext(), null, SmartBackupStatus.Idle);
		} else {
			NotificationHelper.updateSmartBackupNotification(this.getApplicationContext(), null, SmartBackupStatus.Disabled);
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, which brings
		// the observer back through onStartCommand.
		return Service.START_STICKY;
	}
	
	/**
	 * Static entry point for connectivity changes; does nothing when no instance exists, otherwise
	 * defers to postTryBackup.
	 */
	public static void notifyNetworkConnected() {
		Log.d("Jalrorio", "SmartBackupAgent:notifyNetworkConnected");
		if (singleton != null) {
			singleton.postTryBackup();
		}
	}
	
	/**
	 * Posts tryBackup to the handler instead of running it on the caller's thread; handler must
	 * already exist, which holds only after onStartCommand has run.
	 */
	public void postTryBackup() {
		handler.post(new Runnable() {
			public void run() {
				Log.d("Jalrorio", "running posted tryBackup");
				smartBackupManager.tryBackup();
			}
		});
	}
	
	protected void ensureGalleryLoadedAndNotifyNewFile(final GalleryNode nodeGallery, final ContentType type, 
			final String newFile, final Handler handler) {
		ContentList theContentList = null;

		// Only Photo and Video lists are looked up, so any other type leaves contentList null and
		// falls into the waiting loop.
		if (type == ContentType.Photo) {
			theContentList = nodeGallery.getPhotoList();
		} else if (type == ContentType.Video) {
			theContentList = nodeGallery.getVideoList();
		}

		final ContentList contentList = theContentList;

		// this can be a background thread, not on GUI
		Thread thread = new Thread(new Runnable() {
			public void run() {

				// didn't find list in memory. wait for the media to load
				if (contentList == null) {
					// With contentList null, polls mediaFullyLoaded every 5000 ms; maxTries of 100
					// allows at most 100 sleeps, about 500 seconds, before returning without
					// notifying the gallery.
					int maxTries = 100;

					while (!nodeGallery.mediaFullyLoaded(type)) {
						maxTries--;

						Helper.sleepThread(5000);

						if (maxTries == 0) {
							// gave up waiting for the media to load
							return;
						}
					}
				}
				// notifyNewContent runs on the given handler's thread, not on the polling thread.
				handler.post(new Runnable() {
					public void run() {
						nodeGallery.notifyNewContent(type, newFile);
					}
				});
			}
		});

		// this will cause the background thread to run
		thread.start();

	}	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Enabling always shows Idle; disabling while isDoingSmartBackup reports an unattended
		// transfer only shows a toast and leaves the current status in place.
		if (key.equals("autobackup_enabled_preference")) {
			boolean autoBackupEnabled = sharedPreferences.getBoolean("autobackup_enabled_preference", true);
			if (autoBackupEnabled) {
				NotificationHelper.updateSmartBackupNotification(this.getApplicationContext(), null, SmartBackupStatus.Idle);
			} else {
				if (smartBackupManager.isDoingSmartBackup()) {
					Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.smartbackup_disable_while_ongoing_backup_message),
							Toast.LENGTH_LONG).show();
				} else {
					NotificationHelper.updateSmartBackupNotification(this.getApplicationContext(), null, SmartBackupStatus.Disabled);
				}
			}

		} else if (key.equals("autobackup_wifi_only_preference")) {
			// A changed wifi-only rule can unblock or block the waiting item, so the queue is
			// re-evaluated.
			postTryBackup();
		}
	}
	
	/**
	 * Receives node messages through Observer.update and starts at most one transfer at a time
	 * through its single transferCallback, whose finishedAll leads to finishedCurrentBackup.
	 */
	public class SmartBackupManager implements Observer {
		Context context;
		TransferCallback transferCallback;

		public SmartBackupManager(Context context) {
			super();

			this.context = context;
			// finishedAll hands the outcome to finishedCurrentBackup, which is what moves the
			// queue on to the next item.
			transferCallback = new TransferCallback(false) {

				@Override
				public void finishedAll(boolean success) {
					super.finishedAll(success);
					finishedCurrentBackup(success);
				}
			};
			
			NodeFactory.createNode(NodeFactory.NodeType.Vault, null, getApplicationContext(), this);

		}

		
		/**
		 * True only when the gallery's current entity exists, is not a manual backup, and
		 * transferCallback is in a state other than Idle and TransferFinished.
		 */
		public boolean isDoingSmartBackup() {
			GalleryNode nodeGallery = (GalleryNode) NodeFactory.createNode(
					NodeType.Gallery, null, getApplicationContext(), this);
						
			BackupEntity curBackupEntity = nodeGallery.getCurrentFileForInstantBackup();
			
			if (curBackupEntity != null && 
					!curBackupEntity.IsManualBackup() && 
					transferCallback.getState() != TransferCallback.TransferState.Idle && 
					transferCallback.getState() != TransferCallback.TransferState.TransferFinished) { 
				return true;
			}
			
			return false;
		}
		
		public void handleNewFile(String newFile) {
			Log.d("Jalrorio", "handleNewFile: " + newFile);
			
			if (newFile != null) {
				GalleryNode nodeGallery = (GalleryNode) NodeFactory.createNode(
						NodeType.Gallery, null, getApplicationContext(), this);
	
				// Photo only for names ending in .JPG, .JPEG, jpeg or .jpg; any other name, such
				// as clip.mp4, is passed on as Video.
				ContentType type = ContentType.Video;

				if (newFile.endsWith(".JPG") || newFile.endsWith(".JPEG")
						|| newFile.endsWith("jpeg") || newFile.endsWith(".jpg")) {
					type = ContentType.Photo;
				} 
				
				// Uses the service's handler, which is set here because only the observer's
				// delayed runnable calls this method.
				ensureGalleryLoadedAndNotifyNewFile(nodeGallery, type, newFile, handler);
			}
		}

		/**
		 * Starts at most one transfer per call and returns at the first blocking condition,
		 * leaving a status in the notification; the next message, connectivity change or
		 * preference change retries.
		 */
		private void tryBackup() {
			Log.d("Jalrorio", "tryBackup");

			GalleryNode nodeGallery = (GalleryNode) NodeFactory.createNode(
					NodeType.Gallery, null, getApplicationContext(), this);

			int numItems = nodeGallery.getNumBackupItems();

			// With an empty queue, a Pending gallery whose transfer is idle or finished is marked
			// Finished and UserBackupFinished is sent; when that case in update calls tryBackup
			// again, the state is no longer Pending, so nothing changes.
			if (numItems == 0) {
				// nothing to backup
				if (nodeGallery.getBackupState() == BackupState.Pending && 
						(transferCallback.getState() == TransferCallback.TransferState.Idle || 
						transferCallback.getState() == TransferCallback.TransferState.TransferFinished)) {
					nodeGallery.setBackupState(BackupState.Finished);
					nodeGallery.notifyGalleryObservers(NodeMessage.NodeMessageType.UserBackupFinished);
				}
				Log.d("Jalrorio", "nothing to back up");
			} else {
				// A cancelled callback clears the manual queue and is marked finished, then
				// tryBackup is posted rather than called so the next run starts from the
				// TransferFinished state.
				if (transferCallback.isCancelled()) {
					// cancel all pending user transfers
					nodeGallery.cancelManualBackup(true);
					NotificationHelper.removeBackupNotification(getApplicationContext(), nodeGallery.getNodeNameString());
					transferCallback.finished(true);
					transferCallback.setState(TransferCallback.TransferState.TransferFinished);
					Log.d("Jalrorio", "backup was cancelled");
					postTryBackup();

				} else {
					BackupEntity nextBackupEntity = nodeGallery.getCurrentFileForInstantBackup();
					
					// Only an Idle or TransferFinished callback may start a new transfer;
					// otherwise the current one is still running and the call just logs.
					if (transferCallback.getState() == TransferCallback.TransferState.Idle || 
						transferCallback.getState() == TransferCallback.TransferState.TransferFinished) {
						
						NodeVault nodeVault = (NodeVault) NodeFactory.getNode(NodeType.Vault);

						if (nodeVault != null) {
							// This local shadows the field: it is the vault node's own callback,
							// so a transfer the vault is running for another caller also blocks
							// this one.
							TransferCallback transferCallback = nodeVault.getTransferCallback();
							if (transferCallback != null && 
								transferCallback.getState() != TransferCallback.TransferState.Idle && 
								transferCallback.getState() != TransferCallback.TransferState.TransferFinished) {
								
								// vault transfer already in progress 
								Log.d("Jalrorio", "transfer in progress"); 
								return;
							}
						}
						
						// smart backup: show the pending notification
						boolean isSmartBackup = nextBackupEntity.IsManualBackup() == false;
						if (isSmartBackup) {
							NotificationHelper.updateSmartBackupNotification(getApplicationContext(), nextBackupEntity.getType(), SmartBackupStatus.Pending);

						} 
						
						NetInfo netInfo  = new NetInfo(getApplicationContext());
						NetworkInfo ni = netInfo.getCurrentNetworkInfo();
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
						boolean smartBackupRequiresWifi = preferences.getBoolean("autobackup_wifi_only_preference", true);
						// Smart backups require wifi unless their preference is off (default
						// true); manual backups require wifi unless the activity reports mobile
						// data allowed for user backups.
						boolean regularBackupRequiresWifi = !NorriTixActivity.isMobileDataEnabledForUserBackup(getApplicationContext());
						
						if (ni != null && ni.isConnected()) {

							// Example: on a mobile connection with the wifi-only preference true,
							// a smart backup shows WaitingForWifiConnection and returns; with it
							// false, control falls through to the login step.
							if (ni.getType() != ConnectivityManager.TYPE_WIFI) {
								// not connected over wifi
								if (isSmartBackup) {
									if (smartBackupRequiresWifi) {
										Log.d("Jalrorio", "smartbackup - connectivity not wifi - wifi required");
										NotificationHelper.updateSmartBackupNotification(getApplicationContext(), nextBackupEntity.getType(), SmartBackupStatus.WaitingForWifiConnection);
										return;
									}
								} else {
									if (regularBackupRequiresWifi) {
										Log.d("Jalrorio", "userbackup - connectivity not wifi - wifi required");
										NotificationHelper.createBackupNotification(getApplicationContext(), true, nodeGallery.getNodeNameString(), numItems);
										return;
									}
								}
							} 
							
							// A connection that satisfies the rules resumes a paused gallery
							// backup.
							if (nodeGallery.getBackupState() == BackupState.Paused) {
								nodeGallery.setBackupState(BackupState.Running);
							}

							Log.d("Jalrorio",
									"will try to backup:"
											+ nextBackupEntity.GetPath());
							// A null vault means silentLogin failed; a busy vault that is not
							// logged in comes back non-null and then fails ensureVaultLoaded,
							// giving Pending instead.
							NodeVault vault = ensureLoggedIn();

							if (vault == null) {
								NotificationHelper.updateSmartBackupNotification(getApplicationContext(), nextBackupEntity.getType(), SmartBackupStatus.WaitingForVaultCredentials);
							} else {		
								nodeVault = ensureVaultLoaded(nextBackupEntity.getType());
		
								if (nodeVault == null) {
									Log.d("Jalrorio", "vault not logged in and loaded");
									NotificationHelper.updateSmartBackupNotification(getApplicationContext(), nextBackupEntity.getType(), SmartBackupStatus.Pending);
								} else {

									Log.d("Jalrorio","Looking for item in Gallery");							
									
									// the entity has no item attached yet: look it up
									// in the matching gallery list
									ContentItem item = nextBackupEntity.GetItem();
									
									if (item == null) {
										
										ContentList theContentList = null;
										String nextFile = null;
										
										switch (nextBackupEntity.getType()) {
										case Photo:
											theContentList = nodeGallery.getPhotoList();
											break;
										case Music:
											theContentList = nodeGallery.getMusicList();
											break;
										case Video:
											theContentList = nodeGallery.getVideoList();
											break;
										case Document:
											theContentList = nodeGallery.getDocumentList();
											break;
		
										}
										nextFile = nextBackupEntity.GetPath();
										
										item = null;
		
										// findItem is tried only once the type's media is fully
										// loaded, so a partly loaded list is never searched.
										if (theContentList != null && 
											nextFile != null && nodeGallery.mediaFullyLoaded(nextBackupEntity.getType())) {
													item = theContentList
													.findItem(nextFile);
										}
		
										if (item == null) {
		
											// Fully loaded yet missing means the file is gone, so
											// its entity is removed from the queue; otherwise the
											// method waits, and a later list update with finished
											// set calls tryBackup again.
											if (nodeGallery.mediaFullyLoaded(nextBackupEntity.getType())) {
												// media is loaded but the file isn't in it
												Log.d("Jalrorio",	"file scheduled for backup not found - deleting from backup queue: " + nextBackupEntity.GetPath()); 
												nodeGallery.updateBackupQueue(nextBackupEntity, true, false);
												return;
											} else {
												// media not fully loaded yet
												Log.d("Jalrorio", "file not found in gallery yet");
												return;
											}
		
										}
		
										// Stored on the entity so a later attempt at the same
										// entity skips the lookup.
										nextBackupEntity.SetItem(item);
									}
									if (isSmartBackup) {
										NotificationHelper.updateSmartBackupNotification(getApplicationContext(), nextBackupEntity.getType(), SmartBackupStatus.BackingUp);
									} else {
										NotificationHelper.createBackupNotification(getApplicationContext(), false, nodeGallery.getNodeNameString(), numItems);
									}
									
									// perform backup
									Log.d("Jalrorio",	"SmartBackupAgent initiating transfer of: "	+ nextBackupEntity.GetPath());
									
									if (nodeGallery.getBackupState() != BackupState.Running) {
										nodeGallery.setBackupState(BackupState.Running);
									}
		
									// The result of this transfer arrives through
									// transferCallback.finishedAll and finishedCurrentBackup.
									nodeVault.backup(nextBackupEntity, transferCallback);
		
								}
							}
						} else {
							// no connectivity
							if (isSmartBackup) {
								if (smartBackupRequiresWifi) {
									NotificationHelper.updateSmartBackupNotification(getApplicationContext(), 
											nextBackupEntity.getType(), SmartBackupStatus.WaitingForWifiConnection);
								} else {
									NotificationHelper.updateSmartBackupNotification(getApplicationContext(), 
											nextBackupEntity.getType(), SmartBackupStatus.WaitingForDataConnection);
								}
								
							} else {
								NotificationHelper.createBackupNotification(getApplicationContext(), true, nodeGallery.getNodeNameString(), numItems);
							}
							Log.d("Jalrorio", "no connectivity");
						}
						
					} else { Log.d("Jalrorio", "backup is busy");}
				}
			}
		}

		/**
		 * Runs for each finished transfer; the entity is re-read from the gallery as the current
		 * instant-backup file rather than passed in.
		 */
		private void finishedCurrentBackup(boolean transferWasSuccessful) {
			GalleryNode nodeGallery = (GalleryNode) NodeFactory.createNode(
					NodeType.Gallery, null, getApplicationContext(), this);

			BackupEntity entity = nodeGallery.getCurrentFileForInstantBackup();

			if (entity == null) {
				Log.d("Jalrorio",
						"SmartBackupAgent - entity is null - error");

			} else {
				boolean isSmartBackup = (entity.IsManualBackup() == false);
				
				// backupDone runs for both outcomes, before the queue itself is changed.
				nodeGallery.backupDone(entity, transferWasSuccessful);

				if (transferWasSuccessful) {
					numOfFailures = 0;

					Log.d("Jalrorio",
							"SmartBackupAgent backup finished for: "
									+ entity.GetPath());

					// Success clears the consecutive count and drops the file from the backup
					// queue.
					nodeGallery.removeFileFromBackup(entity);
				} else {
					Log.d("Jalrorio",
							"SmartBackupAgent - backup failed for "
									+ entity.GetPath()
									+ ". numOfFailures is " + numOfFailures);
					numOfFailures++;

					// Example: starting from 0, the sixth failure in a row makes numOfFailures 6,
					// above 5, so a manual backup is cancelled; smart backups always take the else
					// branch.
					if (!isSmartBackup && numOfFailures > 5) {
						// if manual backup and failed too many times - just
						// cancel backup. TODO: popup notification about this
						// to user
						
						nodeGallery.cancelManualBackup(false);
						NotificationHelper.removeBackupNotification(getApplicationContext(), nodeGallery.getNodeNameString());

					} else {
						NodeVault vault = (NodeVault) NodeFactory.createNode(NodeType.Vault, null, getApplicationContext(), this);
						entity.setStatus(DBBackupQueue.BackupStatus.Failed);
						entity.increaseNumOfFailures();
						if (isSmartBackup) {
							if (vault.isOutOfSpace()) {
								NotificationHelper.updateSmartBackupNotification(getApplicationContext(), null, SmartBackupStatus.VaultAccountFull);
							}
						}
						// The last argument becomes true once this entity has failed 5 or more
						// times; this per-entity count is separate from numOfFailures.
						nodeGallery.updateBackupQueue(entity, false, (entity.getNumOfFailures() >= 5));
					}
				}
	
			}
		}
	
		/**
		 * Returns the vault if logged in, or if it is busy without being logged in; null only when
		 * a silent login was tried and failed.
		 */
		private NodeVault ensureLoggedIn() {
			NodeVault vault = (NodeVault) NodeFactory.createNode(
					NodeType.Vault, null, getApplicationContext(),	this);
			if (!vault.isLoggedIn()) {
				Log.d("Jalrorio",
						"SmartBackupAgent - vault not logged in");
				if (!vault.isBusy()) {
					boolean result = vault.silentLogin();

					if (result == false) {
						Log.d(
										"Jalrorio",
										"SmartBackupAgent - could not log in to vault");
						vault = null;
					}
				} else {
					Log
							.d(
									"Jalrorio",
									"SmartBackupAgent - vault busy");
				}
			} 
			
			return vault;
		}

	
		/**
		 * Returns null unless already logged in; when logged in it requests the media list of the
		 * given type and returns the vault.
		 */
		private NodeVault ensureVaultLoaded(ContentType type) {
			// load vault
			
			Log.d("Jalrorio", "getting Vault node to login");
	
			NodeVault vault = (NodeVault) NodeFactory.createNode(
					NodeType.Vault, null, getApplicationContext(),
					this);
	
			if (vault.isLoggedIn()) {
				Log.d("Jalrorio", "Vault is logged in");
				
				vault.getMediaList(type);
	
			} else {
				vault = null;
			}
			return vault;
		}
	
		@Override
		public void update(Observable observable, Object data) {
			Log.d("Jalrorio", "SmartBackupAgent- update");
	
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean smartBackupEnabled = preferences.getBoolean("autobackup_enabled_preference", true);
			// Null data is ignored; list and queue messages retry only when their finished flag is
			// set, and UserBackupReset only clears the manual notification.
			if (data != null) {
				NodeMessage msg = (NodeMessage)data;
				
				switch (msg.messageType) {
	
				case PictureListUpdated:
				case PhotoAlbumListUpdated:
				case MusicListUpdated:
				case MusicPlayListsUpdated:
				case VideoListUpdated:
				case VideoPlayListsUpdated:
				case DocumentListUpdated:
	
					if (msg.finished) {
						tryBackup();
					}
					break;
	
				case BackupQueueUpdated:
					if (msg.finished) {
						tryBackup();
					}
					break;
				case UserBackupFinished:
				{
					GalleryNode nodeGallery = (GalleryNode) NodeFactory.createNode(NodeType.Gallery, null,getApplicationContext(), this);
					NotificationHelper.createBackupNotification(getApplicationContext(), 
							false, nodeGallery.getNodeNameString(), 0);
					tryBackup();
					break;
				}
				case SmartBackupFinished:
					if (smartBackupEnabled) {
						NotificationHelper.updateSmartBackupNotification(getApplicationContext(),null, SmartBackupStatus.Idle);
					} else {
						NotificationHelper.updateSmartBackupNotification(getApplicationContext(),null, SmartBackupStatus.Disabled);
					}
								
					tryBackup();
					break;
				
				case UserBackupReset:
				{
					GalleryNode nodeGallery = (GalleryNode) NodeFactory.createNode(NodeType.Gallery, null,	getApplicationContext(), this);
					NotificationHelper.removeBackupNotification(getApplicationContext(), nodeGallery.getNodeNameString());
	
					break;
				}
				case LoginDone:
				case BackupLoginDone:
					Log.d("Jalrorio", "SmartBackupAgent:login done");
	
					// Only a vault login refreshes the smart status; every login message still
					// retries the queue.
					if (msg.sourceNode.getNodeType() == NodeType.Vault) {
						// logged in to vault, refresh the smart backup notification
						if (smartBackupEnabled) {
							NotificationHelper.updateSmartBackupNotification(getApplicationContext(), null, SmartBackupStatus.Idle);
						} else {
							NotificationHelper.updateSmartBackupNotification(getApplicationContext(), null, SmartBackupStatus.Disabled);
						}
					}
					tryBackup();
					break;
				case LoadDone:
					Log.d("Jalrorio", "SmartBackupAgent: LoadDone");
					tryBackup();
					break;					
				}
			}
		}
	}
}
