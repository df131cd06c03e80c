/*
 * Declares an interface with no methods.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

public interface ImagePickerElement {
}
