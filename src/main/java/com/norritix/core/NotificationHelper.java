/*
 * Posts and cancels Android status-bar notifications for file transfers, backups, new Wi-Fi
 * connections, smart backup status and song playback, each under its own fixed notification id.
 * Transfer and backup progress is tracked per server id in two static tables. The create methods
 * store a count, negated on error. The update methods sum the positive counts into the text. The
 * remove methods zero a server's entry before cancelling or refreshing. Most methods serialize on
 * one shared static lock object, and the playback notification is handed to the running
 * PlaybackService instead of being posted here.
 */
package com.norritix.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norritix.NorriTixActivity;
import com.norritix.BackupProgressActivity;
import com.norritix.PlaybackService;
import com.norritix.R;
import com.norritix.SettingsActivity;
import com.norritix.SettingsActivityPreHoneycomb;
import com.norritix.SetupWizardActivity;
import com.norritix.TransferQueueActivity;
import com.norritix.WifiConfigurationActivity;
import com.jalrorio.providers.ContentItem;

import java.util.Hashtable;
import java.util.Iterator;

public class NotificationHelper {
	/**
	 * Public resource ids; wifiNotificationId holds the Wi-Fi icon drawable, while the number
	 * actually passed to notify and cancel for Wi-Fi is WIFI_NOTIFICATION_ID.
	 */
	public static final int 
		appNameResId = R.string.app_name,
		songPlayingIconId = R.drawable.icon_now_playing,
		wifiNotificationId  = R.drawable.icon_new_wifi_available;
	/**
	 * The failed variants are picked when the caller reports an error, or, for smart backup, for
	 * the disabled, missing-credentials and full-account states.
	 */
	static final int 
		transferringIconId = R.drawable.animation_transfer_active,
		transferFailedIconId = R.drawable.icon_transfer_failed,
		backupIconId = R.drawable.icon_backup_active,
		backupFailedIconId = R.drawable.icon_backup_failed,
		smartBackupIconId = R.drawable.icon_smart_backup_active,
		smartBackupFailedIconId = R.drawable.icon_smart_backup_failed;
	
	/**
	 * Each number serves both as the NotificationManager id and as the PendingIntent request code,
	 * so a new post of one kind replaces the previous one of that kind and each kind keeps its own
	 * PendingIntent.
	 */
	static final int 
		TRANSFER_NOTIFICATION_ID = 2,
		WIFI_NOTIFICATION_ID = 3,
		SONG_PLAYING_NOTIFICATION_ID = 1,
		BACKUP_NOTIFICATION_ID = 4,
		SMART_BACKUP_NOTIFICATION_ID = 5;

	/**
	 * Built with new String, so this lock object is distinct from any interned "SyncOnMe" literal
	 * elsewhere; it guards both count tables and the Wi-Fi flag.
	 */
	static String syncObject = new String ("SyncOnMe");
	
	/**
	 * Entries are put and zeroed but never removed here, so a finished server stays in the table
	 * with count 0 and adds nothing to either sum.
	 */
	private static Hashtable<String, Integer> numRemainingPerNode = new Hashtable<String, Integer> (10); //Remaining files per node, negative when in error
	private static Hashtable<String, Integer> numBackupRemainingPerNode = new Hashtable<String, Integer> (10); //Remaining backup items per node, negative when in error

	/**
	 * Set true only after a successful notify in createWifiNotification and false in
	 * removeWifiNotification; the public method of the same name reads it.
	 */
	public static boolean showingWifiNotification = false;

	/**
	 * Replaces this server's previous count, so a server reporting 4 items with isError stores -4,
	 * which then counts only toward the absolute total. The put is locked on its own, and the
	 * update re-enters the lock afterwards.
	 */
	public static void createTransferNotification (Context context, boolean isError, String serverid, int numRemaining) {
		int numRemainingRef = numRemaining;
		if (isError)
			numRemainingRef = -numRemainingRef;
		synchronized(syncObject) {
			numRemainingPerNode.put(serverid, numRemainingRef);
		}
		updateTransferNotification(context, isError);
	}
	
	
	
	/**
	 * The remaining count is the sum of positive entries only; for servers A=3 and B=-2 the text
	 * reads 3 items. The icon, text and auto-cancel flag all follow latestHasError, not the table
	 * contents.
	 */
	private static void updateTransferNotification (Context context, boolean latestHasError) {
		synchronized(syncObject) {
			try 
			{
				// show the notification on the status bar
			    int numRemaining = getTotalNumNonErrorRemaining(TRANSFER_NOTIFICATION_ID);
			    
			    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				long when = System.currentTimeMillis();
				Intent notificationIntent = new Intent(context, TransferQueueActivity.class);
				
				// The ticker text comes from ApplicationInfo.name, while the title set below comes
				// from the app_name string resource.
				Notification updateNotification = new Notification((latestHasError ? transferFailedIconId : transferringIconId), 
						context.getApplicationInfo().name, 
						when);
				PendingIntent contentIntent = PendingIntent.getActivity(context, TRANSFER_NOTIFICATION_ID, notificationIntent, 0);

				String notifyText = "";
				if (!latestHasError)
					notifyText = "Transferring files: " + numRemaining + " items remaining";
				else
					notifyText = "A file transfer error occurred";
				
				updateNotification.setLatestEventInfo(context.getApplicationContext(), 
						context.getString(appNameResId),
						notifyText, 
						contentIntent);
				// Only the error variant gets FLAG_AUTO_CANCEL, so tapping dismisses it; the
				// progress variant stays until removeAllTransferNotifications cancels it.
				if (latestHasError)
					updateNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
				else
					updateNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
				mNotificationManager.notify(TRANSFER_NOTIFICATION_ID, updateNotification);
			}
			catch (Exception e)
			{
				// Failures are logged and swallowed, so the counts already stored in the table
				// remain as they were.
				Log.e("Notification", e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Zeroes this node's count rather than removing its entry, then cancels the shared transfer
	 * notification, or refreshes it while other nodes still have items (as an error when only failed
	 * items are left).
	 */
	public static void removeTransferNotification (Context context, String serverId) {
		synchronized(syncObject) {
        	numRemainingPerNode.put(serverId, 0);
        	// The absolute total counts failed items too: with A just zeroed and B=-2, the total
        	// is 2, so the notification stays.
        	int numRemaining = getTotalNumRemaining(TRANSFER_NOTIFICATION_ID);
        	if (numRemaining == 0) { 
            	removeAllTransferNotifications(context);
        	}
        	else {
        		// Passes true as the error flag when no positive counts are left. In the example
        		// above, the non-error sum is 0, so the failure icon and text are shown.
        		updateTransferNotification(context, getTotalNumNonErrorRemaining(TRANSFER_NOTIFICATION_ID) == 0);
        	}
		}
    }
	
	public static void removeAllTransferNotifications(Context context) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(TRANSFER_NOTIFICATION_ID);		
	}
	
	/**
	 * Any type other than BACKUP_NOTIFICATION_ID reads the transfer table. Values are summed as
	 * absolute values, so 3 and -2 give 5. Every caller here already holds syncObject.
	 */
	private static int getTotalNumRemaining(int type) {
		int totalCount = 0;
		Iterator<Integer> iter = numRemainingPerNode.values().iterator();
		if (type == BACKUP_NOTIFICATION_ID)	{
			iter = numBackupRemainingPerNode.values().iterator();
		}

		while (iter.hasNext()) {
			int nextVal = iter.next();
			if (nextVal < 0)
				totalCount+=(-nextVal);
			else
				totalCount+= nextVal;
		}		
		return totalCount;
	}
	
	/**
	 * Adds only positive entries; failed (negative) and finished (zero) entries are skipped, so 3,
	 * -2 and 0 give 3.
	 */
	private static int getTotalNumNonErrorRemaining(int type) {
		int totalCount = 0;
		Iterator<Integer> iter = numRemainingPerNode.values().iterator();		
		if (type == BACKUP_NOTIFICATION_ID)	{
			iter = numBackupRemainingPerNode.values().iterator();
		}

		while (iter.hasNext()) {
			int nextVal = iter.next();
			if (nextVal > 0)
				totalCount+= nextVal;
		}		
		return totalCount;		
	}
	
	
    
	/**
	 * Java allows this method to share its name with the public field it returns.
	 */
	public static boolean showingWifiNotification () {
		return showingWifiNotification;
	}
	
	/**
	 * The icon, text and tap target are fixed; the notification opens WifiConfigurationActivity.
	 */
	public static void createWifiNotification (Context context) {
		synchronized(syncObject) {
			try 
			{
				NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				long when = System.currentTimeMillis();
				Intent notificationIntent = new Intent(context, WifiConfigurationActivity.class);
				Notification notification = new Notification(R.drawable.icon_new_wifi_available, 
						context.getApplicationInfo().name, 
						when);
				PendingIntent contentIntent = PendingIntent.getActivity(context, WIFI_NOTIFICATION_ID, notificationIntent, 0);

				String notifyText = "A new Wifi connection is available";
				
				notification.setLatestEventInfo(context.getApplicationContext(), 
						context.getString(appNameResId),
						notifyText, 
						contentIntent);
				notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
				mNotificationManager.notify(WIFI_NOTIFICATION_ID, notification);
				// Reached only if notify did not throw, so a failed post leaves the flag
				// unchanged.
				showingWifiNotification = true;
			}
			catch (Exception e)
			{
				Log.e("Notification", e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public static void removeWifiNotification(Context context) {
		synchronized(syncObject) {
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(WIFI_NOTIFICATION_ID);
			showingWifiNotification = false;
		}
	}
	
	/**
	 * Builds the notification but does not post it through NotificationManager; not synchronized
	 * on syncObject.
	 */
	public static void createSongPlaybackNotification (Context context, String trackName) {
	
		try 
		{
			long when = System.currentTimeMillis();
			Intent notificationIntent = new Intent(context, com.norritix.NorriTixActivity.class);
			notificationIntent.putExtra("com.norritix.ActivityInstruction", 509);
			// CLEAR_TOP with SINGLE_TOP brings back an existing NorriTixActivity instead of
			// stacking a new copy on the task.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			Notification notification = new Notification(R.drawable.icon_now_playing, 
					context.getApplicationInfo().name, 
					when);
			PendingIntent contentIntent = PendingIntent.getActivity(context, SONG_PLAYING_NOTIFICATION_ID, notificationIntent, 0);

			notification.setLatestEventInfo(context.getApplicationContext(), 
					context.getString(appNameResId),
					trackName, 
					contentIntent);
			notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
			// With no running PlaybackService instance, the notification is dropped and nothing is
			// shown.
			if (PlaybackService.singletone != null) {
				PlaybackService.singletone.showPlayingNotification(SONG_PLAYING_NOTIFICATION_ID, notification);
			}
		}
		catch (Exception e)
		{
			Log.e("Notification", e.toString());
			e.printStackTrace();
		}
	}	
	
	public static void removeSongPlaybackNotification(Context context) {
		// The cancel is delegated to the service as well; with no instance, nothing happens.
		if (PlaybackService.singletone != null) {
			PlaybackService.singletone.removePlayingNotification();
		}
	}
	
	
	/**
	 * Same sign encoding as transfers: an error report of 5 items stores -5 for this server.
	 */
	public static void createBackupNotification (Context context, boolean isError, String serverid, int numRemaining) {
		int numRemainingRef = numRemaining;
		if (isError)
			numRemainingRef = -numRemainingRef;
		numBackupRemainingPerNode.put(serverid, numRemainingRef);
		updateBackupNotification(context, isError);		
	}
	
	/**
	 * Takes the positive-count sum from the backup table and yields three outcomes. Without an
	 * error and with a sum of 7, it reads "7 items remaining". Without an error and a sum of 0, it
	 * reads "Backup complete". With an error, it shows the error text whatever the sum.
	 */
	public static void updateBackupNotification (Context context, boolean latestHasError) {
		synchronized(syncObject) {
			try 
			{
				// show the notification on the status bar
			    int numRemaining = getTotalNumNonErrorRemaining(BACKUP_NOTIFICATION_ID);
			    
			    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				long when = System.currentTimeMillis();
				Intent notificationIntent = new Intent(context, BackupProgressActivity.class);
				
				Notification updateNotification = new Notification((latestHasError ? backupFailedIconId : backupIconId), 
						context.getApplicationInfo().name, 
						when);
				PendingIntent contentIntent = PendingIntent.getActivity(context, BACKUP_NOTIFICATION_ID, notificationIntent, 0);

				String notifyText = "";
				if (!latestHasError && numRemaining > 0)
					notifyText = "Backing up files: " + numRemaining + " items remaining";
				else if (!latestHasError && numRemaining == 0) 
					notifyText = "Backup complete";
				else 
					notifyText = "A file backup error occurred";
				
				updateNotification.setLatestEventInfo(context.getApplicationContext(), 
						context.getString(appNameResId),
						notifyText, 
						contentIntent);
				// The complete and error variants are auto-cancelled on tap; only the in-progress
				// variant stays until cancelled.
				if (latestHasError || numRemaining == 0)
					updateNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
				else
					updateNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
				
				mNotificationManager.notify(BACKUP_NOTIFICATION_ID, updateNotification);
			}
			catch (Exception e)
			{
				Log.e("Notification", e.toString());
				e.printStackTrace();
			}
		}		
	}
	
	public static void removeBackupNotification (Context context, String serverId) {
		synchronized(syncObject) {
        	// After zeroing, both branches cancel the backup notification, so other servers'
        	// counts stay in the table and reappear on the next update.
        	numBackupRemainingPerNode.put(serverId, 0);
        	int numRemaining = getTotalNumRemaining(BACKUP_NOTIFICATION_ID);
        	if (numRemaining == 0) { 
            	removeAllBackupNotifications(context);
        	}
        	else {
        		removeAllBackupNotifications(context);        		
        	}
		}
	}
	
	public static void removeAllBackupNotifications(Context context) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels without touching the table or taking the lock.
		mNotificationManager.cancel(BACKUP_NOTIFICATION_ID);		
	}


	/**
	 * The default tap target is a settings screen chosen by NorriTixActivity.isAndroid30(). The
	 * status then sets the text and icon, and sometimes replaces the tap target. A status not
	 * listed in the switch leaves the text empty with the normal icon.
	 */
	public static void updateSmartBackupNotification (Context context, ContentItem.ContentType contentType, SmartBackupAgent.SmartBackupStatus status) {
		synchronized(syncObject) {
			try
			{
			    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				long when = System.currentTimeMillis();
				Intent notificationIntent;
				if(NorriTixActivity.isAndroid30()) {
					notificationIntent = new Intent(context, SettingsActivity.class);
				} else {
					notificationIntent = new Intent(context, SettingsActivityPreHoneycomb.class);
				}
				
				String notificationText = "";
				int notifyIconId = smartBackupIconId;

				// Only the BackingUp text uses this label, formatted into its string resource; any
				// content type other than photo or video gets the unknown label.
				String typeText = context.getString(R.string.smartbackup_content_type_unknown);
				if(contentType == ContentItem.ContentType.Photo)
					typeText = context.getString(R.string.smartbackup_content_type_photo);
				else if(contentType == ContentItem.ContentType.Video)
					typeText = context.getString(R.string.smartbackup_content_type_video);
									
				
				switch(status) {
				case Idle:
				case Pending:
				case WaitingForDataConnection:
				case WaitingForWifiConnection:
					notificationText = context.getString(R.string.smartbackup_status_notification_idle);
					break;
				case Disabled:
					notificationText = context.getString(R.string.smartbackup_status_notification_disabled);
					notifyIconId = smartBackupFailedIconId;
					break;
				case WaitingForVaultCredentials:
					notificationText = context.getString(R.string.smartbackup_status_notification_waiting_for_vault_credentials);
					notifyIconId = smartBackupFailedIconId;
					// Replaces the settings target so a tap opens the setup wizard with its
					// GOTO_LOGIN extra set.
					notificationIntent = new Intent(context, SetupWizardActivity.class);
					notificationIntent.putExtra(SetupWizardActivity.GOTO_LOGIN, true);
					break;
				case BackingUp:
					notificationText = String.format(context.getString(R.string.smartbackup_status_notification_backingup), typeText);				
					break;
				case VaultAccountFull:
					notifyIconId = smartBackupFailedIconId;
					notificationText = context.getString(R.string.smartbackup_status_notification_vault_account_full);
					// A tap opens the upgrade URL from resources in whatever app handles
					// ACTION_VIEW for it.
					notificationIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(context.getString(R.string.upgrade_account_url)));
					break;
				}
				
				boolean showNotification = true;
				
				// The text and intent are already resolved at this point, but when the resource
				// flag is set the notification is cancelled instead of posted.
				if(showMinimalSmartBackupNotification(context)) {
					showNotification = false;
				}
	
				if(showNotification) {	
					Notification updateNotification = new Notification(notifyIconId, context.getApplicationInfo().name, when);					
	
					PendingIntent contentIntent = PendingIntent.getActivity(context, SMART_BACKUP_NOTIFICATION_ID, notificationIntent, 0);
					updateNotification.setLatestEventInfo(context.getApplicationContext(), context.getString(appNameResId),
					notificationText,	contentIntent);
					updateNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
					mNotificationManager.notify(SMART_BACKUP_NOTIFICATION_ID, updateNotification);
				} else {
					// Called while syncObject is already held; Java monitors are reentrant, so the
					// nested lock in removeSmartBackupNotification does not block.
					removeSmartBackupNotification(context);
				}
			}
			catch (Exception e)
			{
				Log.e("Notification", e.toString());
				e.printStackTrace();
			}
		}		
	}

	public static void removeSmartBackupNotification(Context context) {
		synchronized(syncObject) {
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(SMART_BACKUP_NOTIFICATION_ID);		
		}
	}

	// read from the config resource
	public static boolean showMinimalSmartBackupNotification(Context context) {
		// When this resource boolean is true, updateSmartBackupNotification cancels the smart
		// backup notification rather than posting it.
		return context.getResources().getBoolean(R.bool.config_show_minimal_smart_backup_notification);
	}


}
