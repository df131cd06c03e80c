/*
 * Binary size units, each with a display abbreviation and its size in bytes; TERA_BYTES uses long
 * literals because 1024^4 overflows int, while 1024^3 still fits.
 */
package com.bridato.syncdrive.android.model.util;

public enum ByteUnit {
    BYTES("b", 1), KILO_BYTES("KB", 1024), MEGA_BYTES("MB", 1024 * 1024), GIGA_BYTES(
            "GB", 1024 * 1024 * 1024), TERA_BYTES("TB", 1024l * 1024l * 1024l * 1024l);

    private long   mConvUnit;

    private String mUnit;

    ByteUnit(String unit, long convUnit) {
        this.mUnit = unit;
        mConvUnit = convUnit;
    }

    public final String getAbbrv() {
        return mUnit;
    }

    public final long getConversionUnit() {
        return mConvUnit;
    }
}
