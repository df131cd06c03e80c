/*
 * Holds one backup job: its path, content type, source, status, failure count, checksum and
 * new-file flag. It is built either from a ContentItem, with path and type read from the item, or
 * from stored values with no item attached. Only the constructor that takes a source hashes the
 * file. equals matches entities by id when both ids are set, and by path otherwise.
 */
package com.jalrorio.providers;

import com.norritix.core.Helper;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.DBBackupQueue.BackupStatus;

public class BackupEntity {
	public enum BackupSource {Camera, ManualBackup};
	
	protected long m_id;

	protected String m_sPath;
	ContentType m_type;
	protected ContentItem m_pItem;
	protected BackupStatus m_status = BackupStatus.New;
	protected BackupSource m_source;
	/**
	 * Only increaseNumOfFailures changes this; nothing here resets it.
	 */
	protected int numOfFailures = 0;
	protected String m_checksum = "";
	
	/**
	 * SetExisting stores the inverse of its argument, so SetExisting(true) makes IsNewFile false.
	 */
	protected boolean m_bNewFile = true;
	
	/**
	 * Leaves m_id at 0 and m_checksum at its initial value.
	 */
	public BackupEntity(ContentItem item){
		m_pItem = item;
		m_sPath = m_pItem.getUri();
		m_source = BackupSource.ManualBackup;
		m_type = item.getContentType();
		m_status = BackupStatus.New;
	}
	
	public BackupEntity(ContentItem item, BackupSource source){
		m_pItem = item;
		m_sPath = m_pItem.getUri();
		m_source = source;
		m_type = item.getContentType();
		m_status = BackupStatus.New;
		
		m_checksum = Helper.sha256File(item);
	}
	
	/**
	 * No item is attached, so GetItem returns null until SetItem is called; the checksum is not
	 * computed.
	 */
	public BackupEntity(String sPath, ContentType type, BackupSource source, BackupStatus status, int id){
		m_pItem = null;
		m_sPath = sPath;
		m_source = source;
		m_type = type;
		m_status = status;
		
		m_id = id;
	}

	public ContentItem GetItem(){
		return m_pItem;
	}
	
	public String GetPath(){
		return m_sPath;
	}
	
	public BackupSource GetSource(){
		return m_source;
	}
	
	public boolean IsNewFile(){
		return m_bNewFile;		
	}
	
	public ContentType getType(){
		return m_type;
	}
	
	public BackupStatus getStatus(){
		return m_status;
	}
	
	public long getId(){
		return m_id;
	}
	public void setId(long id){
		m_id = id;
	}
	
	public void setStatus(BackupStatus status){
		m_status = status;
	}
	
	public void SetExisting(boolean bExisting){
		m_bNewFile = !bExisting;			
	}
	
	public String getChecksum(){
		return m_checksum;
	}

	public void setChecksum(String checksum) {
		this.m_checksum = checksum;
	}

	public int getNumOfFailures(){
		return numOfFailures;
	}
	
	public void increaseNumOfFailures(){
		numOfFailures++;
	}
	
	/**
	 * Path and type are read again from the new item so they stay consistent with it; a null item
	 * throws NullPointerException.
	 */
	public void SetItem(ContentItem item){
		m_pItem = item;
		m_sPath = m_pItem.getUri();
		m_type = m_pItem.getContentType();
	}
	
	public boolean IsManualBackup(){
		return m_source==BackupSource.ManualBackup;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof BackupEntity))
			return false;
		
		BackupEntity other = (BackupEntity) obj;
		
		// ids must match when both are set; paths must match in any case
		if( ! (m_id != -1 && other.m_id != -1) || (m_id == other.m_id) ) { 
			if (m_sPath == null) {
				if (other.m_sPath != null)
					return false;
			} else if (!m_sPath.equals(other.m_sPath))
				return false;
		}
		else
			return false;
		return true;
	}
}
