/*
 * Converts between data type names and a bit mask in which contacts is bit 0x01 and groups is bit
 * 0x80, and tests whether one mask is contained in another.
 */
package com.torsavio.android.Scheduler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;

import java.util.Vector;

public final class SchedulerUtils {

	private SchedulerUtils() {
	}
	
	/**
	 * A null array gives 0, a repeated name sets the same bit again, and any name other than the
	 * two known ones aborts with an exception.
	 */
	public static int toDataTypeFlags(String[] dataTypes) throws SyncPlatformServiceException {
		int dataTypeFlags = 0;
		if (dataTypes != null) {
			for (String dataType : dataTypes) {
				if ("contacts".equals(dataType)) {
					dataTypeFlags |= 1;
				} else if ("groups".equals(dataType)) {
					dataTypeFlags |= 0x80;
				} else {
					throw new SyncPlatformServiceException(4);
				}
			}
		}
		return dataTypeFlags;
	}
	
	/**
	 * Names come out in a fixed order, contacts before groups, and other bits are ignored, so 0x81
	 * gives both names and 0x02 gives an empty array.
	 */
	public static String[] toDataTypeNames(int dataTypeFlags) {
		Vector<String> dataTypeNames = new Vector<String>();
		if ((dataTypeFlags & 1) > 0) {
			dataTypeNames.addElement("contacts");
		}
		if ((dataTypeFlags & 0x80) > 0) {
			dataTypeNames.addElement("groups");
		}
		String[] dataTypeNamesArray = new String[dataTypeNames.size()];
		dataTypeNames.copyInto(dataTypeNamesArray);
		return dataTypeNamesArray;
	}

	/**
	 * @return true if all flag bits are set in flags.
	 */
	public static boolean isSubsetOf(int flag, int flags) {
		return (flag & ~flags) == 0;
	}
}
