/*
 * Persists a queue of files to back up in the "backupqueue" table of the database helper, with
 * each row tagged with the user decrypted from the stored vault credentials. Paths are URL-encoded
 * on write and decoded on read, so every path comparison encodes first. addEntityIfNotExists
 * decides whether a file must be queued, by insert or update, and getBackupQueueNewFiles returns
 * the rows still waiting. updateEntity and deleteEntity change rows afterwards. Each method holds
 * the helper's monitor around its database work, so callers synchronizing on the same helper
 * object take turns.
 */
package com.jalrorio.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norritix.core.Helper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

public class DBBackupQueue {

	public enum BackupStatus { New, Cancelled, Failed, Done }

	private HubDBHelper helper;
	private static final String TABLE_NAME="backupqueue";
	/**
	 * Null when no credentials are stored; then getBackupQueueNewFiles returns null, the other
	 * queries drop the user filter, and inserts store a null user.
	 */
	private String user=null;
	
	public DBBackupQueue(Context context)
	{
		helper=HubDBHelper.GetInstance(context);
	
		LoginDatabase db=new LoginDatabase(context);
		LoginInfo info=db.getCredentials(NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0"));
		if (info!=null)
			user=info.getDecryptedUser();
	}
	
	public ArrayList<BackupEntity> getBackupQueueNewFiles()
	{
		if (user==null)
			return null;
		
		ArrayList<BackupEntity> backupQueue=new ArrayList<BackupEntity>();

		synchronized(helper)
		{
			try
			{
				SQLiteDatabase db=helper.getReadableDatabase();

				String [] cols=new String []{"id", "path", "type","source", "status"};
				// Selects this user's rows that are New or Failed; sorting status descending
				// compares the names as text, so "New" rows come before "Failed" ones.
				String where="(status=\"" + BackupStatus.New.toString() + "\"" +
						" OR status=\"" + BackupStatus.Failed.toString() + "\")" +
						" AND user=?";

				Cursor cursor=db.query(TABLE_NAME, cols, where, new String[]{user}, null, null,  "status DESC");
				// When nothing matches, control falls through to close the cursor and returns
				// null, not an empty list.
				if (cursor.getCount()!=0)
				{
					if (cursor.moveToFirst())
					{
						while (!cursor.isAfterLast())
						{
							String sPath="";
							BackupEntity.BackupSource backupSrc=BackupEntity.BackupSource.Camera;
							ContentItem.ContentType type=ContentItem.ContentType.Undefined;
							BackupStatus status=DBBackupQueue.BackupStatus.New;
							int id=-1;

							int col=cursor.getColumnIndex("path");
							if (col!=-1)
								sPath=URLDecoder.decode(cursor.getString(col));
							Log.d("Jalrorio", "DBBackupQueue: Found path " + sPath);

							col=cursor.getColumnIndex("type");
							if (col!=-1)
								type=ContentItem.ContentType.valueOf(cursor.getString(col));

							col=cursor.getColumnIndex("source");
							if (col!=-1)
								backupSrc=BackupEntity.BackupSource.valueOf(cursor.getString(col));

							col=cursor.getColumnIndex("status");
							if (col!=-1)
								status=DBBackupQueue.BackupStatus.valueOf(cursor.getString(col));
								
							col=cursor.getColumnIndex("id");
							if (col!=-1)
								id=cursor.getInt(col);
							
							// Rows with an empty path are skipped.
							if (sPath.length()>0)
							{
								BackupEntity entity=new BackupEntity(sPath, type, backupSrc, status, id); 
								backupQueue.add(entity);
							}
							
							cursor.moveToNext();							
						}
						cursor.close();
						db.close();
						return backupQueue;
					}
				}
				cursor.close();
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On a failure the rows read so far are returned.
				return backupQueue;
			}
			return null;
		}
	}

	public boolean addEntityIfNotExists(BackupEntity entity)
	{
	    synchronized(helper)
		{
			try
			{
				SQLiteDatabase db=helper.getReadableDatabase();

			    String [] cols=new String []{"id", "status", "checksum"};
				// Encoded the same way addEntity stores it, so the comparison matches.
				String where="path=\"" + URLEncoder.encode(entity.GetPath()) + "\"";
				String [] whereArgs=null;
				if (user!=null)
				{
					where+=" AND user=?";
					whereArgs=new String []{user};
				}

				Cursor cursor=db.query(TABLE_NAME, cols, where, whereArgs, null, null,  null);
				if (cursor.getCount()!=0)
				{
					if (cursor.moveToFirst())
					{
						int col=cursor.getColumnIndex("id");
						// The entity takes the stored row's id so that updateEntity targets that
						// row.
						entity.setId(cursor.getLong(col));
						
						col=cursor.getColumnIndex("status");
						DBBackupQueue.BackupStatus status=DBBackupQueue.BackupStatus.valueOf(cursor.getString(col));
						if (status==BackupStatus.Done)
						{
							// The file is hashed only when the caller supplied no checksum.
							if (entity.getChecksum()==null || entity.getChecksum().length()<=0)
								entity.setChecksum(Helper.sha256File(entity.GetItem()));
							col=cursor.getColumnIndex("checksum");
							String checksum=cursor.getString(col);
							// A matching checksum means this content was already backed up, so
							// nothing is queued and false is returned.
							if (checksum.equals(entity.getChecksum()))
							{
								cursor.close();
								db.close();
								return false;
							}
							entity.setStatus(BackupStatus.New);
							// Cursor and database are closed before updateEntity opens the
							// writable database; its nested lock on the same helper is allowed
							// because Java monitors are reentrant.
							cursor.close();
							db.close();
							updateEntity(entity);							
							return true;
						}
						else
						{
							//not done yet: store as "new" in the queue
							entity.setStatus(BackupStatus.New);
							cursor.close();
							db.close();
							updateEntity(entity);
							// The row is stored as New, but the caller's entity gets back the
							// status that was read, e.g. Failed.
							entity.setStatus(status);
							return true;
						}
					}
					
				}
				cursor.close();
				db.close();
				// No row exists for this path and user, so one is inserted.
				addEntity(entity);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reached only after an exception.
			return false;
		}
	}

	public void addEntity(BackupEntity entity)
	{
		ContentValues values=new ContentValues();
		values.put("path", URLEncoder.encode(entity.GetPath()));
		values.put("type", entity.getType().toString());
		values.put("source", entity.GetSource().toString());
		values.put("status", entity.getStatus().toString());
		values.put("checksum", entity.getChecksum());
		values.put("user", user);

		synchronized(helper)
		{
			try
			{
				SQLiteDatabase db=helper.getWritableDatabase();
				long id=db.insert(TABLE_NAME, null, values);
				// SQLiteDatabase.insert returns -1 on failure, and that value becomes the entity's
				// id.
				entity.setId(id);
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void updateEntity(BackupEntity entity)
	{
		ContentValues values=new ContentValues();
		values.put("status", entity.getStatus().toString());
		values.put("checksum", entity.getChecksum());

		synchronized(helper)
		{
			try
			{
				SQLiteDatabase db=helper.getWritableDatabase();
				// Only status and checksum change; the row is matched by the id set by a query or
				// by insert.
				int changed=db.update(TABLE_NAME, values, "id=" + entity.getId(), null);
				// Zero means no row has that id, e.g. an id of -1; only a log line follows.
				if (changed==0)
				{
					Log.d("Jalrorio", "DBBackupQueue:updateEntity entity " + entity.GetPath() + " not changed");		
				}
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void deleteEntity(BackupEntity entity)
	{
	    synchronized(helper)
		{
			try
			{
				SQLiteDatabase db=helper.getWritableDatabase();
				// Deletes every row with this path, narrowed to the current user when one is
				// known.
				String where="path=\"" + URLEncoder.encode(entity.GetPath()) + "\"";
				String [] whereArgs=null;
				if (user!=null)
				{
					where+=" AND user=?";
					whereArgs=new String []{user};
				}

				db.delete(TABLE_NAME, where, whereArgs);
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public class MachineList extends ArrayList<Properties> {
		private static final long serialVersionUID = 1L;
	}
}
