package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DBItem;

/**
 * Static DBItem checks only; the private constructor blocks instantiation.
 */
public final class EnumUtil {

	private EnumUtil() {
		
	}
	/**
	* @return boolean
	*         return true - for the item records which have been added as a new item
	*         (modification value 1).
	*/		
	
	public static boolean isItemAdded(DBItem dbItem)
	{
		return 1 == dbItem.modification();
	}

}
