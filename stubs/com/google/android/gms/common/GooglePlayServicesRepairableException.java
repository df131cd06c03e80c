/* Stand-in for Google Play services (not served by any registry): Play services need an update or repair. */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
