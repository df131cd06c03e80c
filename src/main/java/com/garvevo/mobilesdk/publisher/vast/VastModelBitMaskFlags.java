/*
 * Empty class; it declares no flag constants, fields or methods at all.
 */
package com.garvevo.mobilesdk.publisher.vast;

public class VastModelBitMaskFlags {

}
