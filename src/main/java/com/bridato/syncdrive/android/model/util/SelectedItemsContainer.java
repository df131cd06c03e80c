/*
 * Declares an empty class with no fields or methods.
 */
package com.bridato.syncdrive.android.model.util;

public class SelectedItemsContainer {

}
