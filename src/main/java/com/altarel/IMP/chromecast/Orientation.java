package com.altarel.IMP.chromecast;

/**
 * Maps video rotation to and from degrees and cast receiver codes 0 to 3. UNDEFINED and ROTATED_0
 * share code 0 and 0 degrees, so code 0 is special-cased to ROTATED_0. Degrees or codes outside
 * the known values give UNDEFINED.
 */
public enum Orientation {
	UNDEFINED(0, 0), ROTATED_0(0, 0), 
	ROTATED_90(1, 90), 
	ROTATED_180(2, 180), 
	ROTATED_270(3, 270);

	private int mChromeCastCode;
	private int mDegrees;

	/**
	 * It's private instead of protected because the enums don't inherit.
	 */
	private Orientation(int chromeCastCode, int degrees) {
		mChromeCastCode = chromeCastCode;
		mDegrees = degrees;
	}

	public static Orientation fromDegrees(int degrees) {
		Orientation result = UNDEFINED;
		if (degrees == 0) {
			result = ROTATED_0;
		} else if (degrees == 90) {
			result = ROTATED_90;
		} else if (degrees == 180) {
			result = ROTATED_180;
		} else if (degrees == 270) {
			result = ROTATED_270;
		}
		return result;
	}

	public static Orientation fromChromeCastCode(int chromeCastCode) {
		if (chromeCastCode == 0) {
			return ROTATED_0;
		} else {
			// For example, code 2 finds ROTATED_180, while code 7 matches nothing and falls
			// through to UNDEFINED.
			for (Orientation or : values()) {
				if (or.getChromeCastCode() == chromeCastCode) {
					return or;
				}
			}
		}

		return UNDEFINED;
	}

	public final int getChromeCastCode() {
		return mChromeCastCode;
	}

}
