/*
 * Declares an empty interface with no constants or methods.
 */
package com.bridato.syncdrive.android.ui.util;

public interface AutomationConstants {
}
