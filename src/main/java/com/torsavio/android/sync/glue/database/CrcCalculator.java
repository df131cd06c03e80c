package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

import java.util.List;

public class CrcCalculator {

	private ChecksumCalculation fCrcCalc = new AndroidContactCheckSumCalculator();

	/**
	 * The combineIntegersToLong method is a helper function which takes two 32
	 * bit integers and combines them into a 64 bit long number by placing the
	 * high order integer in the most significant bytes of the long, and the low
	 * order integer in the least significant bytes of the long.
	 * 
	 * @param pHighOrder
	 *            - high order integer
	 * @param pLowOrder
	 *            - low order integer
	 * @return long - 64 bit long value
	 */
	private static long combineIntegersToLong(int pHighOrder, long pLowOrder) {
		// Both halves are masked to 32 bits so a negative low value cannot fill the high half.
		// High 2 with low -1 gives 0x2FFFFFFFF, which is 12884901887.
		long result = (((long) pHighOrder) & 0xFFFFFFFFl) << 32
				| (pLowOrder & 0xFFFFFFFFl);

		return (result);
	}

	public boolean checkForPhotoItem(DBItem pCurrentItem) {
		List<DataBaseField> fields = pCurrentItem.getFields();

		for (DataBaseField field : fields) {
			// 501 = photo field
			if (501 == field.getFieldType()) {
				pCurrentItem.setPhotoexistance(true);
				pCurrentItem.setPhotoField(field);
				// Removal during iteration is safe only because the method returns at once. Only
				// the first photo field is moved out of the list.
				pCurrentItem.getFields().remove(field);
				return true;
			}
		}
		return false;
	}

	public long calculateGroupCRC(DBItem pCurrentItem, long oldCrcVersion)
			throws DataSnapshotException {

		long crc = pCurrentItem.getCrc();
		// A stored CRC of 0 counts as unset and is recomputed, so an item whose real CRC is 0 is
		// recomputed every time.
		if (0 == crc) {
			crc = fCrcCalc.calculate(pCurrentItem);
		}

		long calculatedCRC;

		// An old value of 0 means there is no earlier record. Otherwise the higher of the stored
		// and current versions is kept, so the version never goes backward.
		if (0 != oldCrcVersion) {
			int oldVersion = (int) (oldCrcVersion >> 32);
			if (oldVersion > pCurrentItem.getVersion()) {
				calculatedCRC = combineIntegersToLong(oldVersion, crc);
			} else {
				calculatedCRC = combineIntegersToLong(pCurrentItem.getVersion(), crc);
			}
		} else {
			calculatedCRC = combineIntegersToLong(pCurrentItem.getVersion(), crc);
		}
		return calculatedCRC;
	}

	public int calculatePhotoCrc(DBItem pCurrentItem) throws DataSnapshotException {
		return fCrcCalc.calculatePhotoField(pCurrentItem);
	}

	public long calculateContactCRC(DBItem pCurrentItem) throws DataSnapshotException {
		long crc = pCurrentItem.getCrc();
		if (0 == crc) {
			crc = fCrcCalc.calculate(pCurrentItem);
		}
		return crc;
	}

}
