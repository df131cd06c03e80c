/*
 * Marker interface that declares no constants or methods.
 */
package com.bridato.syncdrive.android.ui.printshop;

public interface LocalyticsConstants {
}
