/*
 * Shows the live status of a media backup. It gets the gallery and vault nodes from NodeFactory
 * with itself as observer, and redraws the whole screen in ShowCurrentStatus once at creation and
 * again whenever a backup-related NodeMessage reaches update. ShowCurrentStatus sets the title,
 * buttons and message from the gallery's backup state. For each content type enabled in
 * NorriTixActivity.singletone it then calls updateStatisticsLine, which draws that type's row and
 * adds to the fields that feed the overall bar and percentage. Cancelling asks for confirmation,
 * cancels the vault's transfer callback and sets a flag that forces the Cancelled view from then
 * on.
 */
package com.norritix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.core.Helper;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.GalleryNode.BackupState;
import com.jalrorio.providers.GalleryNode.BackupStatistics;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.NodeVault;
import com.jalrorio.providers.TransferCallback;

import java.util.Observable;
import java.util.Observer;

public class BackupProgressActivity extends Activity implements Observer {
	NodeVault vault;
	GalleryNode gallery;
	ProgressBar m_barCurrent;
	ProgressBar m_barMusic;
	ProgressBar m_barPhotos;
	ProgressBar m_barVideos;
	ProgressBar m_barDocs;
	View m_viewMusic;
	View m_viewPhotos;
	View m_viewVideos;
	View m_viewDocs;

	TextView m_txtTitle;
	TextView m_txtCurrent;
	TextView m_txtCapacity;
	TextView m_txtError;
	TextView m_txtMusic;
	TextView m_txtPhotos;
	TextView m_txtVideos;
	TextView m_txtDocs;

	Button m_btnCancel;
	Button m_btnHide;

	/**
	 * Running totals rebuilt on every ShowCurrentStatus call: reset there, then increased by
	 * updateStatisticsLine for each enabled type that has items, so they are only complete after
	 * all four row updates.
	 */
	private long lTotal;
	private long lUploaded;
	private int iTotal;
	/**
	 * Set only by the Yes button of the cancel dialog and never cleared in this instance, so once
	 * set ShowCurrentStatus shows Cancelled whatever state the gallery reports.
	 */
	private boolean cancelling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_status);
		// Both nodes are created with this activity passed as the observer, which is how update
		// receives NodeMessages.
		gallery = (GalleryNode) NodeFactory.createNode(
				NodeType.Gallery, null, getApplicationContext(),this);
		vault = (NodeVault) NodeFactory.createNode(
				NodeType.Vault, null, getApplicationContext(),this);
		cancelling = false;

		m_viewMusic = findViewById(R.id.MusicProgressLine);
		m_viewPhotos = findViewById(R.id.PicturesProgressLine);
		m_viewVideos = findViewById(R.id.VideosProgressLine);
		m_viewDocs = findViewById(R.id.DocumentsProgressLine);

		m_txtTitle = (TextView)findViewById(R.id.wiz_title);
		m_txtTitle.setText("");
		m_txtError = (TextView)findViewById(R.id.stat_error);
		m_txtCapacity = (TextView) findViewById(R.id.capacity);
		m_txtCurrent = (TextView)findViewById(R.id.stat_current);
		m_txtMusic = (TextView)findViewById(R.id.stat_music);
		m_txtPhotos = (TextView)findViewById(R.id.stat_photos);
		m_txtVideos = (TextView)findViewById(R.id.stat_videos);
		m_txtDocs = (TextView)findViewById(R.id.stat_docs);

		m_barCurrent = (ProgressBar)findViewById(R.id.fileUploadProgress);
		m_barMusic = (ProgressBar)findViewById(R.id.musicUploadProgress);
		m_barPhotos = (ProgressBar)findViewById(R.id.picturesUploadProgress);
		m_barVideos = (ProgressBar)findViewById(R.id.videosUploadProgress);
		m_barDocs = (ProgressBar)findViewById(R.id.documentsUploadProgress);

		m_btnCancel = (Button)findViewById(R.id.button_cancel);
		if (m_btnCancel != null)
			m_btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowCancelConfirmation();
				}
			});

		m_btnHide = (Button)findViewById(R.id.button_hide);
		if (m_btnHide != null)
			m_btnHide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resets the backup only when no manual backup is queued, then closes the
					// screen either way; the running backup is not cancelled by this button.
					if (gallery.manualBackupQueueEmpty()) {
						gallery.resetBackup();
					}
					finish();
				}
			});
		// First draw; every later redraw comes from update.
		ShowCurrentStatus();
	}

	private void ShowCancelConfirmation(){
		// Disabled while the dialog is open so a second tap cannot open another one; No re-enables
		// it, and after Yes the Cancelled view hides it.
		m_btnCancel.setEnabled(false);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.message_confirm_backup_cancel));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.backup_cancelling)),Toast.LENGTH_LONG).show();
				// Locks the vault node from getNode while its callback is read and cancelled, the
				// same pattern ShowCurrentStatus uses on its vault field; with no callback only
				// the flag is set.
				synchronized (NodeFactory.getNode(NodeType.Vault)) {
					TransferCallback callback = NodeFactory.getNode(NodeType.Vault).getBackupCallback();
					if (callback != null)
						callback.cancel();
					// No redraw happens here; the forced Cancelled view appears on the next
					// NodeMessage that reaches update.
					cancelling = true;
					dialog.dismiss();
				}		
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				m_btnCancel.setEnabled(true);
				dialog.dismiss();
			}
		});
		alert.show();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Each listed message type falls through to one full redraw; other types and arguments
		// that are not NodeMessages are ignored.
		if (data != null && data instanceof NodeMessage) {
			// check for end/failed/progress visual status
			NodeMessage msg = (NodeMessage)data;
			Log.d("Jalrorio", "update: " + msg.messageType.name());
			switch (msg.messageType) {
			case BackupProgress:
			case BackupCanelled:
			case UserBackupFinished:
			case SmartBackupFinished:
			case BackupFailed:
			case VaultStorageDataUpdated:
				ShowCurrentStatus();
			default:
				break;
			}
		}
	}

	private void ShowCurrentStatus(){		
		BackupState state = gallery.getBackupState();

		if (cancelling)
			state = BackupState.Cancelled;


		String sUser = vault.getCurrentUser();
		String sDate = gallery.getBackupDateString();

		// Paused reuses the running message. Failed shows a clickable upgrade link when the vault
		// is out of space, otherwise a message that includes vault.getTransferErr().
		switch (state) {
		case Pending:
			m_txtTitle.setText(R.string.backup_status_pending);
			m_btnCancel.setVisibility(View.VISIBLE);

			m_btnHide.setText(R.string.backup_btn_hide);
			m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_pending), sUser));
			break;
		case Running:
			m_txtTitle.setText(R.string.backup_status_running);
			m_btnCancel.setVisibility(View.VISIBLE);
			m_btnCancel.setEnabled(true);

			m_btnHide.setText(R.string.backup_btn_hide);
			m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_running), sUser, sDate));
			break;
		case Paused:
			m_txtTitle.setText(R.string.backup_status_paused);
			m_btnCancel.setVisibility(View.VISIBLE);
			m_btnCancel.setEnabled(true);

			m_btnHide.setText(R.string.backup_btn_hide);
			m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_running), sUser, sDate));
			break;
		case Cancelled:
			m_txtTitle.setText(R.string.backup_status_cancelled);
			m_btnCancel.setVisibility(View.INVISIBLE);
			m_btnHide.setText(R.string.backup_btn_done);
			m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_cancelled), sUser, sDate));
			break;
		case Finished:
			m_txtTitle.setText(R.string.backup_status_succeded);
			m_btnCancel.setVisibility(View.INVISIBLE);

			m_btnHide.setText(R.string.backup_btn_done);

			// With failures, the count is passed as a third format argument to a separate message.
			int numOfFail = gallery.getBackupNumOfFailuers();
			if (numOfFail == 0)
				m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_succeded), sUser, sDate));
			else
				m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_succeded_with_errors), sUser, sDate, numOfFail));
			break;
		case Failed:
			m_txtTitle.setText(R.string.backup_status_failed);
			m_btnCancel.setVisibility(View.INVISIBLE);
			m_btnHide.setText(R.string.backup_btn_done);
			if (vault.isOutOfSpace()) {
				showUpgradeText(sUser, sDate);
			}else {
				m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_failed), sUser, sDate, vault.getTransferErr()));
			}
		default:
			break;
		}

		ContentItem item = null;
		long lCurrentUpload = 0;
		// Reads the in-flight item and its transferred bytes under the vault lock; with no
		// callback the item stays null and the bytes stay 0.
		synchronized(vault) {
			TransferCallback callback = vault.getBackupCallback();
			if (callback!=null) {
				item = callback.getItem();
				lCurrentUpload = callback.getBytesTransferred();
			}
		}
		lTotal = 0;
		// Overall uploaded starts at the in-flight bytes, because updateStatisticsLine adds only
		// each type's stat.lUploadedWeight to this field, so those bytes are counted here exactly
		// once.
		lUploaded = lCurrentUpload;
		iTotal = 0;  

		// A row is shown only for types chosen through the singleton flags that the settings
		// dialog writes; hidden rows add nothing to the totals.
		if (!NorriTixActivity.singletone.bBackupMusic)
			m_viewMusic.setVisibility(View.GONE);
		else {
			m_viewMusic.setVisibility(View.VISIBLE);
			updateStatisticsLine(ContentType.Music, state, m_txtMusic, m_barMusic, item, lCurrentUpload);
		}

		if (!NorriTixActivity.singletone.bBackupPhoto)
			m_viewPhotos.setVisibility(View.GONE);
		else {
			m_viewPhotos.setVisibility(View.VISIBLE);
			updateStatisticsLine(ContentType.Photo, state, m_txtPhotos, m_barPhotos, item, lCurrentUpload);
		}

		if (!NorriTixActivity.singletone.bBackupVideo)
			m_viewVideos.setVisibility(View.GONE);
		else {
			m_viewVideos.setVisibility(View.VISIBLE);
			updateStatisticsLine(ContentType.Video, state, m_txtVideos, m_barVideos, item, lCurrentUpload);
		}

		if (!NorriTixActivity.singletone.bBackupDocs)
			m_viewDocs.setVisibility(View.GONE);
		else {
			m_viewDocs.setVisibility(View.VISIBLE);			
			updateStatisticsLine(ContentType.Document, state, m_txtDocs, m_barDocs, item, lCurrentUpload);
		}

		// Set overall progress
		m_barCurrent.setMax(toBarUnits(lTotal, lTotal));
		m_barCurrent.setProgress(toBarUnits(lUploaded, lTotal));			
		long lTotalCapacity = vault.getStorageData().lCapacity;
		long lFree = vault.getStorageData().lCapacity - vault.getStorageData().lUsed;

		// Used space above capacity would give a negative free size, so it is shown as zero.
		if (lFree < 0)
			lFree = 0;

		m_txtCapacity.setText(String.format(getApplicationContext().getString(R.string.backup_storage), Helper.getStringFromBytes(getApplicationContext(), lFree), Helper.getStringFromBytes(getApplicationContext(), lTotalCapacity)));
		// Integer percent, truncated: 250 uploaded of 1000 gives 25. It stays 0 when either value
		// is 0, which also avoids dividing by zero.
		long iPercent = 0;
		if (lTotal > 0 && lUploaded > 0) {
			iPercent = lUploaded * 100 / lTotal;
		}
		m_txtCurrent.setText(String.format(getApplicationContext().getString(R.string.backup_progress_total), iPercent, Helper.getStringFromBytes(getApplicationContext(), lTotal)));

		// Nothing was selected to backup so lTotal, lUploaded and iTotal are all zero.
		if (lTotal == 0 && lUploaded == 0 && iTotal == 0 && state != BackupState.Pending) {
			m_txtTitle.setText(R.string.backup_status_succeded);
			m_btnCancel.setVisibility(View.INVISIBLE);
			m_btnHide.setText(R.string.backup_btn_done);
			m_txtError.setText(String.format(getApplicationContext().getString(R.string.backup_msg_nothing_to_backup), 
					sUser, sDate));
			m_txtCurrent.setVisibility(View.GONE);
			m_barCurrent.setVisibility(View.GONE);
		}		
	}

	/**
	 * Draws one type's row from the gallery's statistics and, only for types with items, adds them
	 * into lTotal, lUploaded and iTotal for the overall line.
	 */
	private void updateStatisticsLine(ContentType contentType, BackupState state, TextView textView, ProgressBar pBar, ContentItem item, long lCurrentUpload) {
		BackupStatistics stat = gallery.getClonedBackupStatistics(contentType);
		// While pending, no statistics are used: the row shows a calculating message with the
		// item-type word and the bar is hidden.
		if (state == BackupState.Pending) {
			textView.setText(String.format(getApplicationContext().getString(R.string.backup_msg_calculating_backup), getBackupItemType(contentType)));
			pBar.setVisibility(View.GONE);
		} else if (stat.iTotal == 0) {
			pBar.setVisibility(View.GONE);
			textView.setText(String.format(getApplicationContext().getString(R.string.backup_msg_nothing_to_backup), 
					vault.getCurrentUser(), gallery.getBackupDateString()));
		} else {
			// These sums use the stat values before the in-flight bytes are added below, so the
			// overall total does not count those bytes twice.
			lTotal += stat.lTotalWeight;
			lUploaded += stat.lUploadedWeight;
			iTotal += stat.iTotal;  

			// The bytes of the file in transfer go only to the row of its type: 400 uploaded plus
			// a 50-byte partial transfer shows 450 on that row.
			if (item != null && item.getContentType() == contentType)
				stat.lUploadedWeight += lCurrentUpload;

			pBar.setMax(toBarUnits(stat.lTotalWeight, stat.lTotalWeight));
			pBar.setProgress(toBarUnits(stat.lUploadedWeight, stat.lTotalWeight));
			pBar.setVisibility(View.VISIBLE);

			// Arguments in order: uploaded size, total size, item count and number of failed
			// items.
			String sStatistics = String.format(
					getBackupProgressMessage(contentType), 
					Helper.getStringFromBytes(getApplicationContext(), stat.lUploadedWeight),
					Helper.getStringFromBytes(getApplicationContext(), stat.lTotalWeight),
					stat.iTotal,
					stat.failed.size());
			textView.setText(sStatistics);
		}
	}

	/**
	 * Keeps bar values within int range. Up to Integer.MAX_VALUE values pass unchanged; above that
	 * both are divided by max / Integer.MAX_VALUE + 1. For max 5,000,000,000 the divisor is 2 + 1
	 * = 3, so max becomes 1,666,666,666 and a value of 3,000,000,000 becomes 1,000,000,000.
	 */
	private static int toBarUnits(long value, long max) {
		if (max <= Integer.MAX_VALUE)
			return (int)value;
		return (int)(value / (max / Integer.MAX_VALUE + 1));
	}

	/**
	 * Picks the per-type row template; any other type gets the overall progress template.
	 */
	private String getBackupProgressMessage(ContentType contentType) {
		String string;

		switch (contentType) {
		case Music:
			string = getApplicationContext().getString(R.string.backup_progress_music);
			break;
		case Photo:
			string = getApplicationContext().getString(R.string.backup_progress_photos);
			break;
		case Video:
			string = getApplicationContext().getString(R.string.backup_progress_videos);
			break;
		case Document:
			string = getApplicationContext().getString(R.string.backup_progress_docs);
			break;
		default:
			string = String.format(getApplicationContext().getString(R.string.backup_progress_total));
		}

		return string;
	}

	/**
	 * Returns null for any type other than the four shown, which the calculating message then
	 * formats as its argument.
	 */
	private String getBackupItemType(ContentType contentType) {
		String s = null;

		switch (contentType) {
		case Music:
			s = String.format(getApplicationContext().getString(R.string.backup_msg_tracks));
			break;
		case Photo:
			s = String.format(getApplicationContext().getString(R.string.backup_msg_pictures));
			break;
		case Video:
			s = String.format(getApplicationContext().getString(R.string.backup_msg_videos));
			break;
		case Document:
			s = String.format(getApplicationContext().getString(R.string.backup_msg_docs));
			break;
		}

		return s;
	}

	/**
	 * Strips the first two underscores of the formatted message and makes the text between them
	 * clickable. For "Get _more space_ now", iStart is 4, and after that removal iEnd is 14, so
	 * "more space" becomes the link. iEnd is found after the first removal, so both indices refer
	 * to the final text.
	 */
	private void showUpgradeText(String sUser, String sDate) {
		String sText = String.format(getApplicationContext().getString(R.string.backup_err_outofspace), sUser);
		int iStart = sText.indexOf('_');
		sText = Helper.removeCharAt(sText, iStart);
		int iEnd = sText.indexOf('_');
		sText = Helper.removeCharAt(sText, iEnd);

		Spannable span = Spannable.Factory.getInstance().newSpannable(sText);
		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openUpgradeUrl();
			}
		}, iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		m_txtError.setText(span);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
		m_txtError.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Opens the registration URL from string resources with any app that handles ACTION_VIEW for
	 * it.
	 */
	private void openUpgradeUrl() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setup_register_url))));
	}
}
