/*
 * Declares an empty type with no fields or behaviour.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

public class DataToSend {
}
