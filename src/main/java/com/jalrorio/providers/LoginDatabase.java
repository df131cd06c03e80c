/*
 * Stores per-node login rows in the credentials table through the shared HubDBHelper and reads
 * them back. Every method locks on the helper object, opens a database, runs one query or write
 * and closes it again, so calls on the same helper from different threads do not overlap. The user
 * and password columns hold the encoded text kept by LoginInfo: getCredentials loads it without
 * decoding, and saveCredentials writes it exactly as held. iterateList reads only rows whose user
 * starts with WIFI: and keeps those machines the activity singleton reports as known or visible.
 */
package com.jalrorio.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norritix.NorriTixActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class LoginDatabase
{	
	private static final String TABLE_NAME = "credentials";
	
	private HubDBHelper helper;
	
	public LoginDatabase(Context context)
	{
		helper = HubDBHelper.GetInstance(context);
	}
	
	/**
	 * Simulate list of machine with list of properties. Properties contains :-
	 * name Machine name
	 * authorized whether access has been secured
	 * 
	 */
	public class MachineList extends ArrayList<Properties> {
		private static final long serialVersionUID = 1L;	
	};
	 
	/**
	 * The whole list is built before the iterator is returned, so callers walk a snapshot; on a
	 * database error the rows gathered so far are returned, possibly none.
	 */
	public Iterator<Properties> iterateList()
	{		
		Properties m ;
		MachineList ml = new MachineList();
		synchronized (helper)
		{
			
			try {
				SQLiteDatabase database = helper.getReadableDatabase();
				String[] projection = new String[]{"node", "user", "password" };
				// The LIKE pattern selects users that begin with WIFI:, the same five characters
				// cut off below, so WIFI:den gives the name den.
				String whereClause = "user like 'WIFI:%'";
				Cursor cursor = database.query(TABLE_NAME, projection, whereClause, null, null, null, null);
				if (cursor.getCount()!=0)
				{
					if (cursor.moveToFirst())
					{
						int columnIndex;
						String id ;
						while (!cursor.isAfterLast())
						{
							m =  new Properties();
							columnIndex = cursor.getColumnIndex("user");
							if (columnIndex!=-1)
							{
								String s = cursor.getString(columnIndex);
								// strip the "WIFI:" prefix
								m.setProperty("name","" + s.substring(5));
							}
							columnIndex = cursor.getColumnIndex("password");
							if (columnIndex!=-1)
							m.setProperty("authorized", cursor.getString(columnIndex).equals("NO") ? "NO" : "YES" );
							id = null;
							columnIndex = cursor.getColumnIndex("node");
							if (columnIndex!=-1)
							{
								id = cursor.getString(columnIndex);
								m.setProperty("id", id);
							}
							// do not add inactive machines
							boolean eligible = false;
							// Without an activity singleton no row is eligible, so the list comes
							// back empty.
							if (NorriTixActivity.singletone != null)
								if (NorriTixActivity.singletone.nodeExists(id)!=null || NorriTixActivity.singletone.machineVisible(id))
									eligible = true;
							if (eligible)
								ml.add(m);
							cursor.moveToNext();
						}
					}
				}
				cursor.close();
				database.close();			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ((ArrayList<Properties>)ml).iterator();
	}

	/**
	 * Returns null when no row matches node; only the first matching row is read, and its values
	 * stay in stored encoded form.
	 */
	public LoginInfo getCredentials(String node)
	{
		LoginInfo info = null;
		synchronized (helper){
			try {
				SQLiteDatabase database = helper.getReadableDatabase();
				String[] projection = new String[]{"user", "password" };
				Cursor cursor = database.query(TABLE_NAME, projection, "node=?", new String[]{String.valueOf(node)}, null, null, null);
				if (cursor.getCount()!=0)
				{
					if (cursor.moveToFirst())
					{
						info = new LoginInfo();				
						info.setNode(node);
						int columnIndex = cursor.getColumnIndex("user");
						if (columnIndex!=-1)
							info.setEncryptedUser(cursor.getString(columnIndex));
						columnIndex = cursor.getColumnIndex("password");
						if (columnIndex!=-1)
							info.setEncryptedPassword(cursor.getString(columnIndex));
					}
				}
				cursor.close();
				database.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	public void saveCredentials(LoginInfo info)
	{
		Log.d("Jalrorio","saveCredentials for "+info.getNode());
		// This lookup takes and releases the lock on its own before the write below, so the
		// existence check and the write are not one atomic step.
		boolean bAdd = (getCredentials(info.getNode())==null);
		ContentValues values = new ContentValues();
		values.put("node",info.getNode());
		values.put("user",info.getUser());
		values.put("password",info.getPassword());
		synchronized (helper){
			try {
				SQLiteDatabase database = helper.getWritableDatabase();

				// A new node gets an insert; otherwise every row with this node is updated.
				if (bAdd)
					database.insert(TABLE_NAME, null, values);
				else
					database.update(TABLE_NAME, values, "node=?", new String[]{String.valueOf(info.getNode())});

				database.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteCredentials(LoginInfo info)
	{
		Log.d("Jalrorio","deleteCredentials for "+info.getNode());
		synchronized (helper){
		try {
			SQLiteDatabase database = helper.getWritableDatabase();

			// Removes every row for this node; when none matches, nothing happens.
			database.delete(TABLE_NAME, "node=?", new String[]{String.valueOf(info.getNode())});

			database.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}	
	
}
