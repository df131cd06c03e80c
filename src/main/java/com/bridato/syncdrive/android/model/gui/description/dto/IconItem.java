/*
 * Declares a final class with no members, so it holds no state and cannot be subclassed.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

public final class IconItem {
}
