/*
 * Runs one backup pass of call logs, messages and media on a worker thread, driven by a parcelable
 * backup session passed to onStart. onStart decodes the session type bits into mode fields,
 * refuses to start while a backup or the previous thread is still running, and otherwise starts
 * ServiceWorker. The worker checks network and battery, calls performSync to back up messages and
 * collect uncached local media, then calls makeSecondPartOfSynchronization to filter and sort that
 * list into syncBundle before calling stopSelf. onDestroy then runs a file action with syncBundle,
 * or finishes the backup session directly when there is nothing to upload. State passes from
 * onStart to the worker and onDestroy through instance fields, and notifyBackupState reports
 * progress to the listener only when useNotifications is set.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.analytics.AnalyticsBackup;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.sync.mm.AuthNotReadyException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.NetworkNotAllowedException;
import com.bridato.syncdrive.android.model.util.sync.mm.NotEnoughSpaceException;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A started-only service; the mode fields below are rewritten by each onStart and read later by
 * the worker thread and onDestroy.
 */
@Singleton
public class SyncService extends InjectedService implements Constants {

	/**
	 * Set from manualStart or initialBackup when the worker runs. When false, notifyBackupState sends nothing to
	 * the listener, and onDestroy picks the plain file action instead of the backup one.
	 */
	public boolean useNotifications;

    @Inject
    AnalyticsBackup analytics;

	/**
	 * Set to true in onCreate and set to false whenever the "is.wifi.on" setting is off; together
	 * with wifiOnly it decides whether a missing Wi-Fi connection stops the backup and which
	 * networks the upload queue gets.
	 */
	boolean wifiEnabled;

	/**
	 * Refreshed by updateWifiConnected just before each network decision, so it holds the result
	 * of the latest check only.
	 */
	boolean wifiConnected;

	/**
	 * Refreshed by updateMobileConnected; a mobile network that is only available, not connected,
	 * still counts.
	 */
	boolean mobileConnected;

	/**
	 * The current worker; onStart refuses a new run while this thread is alive.
	 */
	Thread serviceThread;

	/**
	 * Bit 1 of the session type; manual runs ignore silent mode and report failures such as
	 * missing Wi-Fi directly.
	 */
	boolean manualStart;

	/**
	 * True for an automatic start that falls within the carrier hours after the last
	 * remind-me-later time; media backup is then skipped.
	 */
	boolean mIsInSilentMode;

	/**
	 * Session type bits: 1 manual, 2 wifiOnly, 4 passed to analytics as a flag, 8 initial backup,
	 * 0x10 restore last file in progress; the worker may clear 0x10.
	 */
	private int syncFlags;

	/**
	 * Filled by performSync with uncached local items, trimmed and sorted by
	 * makeSecondPartOfSynchronization, and set to null at the end of each worker run.
	 */
	private List<DescriptionItem> syncList;

	/**
	 * Reset in onCreate; when true, makeSecondPartOfSynchronization reports a Wi-Fi cancel instead
	 * of building an upload.
	 */
	private boolean cancelled;

	/**
	 * Set when a precondition fails and a cancel has already been reported, so an empty list later
	 * does not also report "no data".
	 */
	private boolean backupAborted;

	/**
	 * Bit 2 of the session type; passed inverted to the message backup and used in the Wi-Fi
	 * checks and network selection.
	 */
	private boolean wifiOnly;

	/**
	 * Bit 8 of the session type; with manualStart it turns on listener notifications.
	 */
	private boolean initialBackup;

	/**
	 * Bit 0x10 of the session type; skips the message phase and all connectivity and battery
	 * checks, and is passed to the file action as "restore_last_fp".
	 */
	private boolean restoreLastFileInProgress;

    @Inject
    AuthenticationManager mAuthenticationManager;
    @Inject
    SyncPreferences mSyncPreferences;
    @Inject
    LocalDescriptionHelper mLocalDescriptionHelper;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    MessageManager mMessageManager;
    @Inject
    FileFactory mFileFactory;
    @Inject
    SyncListener mSyncListener;
    @Inject
    SyncState mSyncState;
    @Inject
    MessageLooperThread mMessageLooperThread;
    @Inject
    UploadQueue mUploadQueue;
    @Inject
    ConnectivityManager mConnectivityManager;
    @Inject
    Log mLog;
    @Inject
    LocalDescriptionItemsUtils mLocalDescriptionItemsUtils;
    @Inject
    LocalFileCache mLocalFileCache;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    ApiConfigUpdater mApiConfigUpdater;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    BatteryState mBatteryState;
    @Inject
    FileController mFileController;
    @Inject
    Storage mStorage;
    @Inject
    ThreadFactory mThreadFactory;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    NotificationUtils mNotificationUtils;
    @Inject
    PowerManager mPowerManager;

    /**
     * Non-null only when makeSecondPartOfSynchronization kept at least one item; onDestroy uses it
     * to decide whether to run the upload action.
     */
    private Bundle syncBundle;

    /**
     * The session from the start intent; it must be told onMediaBackupFinished exactly once per
     * run, either here or through MediaBackupFinishedListener.
     */
    private ParcelableBackupSession backupSession;

    /**
     * Partial wake lock created in onCreate, acquired by the worker before the wrapper service
     * starts, and released by notifyBackupState or onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SYNCSD");
        mLog.verboseFormat("util.SyncService", "wakeLock created");
        mLog.verboseFormat("util.SyncService", "onCreate");
        cancelled = false;
        wifiEnabled = true;
        mSyncState.setCancelled(false);
        mNotificationUtils.getColor();
    }

    @Override
    public void onDestroy() {
        mLog.verboseFormat("util.SyncService", "onDestroy");

        // A bundle exists only after items survived filtering; without one the session is finished
        // right away.
        if (syncBundle != null) {
            // An automatic run in silent mode never uploads, even when a bundle was built.
            if (!mIsInSilentMode || manualStart) {
                // With notifications on, the backup action also receives wifiOnly; otherwise only
                // wifiEnabled is passed.
                FileAction action = useNotifications ? mSyncListener.getFileActionForBackup(wifiEnabled,
                        wifiOnly) : mSyncListener.getFileAction(wifiEnabled);
                // The mobile override follows useNotifications, so only manual or initial backups
                // set it.
                mUploadQueue.setMobileOverride(useNotifications);
                syncBundle.putBoolean("restore_last_fp", restoreLastFileInProgress);
                // The listener finishes the session once the action is confirmed or cancelled, so
                // onMediaBackupFinished is not called again on this path.
                action.execute(syncBundle, new MediaBackupFinishedListener(backupSession));
                syncBundle = null;
            } else {
                mLog.verboseFormat("util.SyncService", "in silent mode & is auto backup, do nothing");
                onMediaBackupFinished();
            }
        } else {
            onMediaBackupFinished();
        }
        // The session now belongs to the listener, or was already finished above.
        backupSession = null;
        releaseWakeLock();
        mUploadQueue.stopWrapperService(SyncService.class.getName());
    }

    private void onMediaBackupFinished() {
        if(backupSession != null) {
            backupSession.onMediaBackupFinished();
        }
    }

    // ----------------------------------------------------------------------------------------------------
	@Override
	synchronized public void onStart(final Intent intent, final int startId) {
		mLog.verboseFormat("util.SyncService", "onStart");

		if (intent != null) {
			backupSession = intent.getParcelableExtra("com.bridato.syncdrive.android.model.util.sync.extra.BACKUP_SESSION");
            // Example: type 0x13 (19) gives manualStart and wifiOnly from bits 1 and 2,
            // restoreLastFileInProgress from 0x10, and no initialBackup.
            syncFlags = backupSession.getType();
			manualStart = (syncFlags & 1) > 0;
            mIsInSilentMode = false;
            if(!manualStart){
                long lastSnoozinTime = mPreferencesEndPoint.getLong("remind_me_later_time_stamp", 0L);
                // With a carrier window of 86,400,000 ms and a snooze 10 hours ago, past is
                // 36,000,000, below the window, so the run is silent; abs makes a future timestamp
                // count by its distance.
                long past = Math.abs(System.currentTimeMillis() - lastSnoozinTime);
                if(past < mApiConfigManager.getCarrierHoursInMillis()){
                    mIsInSilentMode = true;
                    // Dividing by 8.64E07, the milliseconds in a day, logs the elapsed time in
                    // days.
                    mLog.verboseFormat("util.SyncService", "still in silent mode for remind me later, do nothing for media, past day: %.2fdays", past / 8.64E07);
                }
            }
			wifiOnly = (syncFlags & 2) > 0;
			initialBackup = (syncFlags & 8) > 0;
            restoreLastFileInProgress = (syncFlags & 0x10) > 0;
			// Each refusal branch still finishes the session so its owner is not left waiting.
			if (mSyncUtils.isBackupActive()) {
				mLog.error("util.SyncService", "already running");
				onMediaBackupFinished();
			} else if (serviceThread != null && serviceThread.isAlive()) {
				mLog.error("util.SyncService", "mThread.isAlive(): true");
				onMediaBackupFinished();
			} else if (manualStart || !mIsInSilentMode) {
				// Marked running before the thread exists, so the state reads as running as soon
				// as onStart returns.
				mSyncState.setTaskRunning(true);

				serviceThread = mThreadFactory.newThread(new ServiceWorker());
				serviceThread.setName("SyncService");
				// Priority 3 is below Thread.NORM_PRIORITY, keeping the backup behind normal work.
				serviceThread.setPriority(3);
				mLog.verboseFormat("util.SyncService", "start service thread");
				serviceThread.start();
			} else {
                onMediaBackupFinished();
				mLog.verboseFormat("util.SyncService", "mIsInSilentMode: %b, mManualStart: %b", mIsInSilentMode, manualStart);
			}
		} else {
			// With no intent there is no session to finish, so nothing else happens.
			mLog.error("util.SyncService", "intent is null, sync can not start");
		}
	}

	// ----------------------------------------------------------------------------------------------------
	/**
	 * Backs up messages and call logs, then prepares the media sync list.
	 *
	 * @return true if a message backup exception aborted the sync
	 */
	private boolean performSync(final List<MessageType> messagesToProceed) {
		try {
			// Message backup is skipped when no message type is enabled or when only the last
			// in-progress file is being resumed.
			if (!messagesToProceed.isEmpty() && !restoreLastFileInProgress) {
				mLog.info("util.SyncService", "> syncMessages()");
				try {
					final boolean isSyncCallLogEnabled = mSyncConfigurationPrefHelper
							.isSettingEnabled("calllogs.sync")
							&& mApiConfigManager.isCallsEnabled();

					final boolean isSyncMessagesEnabled = mSyncConfigurationPrefHelper
							.isSettingEnabled("messages.sync")
							&& mApiConfigManager.isMessagesEnabled();

					// One-element arrays let the anonymous listener set these flags while the
					// locals stay final.
					final boolean callLogSynced[] = new boolean[1];
					final boolean messagesSynced[] = new boolean[1];
					callLogSynced[0] = false;
					messagesSynced[0] = false;
					// A fresh id per run is handed to the message backup together with the type
					// list.
					final String backupId = UUID.randomUUID().toString();
					if (useNotifications) {
						mSyncListener.onMessagesBackupStarted(messagesToProceed);
					}
					if (!mSyncState.getCancelled()) {
						final FutureTask<Boolean> messageFuture = mMessageManager.startBackup(
								new MessageManager.MessageBackupListener() {
									@Override
									public void onBackupComplete(final int callLogsForBackUp, final int smsForBackUp) {
										if (callLogsForBackUp > 0) {
											callLogSynced[0] = true;
										}
										if (smsForBackUp > 0) {
											messagesSynced[0] = true;
										}
									}

									@Override
									public void onBackupProgress(final int callLogsForBackUp, final int smsForBackUp) {
										if (callLogsForBackUp > 0) {
											callLogSynced[0] = true;
										}
										if (smsForBackUp > 0) {
											messagesSynced[0] = true;
										}
									}

									@Override
									public void onBackupStarted() {
										if (useNotifications) {
											mSyncListener.onSyncFinished();
										}
									}

								}, !wifiOnly, messagesToProceed, backupId);
						// The running message operation is stored in the sync state before it
						// starts.
						mSyncState.setMessageOperation(messageFuture);

						/* synchronous */
						messageFuture.run();
						messageFuture.get();

						// A timestamp is stored only when the type is enabled and a callback
						// reported at least one item of it.
						long currentTime = System.currentTimeMillis();
						if (isSyncCallLogEnabled && callLogSynced[0]) {
	                        mPreferencesEndPoint.setLong("call_logs_last_sync_key", currentTime);
						}
						if (isSyncMessagesEnabled && messagesSynced[0]) {
	                        mPreferencesEndPoint.setLong("message_last_sync_key", currentTime);
						}
						// Undoes the pauseBackup done by the worker before the message phase.
						mSyncUtils.resumeBackup();
					}
					if (useNotifications) {
						mSyncListener.onMessagesBackupFinished(messagesToProceed);
					}
				}
				catch (final ExecutionException e) {
					// handle cause; a rethrown MessageException is caught in the outer try
					if (e.getCause() instanceof MessageException) {
						final MessageException messageException = (MessageException) e.getCause();
						handleMessageException(messageException);
					} else {
						mLog.verboseWithThrowable("util.SyncService", e.getMessage(), e);
					}
					mLog.verboseFormat("util.SyncService", "Mark failed sync messages");
					mSyncUtils.abortBackup();
				} catch (final Exception e) {
					mLog.verboseWithThrowable("util.SyncService", e.getMessage(), e);
					mLog.verboseFormat("util.SyncService", "Mark failed sync messages");
					mSyncUtils.abortBackup();
				}
				mLog.info("util.SyncService", "< syncMessages()");
			}
			if (mSyncConfigurationPrefHelper.isAnyMediaSyncEnabled()) {
				if (mSyncState.getCancelled()) {
					mLocalDescriptionItemsUtils.onSyncCancelled();
				} else {
					mLog.verboseFormat("util.SyncService", "makeSyncNow start");
					// Media backup needs at least one of phone or external storage to report
					// "mounted".
					final boolean isExternalStoragePresent = "mounted".equals(mStorage.getPhoneStorageState(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS))
							|| "mounted".equals(mStorage.getExternalStorageState(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS));
					if (isExternalStoragePresent) {
						// Checked again after the message phase; on false the cause has already
						// been reported, so nothing more is done here.
						if (checkConnectivityAndBattery()) {
							if (mSyncConfigurationPrefHelper.isAnyMediaSyncEnabled()) {
								if (mApiConfigManager.isConfigFlagG() || mApiConfigUpdater.isHandsetConfigDownloaded()) {
									if (mApiConfigManager.getCarrierList() != null) {
										// STARTED keeps the wake lock and the wrapper service,
										// unlike the cancel and finish reports.
										notifyBackupState(SyncUtils.BACKUP_STATE.STARTED, SyncUtils.BACKUP_INFO.NONE, false, false);
										// Handler messages 1 and 2 bracket the media work; the
										// finally block sends 2 even when token or item
										// preparation throws.
										mMessageLooperThread.getHandler().sendEmptyMessage(1);
										try {
										mAuthenticationManager.getAuthTokenIfNeeded();

										if (mSyncState.getCancelled()) {
											mLocalDescriptionItemsUtils.onSyncCancelled();
										} else {
											mLog.verboseFormat("util.SyncService", "Make backup: ");
											// Only logs which media types are enabled; the list
											// itself comes from prepareLocalItems.
											for (int i = 0; i < SyncConfigurationPrefHelper.MEDIA_SYNC_SETTINGS.length; i++) {
												final String preferenceKey = SyncConfigurationPrefHelper.MEDIA_SYNC_SETTINGS[i];
												if (mSyncConfigurationPrefHelper.isSettingEnabled(preferenceKey)) {
													mLog.verboseFormat("util.SyncService", preferenceKey);
												}
											}
											if (mSyncState.getCancelled()) {
												mLocalDescriptionItemsUtils.onSyncCancelled();
											} else {
												final List<DescriptionItem> localList = mLocalDescriptionItemsUtils.prepareLocalItems(false);
												if (localList != null && !localList.isEmpty()) {
													mLog.info("util.SyncService", ">>>LOCAL:");
													for (int i = 0; i < localList.size(); i++) {
                                                        final DescriptionItem item = localList.get(i);
														mLog.info("util.SyncService", "%d name=%s", i, item.getFileName());
													}
													if (mSyncState.getCancelled()) {
														mLocalDescriptionItemsUtils.onSyncCancelled();
													} else {
														if (syncList == null) {
															syncList = new ArrayList<DescriptionItem>();
														} else {
															syncList.clear();
														}
														// The list cleared above is replaced by the uncached
														// subset, which may be null.
														syncList = mLocalFileCache.getUncachedItems(localList);
														if (syncList != null) {
															if (!syncList.isEmpty()) {
																// Analytics receives bit 4 of the session type and
																// 0, where the message phase passes 1.
																analytics.markBackupPending((syncFlags & 4) > 0, 0);
															}
															for (int i = 0; i < syncList.size(); i++) {
                                                                final DescriptionItem item = syncList.get(i);
																// Each remaining item is marked for backup before
																// makeSecondPartOfSynchronization filters it.
																item.setBackup(true);
																mLog.info("util.SyncService", "%d name=%s", i, item.getFileName());
															}
														} else if (!mSyncState
																.getCancelled()) {
															mLog.error("util.SyncService",
																	"No data to synchronize! Synchronization aborted.");
															finishNoData();
														} else {
															cancelSync();
														}
													}
												} else {
													syncList = null;
													if (!mSyncState.getCancelled()) {
														mLog.error("util.SyncService", "No data to synchronize! Synchronization aborted.");
														finishNoData();
													} else {
														cancelSync();
													}
												}
											}
										}
										} finally {
											mMessageLooperThread.getHandler().sendEmptyMessage(2);
										}
									} else {
										mLog.warn("util.SyncService", "Configuration is not initialized, Backup aborted.");
										cancelSync();
									}
								} else {
									mLog.warn("util.SyncService", "Configuration is not initialized, Backup aborted.");
									cancelSync();
								}
							} else {
								backupAborted = true;
								mLog.error("util.SyncService", "No media data types selected! Backup aborted.");
								cancelNoDataTypes();
							}
						} else {
							mLog.verboseFormat("util.SyncService", "makeSyncNow: isConnectivyAndBatteryValid() returned false");
						}

					} else {
						backupAborted = true;
						mLog.warn("util.SyncService", "Error! Neither SD Card nor Phone Storage available. Backup cancelled.");
						notifyBackupState(SyncUtils.BACKUP_STATE.CANCELLED, SyncUtils.BACKUP_INFO.NO_STORAGE, true, true);
					}
				}
			} else {
				mLog.verboseFormat("util.SyncService", "No media data types selected, skipping makeSyncNow");
				if (!mSyncConfigurationPrefHelper.isAnySyncEnabled()) {
					cancelNoDataTypes();
				}
			}
		} catch (final ModelException e) {
			// Returns false, so the worker still runs the media second part with whatever syncList
			// holds.
			mLog.warn("util.SyncService", "ModelException detected: code=%s, message=%s", e.getCode(), e.getMessage());
			return false;
		} catch (final MessageException e) {
			// A MessageException that reaches here, such as one rethrown by
			// handleMessageException, makes the worker skip all media backup.
			return true;
		} catch (final Exception e) {
			mLog.warn("util.SyncService", "Exception detected: %s", e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Sorts a message-backup failure by its type or its cause's type: not enough space shows a
	 * pause prompt unless the run is silent and automatic, then rethrows; network not allowed
	 * rechecks the networks and rethrows when none is up or when Wi-Fi is required but missing;
	 * auth not ready rethrows; anything else is only logged. A rethrow makes performSync return
	 * true and skip media, while a swallowed error lets the caller abort the message backup and
	 * continue. With no listener nothing is done.
	 */
	private void handleMessageException(final MessageException e) throws MessageException {

		if (mSyncListener != null) {
			if (e instanceof NotEnoughSpaceException ||
					e.getCause() instanceof NotEnoughSpaceException) {
				if (mIsInSilentMode && !manualStart) {
					mLog.verboseFormat("util.SyncService", "in silent mode, no pop up!");
				} else {
					mSyncListener.onSyncPaused();
				}
				throw e;
			} else if (e instanceof NetworkNotAllowedException ||
					e.getCause() instanceof NetworkNotAllowedException) {

				if (!mSyncConfigurationPrefHelper.isSettingEnabled("is.wifi.on")) {
					wifiEnabled = false;
				}

				updateWifiConnected();
				updateMobileConnected();

				// Example: wifiEnabled true, wifiConnected false, wifiOnly false goes to the else
				// branch and rethrows; wifiEnabled false with only mobile up passes both checks
				// and the error is swallowed.
				if (!wifiEnabled || wifiConnected || wifiOnly) {
					if (!wifiConnected && !mobileConnected) {
						backupAborted = true;
						mLog.error("util.SyncService", "Error! Can't make backup without WiFi or Mobile Network connected. Turn on WiFi or Mobile Network");
						mSyncUtils.abortBackup();
						cancelNoWifiOrMobile();
						throw e;
					}

				} else {
					backupAborted = true;
					mLog.error("util.SyncService", "Error! Can't make backup without WiFi connected. Turn on WiFi or change settings to WiFi and Mobile Network");
					// Only a manual run aborts and reports missing Wi-Fi; an automatic run just
					// logs, but both rethrow.
					if (manualStart) {
						mSyncUtils.abortBackup();
						cancelNoWifi();
					} else {
						mLog.error("util.SyncService", "MMS & SMS backup no waiting for wifi!");
					}

					throw e;
				}
			} else if (e instanceof AuthNotReadyException ||
					e.getCause() instanceof AuthNotReadyException) {
				mLog.verboseFormat("util.SyncService", "handleMessageException: AuthNotReadyException, aborting backup");
				throw e;
			} else {
				mLog.warnWithThrowable("util.SyncService", "just log unhandled MessageException: %s", e);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------
	private boolean checkConnectivityAndBattery() {
		if (!mSyncConfigurationPrefHelper.isSettingEnabled("is.wifi.on")) {
			wifiEnabled = false;
		}

		updateWifiConnected();
		updateMobileConnected();

		if (!restoreLastFileInProgress) {
			boolean valid = true;
			if (wifiEnabled && !wifiConnected && !wifiOnly) {
				backupAborted = true;
				mLog.error("util.SyncService", "Error! Can't make backup without WiFi connected. Turn on WiFi or change settings to WiFi and Mobile Network");
				if (manualStart) {
					if (mSyncUtils.hasAnySyncEnabled()) {
						cancelNoWifi();
					}
				} else {
                    // An automatic run waits for Wi-Fi with the current flags instead of reporting
                    // a cancel.
                    mSyncUtils.startWaitingForWifi(syncFlags);
				}
				valid = false;
			}

			if (!wifiConnected && !mobileConnected) {
				backupAborted = true;
				mLog.error("util.SyncService", "Error! Can't make backup without WiFi or Mobile Network connected. Turn on WiFi or Mobile Network");
				cancelNoWifiOrMobile();
				valid = false;
			}

			if (!mBatteryState.isSufficientBattery()) {
				backupAborted = true;
				mLog.error("util.SyncService", "Error! Critical battery level");
				notifyBackupState(SyncUtils.BACKUP_STATE.CANCELLED, SyncUtils.BACKUP_INFO.BATTERY_LOW, true, true);
				mSyncPreferences.markBackupFailed();
				return false;
			}
			return valid;
		}
		else{
			return true;
		}
	}

	// ----------------------------------------------------------------------------------------------------
	private void updateWifiConnected() {
		// Sets the flag from the first network of type 1 that is connected; with none it ends
		// false.
		for (NetworkInfo i : mConnectivityManager.getAllNetworkInfo()) {
			if (1 == i.getType() && i.isConnected()) {
				wifiConnected = true;
				return;
			}
		}

		wifiConnected = false;
	}

	// ----------------------------------------------------------------------------------------------------
	private void updateMobileConnected() {
		for (NetworkInfo i : mConnectivityManager.getAllNetworkInfo()) {
			if (ConnectivityManager.TYPE_MOBILE == i.getType()) {
				// Unlike the Wi-Fi check, availability alone is enough here.
				if (i.isConnected() || i.isAvailable()) {
					mobileConnected = true;
					return;
				}
			}
		}

		mobileConnected = false;
	}

	// ----------------------------------------------------------------------------------------------------
	private void cancelSync() {
		notifyBackupState(SyncUtils.BACKUP_STATE.CANCELLED, SyncUtils.BACKUP_INFO.NONE, true, true);
	}

	// ----------------------------------------------------------------------------------------------------
	private void finishNoData() {
		notifyBackupState(SyncUtils.BACKUP_STATE.FINISHED, SyncUtils.BACKUP_INFO.NO_DATA, true, true);
	}

	// ----------------------------------------------------------------------------------------------------
	private void cancelNoWifi() {
		notifyBackupState(SyncUtils.BACKUP_STATE.CANCELLED, SyncUtils.BACKUP_INFO.NO_WIFI, true, true);
	}

	// ----------------------------------------------------------------------------------------------------
	private void cancelNoDataTypes() {
		notifyBackupState(SyncUtils.BACKUP_STATE.CANCELLED, SyncUtils.BACKUP_INFO.NO_DATA_TYPES, true, true);
	}

	// ----------------------------------------------------------------------------------------------------
	private void cancelNoWifiOrMobile() {
		notifyBackupState(SyncUtils.BACKUP_STATE.CANCELLED, SyncUtils.BACKUP_INFO.NO_WIFI_OR_MOBILE, true, true);
	}

	/**
	 * Notifies the backup state; if requested, releases the wakeLock and stops the wrapper service first
	 */
	private void notifyBackupState(final SyncUtils.BACKUP_STATE state, final SyncUtils.BACKUP_INFO info, final boolean resolveInfo,
			final boolean releaseWakeLock) {
		if (releaseWakeLock) {
			releaseWakeLock();
			mUploadQueue.stopWrapperService(SyncService.class.getName());
		}
		if (useNotifications) {
			// With resolveInfo, SyncUtils may replace the info depending on manualStart; the
			// STARTED report passes its info unchanged.
			SyncUtils.BACKUP_INFO backupInfo = (resolveInfo) ? mSyncUtils.resolveBackupInfo(info, manualStart) : info;
			mSyncListener.onBackupStateChanged(state, backupInfo, releaseWakeLock);
		}
	}

	public final void acquireWakeLock() {
		mSyncUtils.acquireWakeLock(wakeLock, "util.SyncService");
	}

	private void releaseWakeLock() {
		mSyncUtils.releaseWakeLock(wakeLock, "util.SyncService");
	}

	/**
	 * Turns syncList into syncBundle, but only when no task is running and the run was not
	 * cancelled. Items already in the upload queue by file name, items without an existing local
	 * file and items rejected by the size check are removed; a null size answer stops checking and
	 * sets the connection warning. Survivors are sorted by size and packed with a container, and
	 * the upload queue's allowed networks are set. An empty result marks the backup finished and
	 * leaves syncBundle null.
	 */
	private static void makeSecondPartOfSynchronization(SyncService service) {
		if (!service.mSyncState.getTaskRunning() && !service.cancelled) {
			service.mLog.verboseFormat("util.SyncService", "makeSecondPartOfSynchronization - proceeding");
			if (service.syncList != null && !service.syncList.isEmpty()) {
				service.mLog.info("util.SyncService", "makeSecondPartOfSynchronization - starting backup");

				service.mLog.info("util.SyncService", ">> makeSynchronisation");
				if (service.syncList != null && !service.syncList.isEmpty()) {

					DescriptionContainer<DescriptionItem> container = new DescriptionContainer<DescriptionItem>();

					if (service.mUploadQueue.isUploading()) {

						List<DescriptionItem> queueList = service.mUploadQueue.getAllItems();

						for (int i = 0; i < service.syncList.size(); i++) {
							for (int j = 0; j < queueList.size(); j++) {
								DescriptionItem currentItem = queueList.get(j);
								if (currentItem != null) {
									String currentItemName = currentItem.getFileName();
									if (currentItemName != null) {
										DescriptionItem syncListItem = service.syncList.get(i);
										if(syncListItem != null && currentItemName.equals(syncListItem.getFileName())) {
											service.mLog.info("util.SyncService", "remove syncList item: %s, queueList.size: %d",
                                                    service.syncList.get(i).getFileName(), queueList.size());
											service.syncList.remove(i);
											// Stepping back one index revisits the slot the next
											// item moved into after the removal.
											i--;
											// One matching queue entry is enough; the inner loop
											// ends for this item.
											break;
										}
									}
								}
							}
						}
					}
					if (service.syncList.isEmpty()) {
						service.mLog.info("util.SyncService", "empty syncList: upload will not start");
						return;
					}

					String localPath;
					DescriptionItem syncListItem;
					boolean showToastForScaledImagesNotLoaded = false;
					for (int i = 0; i < service.syncList.size(); i++) {

						syncListItem = service.syncList.get(i);
						localPath = syncListItem.getLocalFilePath();

						// Local path may not be available for some items
						if (localPath == null || localPath.isEmpty()) {
							// Items without a stored path get one resolved from their id path and
							// file type.
							localPath = service.mLocalDescriptionHelper.resolveDataPath(service.getApplicationContext(),
                                    syncListItem.getIdPathFile(), syncListItem.getFileType());
						}

						if (localPath == null || !FileFactory.createFile(localPath).exists()) {
							if (localPath == null) {
								service.mLog.verboseFormat("util.SyncService", "localPath == null, REMOVE ITEM FROM LIST: item.getIdPathFile=%s",
                                        syncListItem.getIdPathFile());
							} else {
								service.mLog.verboseFormat("util.SyncService", "!(mFileFactory.create(localPath).exists(), REMOVE ITEM FROM LIST: item.getIdPathFile=%s",
                                        syncListItem.getIdPathFile());
								service.mLog.verboseFormat("util.SyncService", "localPath = %s", localPath);
							}

							service.syncList.remove(i);
							i--;
						} else {
							//Store the Path of the local file
							syncListItem.setTranscodedPath(localPath);

							// If a file is too large, remove it from the syncList
							Boolean sizeAllowed = service.mFileController.checkLocalFileSize(syncListItem.getFileSize());
							if(sizeAllowed != null) {
								if(!sizeAllowed) {
									service.syncList.remove(i);
									i--;
								}
							} else {
								// remaining items are not checked
								showToastForScaledImagesNotLoaded = true;
								break;
							}
						}
					}

					if(service.syncList.isEmpty()) {
                            service.mLog.verboseFormat("util.SyncService", "All items were removed from the sync list. No items to backup.");
                            service.finishNoData();
                            service.mSyncUtils.markBackupFinished();
                            service.syncBundle = null;
                    } else {
                        // Smallest files first; null items count as size 0.
                        Collections.sort(service.syncList, new FileSizeComparator());

                        service.syncBundle = new Bundle();
                        service.syncBundle.putBoolean("sync_bundle", true);
                        container.setResultList(service.syncList);
                        service.syncBundle.putSerializable("description_container", container);
                        service.syncBundle.putBoolean("triggerConnectionWarning", showToastForScaledImagesNotLoaded);

                        // The choice follows the same wifiEnabled and wifiOnly condition used by
                        // the Wi-Fi check.
                        if (service.wifiEnabled && !service.wifiOnly) {
                            service.mUploadQueue.setAllowedNetworks(2, 0);

                        } else {
                            service.mUploadQueue.setAllowedNetworks(-1, 0);
                        }
                    }
				}
				service.mLog.info("util.SyncService", "<< makeSynchronisation");
			} else {
				// With an empty list, "no data" is reported only when no earlier precondition
				// failure already reported a cancel.
				service.mSyncUtils.markBackupFinished();
				if (!service.backupAborted) {
					if (!service.mSyncState.getCancelled()) {
						service.mLog.error("util.SyncService", "No data found for synchronization! Synchronization aborted");

						service.finishNoData();
					} else {
						service.cancelSync();
						service.mLocalDescriptionItemsUtils.onSyncCancelled();
					}
				}
			}
		} else {
			// A cancelled run restores the backup state and reports the Wi-Fi cancel, which also
			// releases the wake lock.
			if (service.cancelled) {
				service.mSyncUtils.resumeBackupState();
				service.notifyBackupState(SyncUtils.BACKUP_STATE.CANCELLED, SyncUtils.BACKUP_INFO.WIFI_CANCELED, true, true);
			}
		}
	}

    /**
     * Orders items by file size ascending; comparing instead of subtracting keeps the result
     * within -1..1 with no long-to-int overflow. Example: sizes 500, 20 and a null item sort as
     * null (0), 20, 500.
     */
    private static class FileSizeComparator implements Comparator {

		@Override
		public int compare(Object object1, Object object2) {

            DescriptionItem item1 = (DescriptionItem) object1;
            DescriptionItem item2 = (DescriptionItem) object2;

			long leftLength = (item1 == null) ? 0 : item1.getFileSize();
			long rightLength = (item2 == null) ? 0 : item2.getFileSize();

			int result = 0;
			if(leftLength > rightLength) {
				result = 1;
			} else if (leftLength < rightLength) {
				result = -1;
			}
			return result;
		}
    }

    /**
     * Finishes the backup session when the upload action is confirmed or cancelled, tolerating a
     * null session; dismissal does nothing, and both callbacks return false.
     */
    static class MediaBackupFinishedListener implements FileActionListener {
        final ParcelableBackupSession backupSession;

        MediaBackupFinishedListener(ParcelableBackupSession backupSession) {
            this.backupSession = backupSession;
        }

        @Override
        public final boolean onActionConfirmed(FileAction action) {
            finishSession();
            return false;
        }

        @Override
        public final void onDismissed() {
        }

        @Override
        public final boolean onActionCancelled(FileAction action) {
            finishSession();
            return  false;
        }

        private void finishSession() {
            if (backupSession != null) {
                backupSession.onMediaBackupFinished();
            }
        }
    }

	/**
	 * Runs one backup pass: builds the message type list, drops the resume flag when no
	 * in-progress item is persisted, checks network and battery, then runs performSync and, unless
	 * it reported a message exception, the media second part. Every path ends by clearing syncList
	 * and calling stopSelf, which leads to onDestroy.
	 */
	class ServiceWorker implements Runnable {

		@Override
		public void run() {
			mLog.verboseFormat("util.SyncService", "> run()");
			mSyncState.setTaskRunning(true);

			List<MessageType> messagesToProceed = new ArrayList<MessageType>();
			// CALL needs both the setting and the API config; SMS and MMS are enabled together by
			// the messages setting.
			if (mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync") && mApiConfigManager.isCallsEnabled()) {
				messagesToProceed.add(MessageType.CALL);
			}
			if (mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync") && mApiConfigManager.isMessagesEnabled()) {
				messagesToProceed.add(MessageType.SMS);
				messagesToProceed.add(MessageType.MMS);
			}

			if(SyncService.this.restoreLastFileInProgress) {
				DescriptionItem itemInProgress = null;

				try {
					itemInProgress = mUploadQueue.getPersistedItemInProgress();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

				// Example: flags 0x11 with no persisted item become 0x01, so later calls such as
				// startWaitingForWifi no longer see the resume bit; an IllegalStateException above
				// takes the same path.
				if(itemInProgress == null) {
					SyncService.this.restoreLastFileInProgress = false;
					SyncService.this.syncFlags = SyncService.this.syncFlags & ~0x10;
					SyncService.this.mLog.verboseFormat("util.SyncService", "run: Setting mRestoreLastFileInProgress back to false");
				}
			}

			useNotifications = manualStart || initialBackup;
			mLog.verboseFormat("util.SyncService", "ServiceWorker.run(): mUseNotifications=%b (mManualStart=%b||mInitialBackup=%b), mRestoreLastFileInProgress=%b", useNotifications, manualStart, initialBackup, restoreLastFileInProgress);
			// On failure no wake lock or wrapper service has been started, so only the running
			// state is cleared.
			if (!checkConnectivityAndBattery()) {
				mLog.verboseFormat("util.SyncService", "ServiceWorker.run(): isConnectivyAndBatteryValid() returned false");
				mSyncState.setTaskRunning(false);
			} else {

				mSyncUtils.resetBackupFlags();

				if (!messagesToProceed.isEmpty() && !restoreLastFileInProgress) {
					// Paused before the message phase; performSync resumes it after a successful
					// message backup.
					mSyncUtils.pauseBackup();
					analytics.markBackupPending(!manualStart, 1);
				}
				// The wake lock is taken before the wrapper service starts and is released by a
				// final notifyBackupState or by onDestroy.
				acquireWakeLock();
				mUploadQueue.startWrapperService(SyncService.class.getName(), useNotifications);

				if (manualStart) {
					LocalMediaScanner.requestScan();
				}

				mLog.verboseFormat("util.SyncService", "after wait!");

				final boolean exceptionThrown = SyncService.this.performSync(messagesToProceed);
				// Must be cleared first, since makeSecondPartOfSynchronization does nothing while
				// a task is marked running.
				mSyncState.setTaskRunning(false);

				if(!exceptionThrown) {
					if(mSyncConfigurationPrefHelper.isAnyMediaSyncEnabled()) {
						if(!manualStart) {
							if (!mIsInSilentMode) {
								makeSecondPartOfSynchronization(SyncService.this);
								mLog.verboseFormat("util.SyncService", "not in silent mode, make a sync now");
							} else {
								// No backup in silent mode
								mSyncUtils.markBackupFinished();
								mLog.verboseFormat("util.SyncService", "in silent mode for remind me later, do nothing");
							}
						} else {
							// manual start of the sync
							makeSecondPartOfSynchronization(SyncService.this);
						}
					} else {
						mLog.verboseFormat("util.SyncService", "No media data types selected, skipping makeSecondPartOfSynchronization");
						mSyncUtils.markBackupFinished();
					}
				} else {
					// After a message exception the backup state is resumed and no media upload is
					// prepared, so syncBundle stays null.
					mSyncUtils.resumeBackupState();
					mLog.error("util.SyncService", "message backup exception thrown, skip all media backup!");
				}
			}
			syncList = null;
			System.gc();
			// stopSelf leads to onDestroy, which reads syncBundle to decide whether to upload.
			stopSelf();
			mLog.verboseFormat("util.SyncService", "< run()");
		}
	}
}
