/*
 * Restore periods from ALL to TWO_YEARS, each holding the string resource id used as its label in
 * the range list.
 */
package com.bridato.syncdrive.android.ui.restore;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;

/**
 * Model info for restore time ranges
 */
public enum RestoreTimeRangeType implements Constants {

	ALL(R.string.lV),
	MONTH(R.string.ma),
	THREE_MONTHS(R.string.lY),
	SIX_MONTHS(R.string.lZ),
	YEAR(R.string.mb),
	TWO_YEARS(R.string.lX);

	private int labelResourceId;

	RestoreTimeRangeType(int labelResourceId) {
		this.labelResourceId = labelResourceId;
	}

	public final int getLabelResourceId() {
		return labelResourceId;
	}

}
