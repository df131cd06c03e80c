package com.torsavio.android.sync.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

/**
 * This module implements a set of sync manager permissions.
 */
public final class Permissions {

	/**
	 * Checked with checkCallingOrSelfPermission, so a call from this app's own process passes as
	 * well as an external caller that holds it.
	 */
	public static final String READ_WRITE_PROVIDERS = "com.brinotix.mediamanager.CLOUD_PERMISSION";

	public static final String RECEIVE_NOTIFICATIONS = "com.minonia.android.sync.permission.RECEIVE_NOTIFICATIONS";

	private Permissions() {
		super();
	}

	/**
	 * Checks whether the specified permission is not denied to the caller
	 * and whether the calling UID belongs to the package of the given context.
	 */
	public static boolean checkSignedAndSelfCall(Context context, String permission) {
		final boolean rc;
		if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission(permission)) {
			rc = false;
		} else {
			final String ourPackage = context.getPackageName();
			final String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
			if (packages == null || packages.length == 0) {
				rc = false;
			} else {
				boolean signed = false;
				for (final String package1 : packages) {
					if (ourPackage.equals(package1)) {
						signed = true;
						break;
					}
				}
				rc = signed;
			}
		}
		return rc;
	}

	/**
	 * Throws a SecurityException if a particular permission has not
	 * been granted.
	 */
	public static void checkPermission(Context context, String permission) {
		if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException(String.format("Permission denial: writing to secure settings requires %1$s", permission));
		}
	}

}
