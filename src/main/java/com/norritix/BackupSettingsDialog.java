/*
 * Dialog that lets the user choose which content types to back up and whether to upload over Wi-Fi
 * only, and then starts the backup. The constructor fills each type's item count and size from the
 * gallery node, shows totals for the checked types, and shows the vault's free and total capacity.
 * It registers itself as the vault's observer so that capacity is refreshed on
 * VaultStorageDataUpdated. OK writes the choices into NorriTixActivity.singletone flags, which
 * BackupProgressActivity reads to decide which rows to show, and then calls StartMediaBackup.
 */
package com.norritix;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norritix.core.Helper;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.NodeMessage.NodeMessageType;
import com.jalrorio.providers.NodeVault;

import java.util.Observable;
import java.util.Observer;

public class BackupSettingsDialog extends Dialog implements View.OnClickListener, 
	CompoundButton.OnCheckedChangeListener,
	Observer {
	
	CheckBox m_MusicCheckBox;
	CheckBox m_PhotoCheckBox;
	CheckBox m_VideoCheckBox;
	CheckBox m_DocsCheckBox;
	
	TextView m_txtTotal;
	TextView m_txtTotalWeight;
	
	Button m_btnOk;
	Button m_btnCancel;
	
	NodeVault vault;
	GalleryNode gallery;
	CheckBox m_wifiChk;
	TextView m_txtCapacity;
	
	public BackupSettingsDialog(Context context, int theme) {
		super(context, theme);
		
		setContentView(R.layout.wiz_scan_finished);

		m_MusicCheckBox = (CheckBox)findViewById(R.id.musicCheckBox);
		m_PhotoCheckBox = (CheckBox)findViewById(R.id.picturesCheckBox);
		m_VideoCheckBox = (CheckBox)findViewById(R.id.videosCheckBox);
		m_DocsCheckBox = (CheckBox)findViewById(R.id.documentsCheckBox);
		
		// Any checkbox change recomputes the totals through onCheckedChanged.
		m_MusicCheckBox.setOnCheckedChangeListener(this);
		m_PhotoCheckBox.setOnCheckedChangeListener(this);
		m_VideoCheckBox.setOnCheckedChangeListener(this);
		m_DocsCheckBox.setOnCheckedChangeListener(this);
		
		m_txtTotal = (TextView)findViewById(R.id.number_total);
		m_txtTotalWeight = (TextView)findViewById(R.id.weight_total);
		gallery = (GalleryNode)NodeFactory.getNode(NodeType.Gallery);

		TextView numMusicTxt = (TextView)findViewById(R.id.number_music);
		numMusicTxt.setText(String.valueOf(gallery.getNumItems(ContentType.Music)));
		TextView numPicturesTxt = (TextView)findViewById(R.id.number_pictures);
		numPicturesTxt.setText(String.valueOf(gallery.getNumItems(ContentType.Photo)));
		TextView numVideosTxt = (TextView)findViewById(R.id.number_videos);
		numVideosTxt.setText(String.valueOf(gallery.getNumItems(ContentType.Video)));
		TextView numDocumentsTxt = (TextView)findViewById(R.id.number_documents);
		numDocumentsTxt.setText(String.valueOf(gallery.getNumItems(ContentType.Document)));
		
		TextView weightMusicTxt = (TextView)findViewById(R.id.weight_music);
		weightMusicTxt.setText(Helper.getStringFromBytes(getContext(), gallery.getItemsWeight(ContentType.Music)));
		TextView weightPicturesTxt = (TextView)findViewById(R.id.weight_pictures);
		weightPicturesTxt.setText(Helper.getStringFromBytes(getContext(), gallery.getItemsWeight(ContentType.Photo)));
		TextView weightVideosTxt = (TextView)findViewById(R.id.weight_videos);
		weightVideosTxt.setText(Helper.getStringFromBytes(getContext(), gallery.getItemsWeight(ContentType.Video)));
		TextView weightDocumentsTxt = (TextView)findViewById(R.id.weight_documents);
		weightDocumentsTxt.setText(Helper.getStringFromBytes(getContext(), gallery.getItemsWeight(ContentType.Document)));
		// Runs only after gallery is set, since UpdateTotals reads it; the totals reflect the
		// checkboxes' initial state from the layout.
		UpdateTotals();
		
		m_wifiChk = (CheckBox)findViewById(R.id.checkbox_wifi);
		// The checkbox means Wi-Fi only, so it holds the inverse of the stored mobile-data
		// setting; OK writes it back inverted the same way.
		m_wifiChk.setChecked(!NorriTixActivity.isMobileDataEnabledForUserBackup(getContext()));
		
		// Created with this dialog as observer so update receives storage updates.
		vault = (NodeVault)NodeFactory.createNode(NodeType.Vault, null, getContext(),this);
		TextView wizTextView = (TextView) findViewById(R.id.wiz_text);
		wizTextView.setText(String.format(getContext().getString(R.string.backup_start), vault.getCurrentUser()));
		long lTotalCapacity = vault.getStorageData().lCapacity;
		// Free space is capacity minus used, shown together with total capacity.
		long lFree = vault.getStorageData().lCapacity - vault.getStorageData().lUsed;
		
		m_txtCapacity = (TextView) findViewById(R.id.capacity);
		m_txtCapacity.setText(String.format(getContext().getString(R.string.backup_storage), Helper.getStringFromBytes(getContext(), lFree), Helper.getStringFromBytes(getContext(), lTotalCapacity)));
		
		m_btnOk = (Button)findViewById(R.id.button_continue);
		m_btnCancel = (Button)findViewById(R.id.button_exit);		
		
		m_btnOk.setOnClickListener(this);
		m_btnCancel.setOnClickListener(this);		
	}

	@Override
	public void onClick(View v) {
		if (v == m_btnOk) {
			// The flags are written before the backup starts, so StartMediaBackup and the progress
			// screen see this selection.
			NorriTixActivity.singletone.bBackupMusic = m_MusicCheckBox.isChecked();
			NorriTixActivity.singletone.bBackupPhoto = m_PhotoCheckBox.isChecked();
			NorriTixActivity.singletone.bBackupVideo = m_VideoCheckBox.isChecked();
			NorriTixActivity.singletone.bBackupDocs = m_DocsCheckBox.isChecked();
			NorriTixActivity.setMobileDataEnabledForUserBackup(getContext(), !m_wifiChk.isChecked());
			// Dismissed before the backup is started.
			dismiss();
			// trigger the backup
			NorriTixActivity.singletone.StartMediaBackup();
		}
		else if (v == m_btnCancel) {
			dismiss();
		}	
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		UpdateTotals();		
	}
	
	/**
	 * Sums the item count and byte weight of checked types only; with none checked both show 0.
	 */
	private void UpdateTotals(){
		int iTotal = 0;
		long lTotalWeight = 0;
		
		if (m_MusicCheckBox.isChecked()){
			iTotal += gallery.getNumItems(ContentType.Music);
			lTotalWeight += gallery.getItemsWeight(ContentType.Music);
		}
		if (m_PhotoCheckBox.isChecked()){
			iTotal += gallery.getNumItems(ContentType.Photo);
			lTotalWeight += gallery.getItemsWeight(ContentType.Photo);
		}
		if (m_VideoCheckBox.isChecked()){
			iTotal += gallery.getNumItems(ContentType.Video);
			lTotalWeight += gallery.getItemsWeight(ContentType.Video);
		}
		if (m_DocsCheckBox.isChecked()){
			iTotal += gallery.getNumItems(ContentType.Document);
			lTotalWeight += gallery.getItemsWeight(ContentType.Document);
		}
		
		m_txtTotal.setText(String.valueOf(iTotal));
		m_txtTotalWeight.setText(Helper.getStringFromBytes(getContext(), lTotalWeight));
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null && data instanceof NodeMessage) {
			NodeMessage msg = (NodeMessage)data;
			// Only storage updates are handled; every other message is ignored.
			if (msg.messageType == NodeMessageType.VaultStorageDataUpdated) {
				long lTotalCapacity = vault.getStorageData().lCapacity;
				long lFree = vault.getStorageData().lCapacity - vault.getStorageData().lUsed;
				m_txtCapacity.setText(String.format(getContext().getString(R.string.backup_storage), Helper.getStringFromBytes(getContext(), lFree), Helper.getStringFromBytes(getContext(), lTotalCapacity)));
			}
		}
	}
}
