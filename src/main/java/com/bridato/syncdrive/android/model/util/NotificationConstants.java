/*
 * An empty interface that declares no constants or methods.
 */
package com.bridato.syncdrive.android.model.util;

public interface NotificationConstants {
}
