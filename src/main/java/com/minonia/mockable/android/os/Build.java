package com.minonia.mockable.android.os;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the originally static {@link android.os.Build} information, essentially allowing us to mock static values.
 *
 * Functionally this is identical to {@link android.os.Build} in all respects. It is strongly recommended that for documentation of these
 * methods to check the original source rather than using the information here, so that it properly matches the class.
 */
@Singleton
public class Build {

	/**
	 * Instantiates a new Build.
	 *
	 */
	@Inject
	public Build() {
	}

	/** The manufacturer of the product/hardware.
	 *
	 */
	public static String getManufacturer() {
		// android.os.Build fields are set once when the class loads and do not change while the
		// process runs.
		return android.os.Build.MANUFACTURER;
	}

	/** The end-user-visible name for the end product.
	 *
	 */
	public static String getModel() {
		return android.os.Build.MODEL;
	}

	/** The name of the industrial design.
	 *
	 */
	public static String getDevice() {
		return android.os.Build.DEVICE;
	}
	
	/** The name of the overall product.
	 *
	 */
	public static String getProduct() {
		return android.os.Build.PRODUCT;
	}

	/** The user-visible version string.
	 *
	 */
	public static String getVersionRelease() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Checks if the platform this code is running on is Oreo or later (Android 8+).
	 * @return true, if the platform is Oreo (Android 8) or later.
	 */
	public final boolean isOreoOrLater() {
		// O is API level 26, so this is true for SDK_INT 26 and above and false for 25. Unlike the
		// static getters, it is an instance method, so an injected mock can stub it.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
	}
	
	/** The SDK version of the software currently running on this device.
	 *
	 */
	public static int getSdkInt() {
		// Compare this int against VERSION_CODES constants; getVersionRelease returns a display
		// string and is not suited to numeric comparison.
		return android.os.Build.VERSION.SDK_INT;
	}

}
