/*
 * Holds a byte size as a value in one ByteUnit and renders it as text. fromBytes picks the largest
 * unit whose rounded value stays under 1024. toString then formats the value by unit and by the
 * zeroed, promoted and rounded flags set afterwards.
 */
package com.bridato.syncdrive.android.model.util;

import java.text.DecimalFormat;

public class UnitValuePair {
    private final double value;
    ByteUnit unit;
    private boolean zeroed;
    private boolean promoted;
    private boolean rounded;

    public UnitValuePair(ByteUnit unit, double value) {
        this.unit = unit;
        this.value = value;
    }

    /**
     * Instantiates unit:value pair depending on size passed in bytes.
     * @param size in bytes;
     * @return the unit:value pair
     */
    public static UnitValuePair fromBytes(long size) {
        ByteUnit unit;
        double value;

        // Each step compares the rounded value, so 1048064 bytes is 1023.5 KB, rounds to 1024, and
        // becomes 1.0 MB rather than 1024 KB. KB values are whole numbers, while larger units keep
        // one decimal.
        if (1024.0 > size) {
            unit = ByteUnit.BYTES;
            value = size;
        } else {
            value = size / 1024.0;
            if (1024L > Math.round(value)) {
                unit = ByteUnit.KILO_BYTES;
                value = Math.round(value);
            } else {
                value = value / 1024.0;
                if (1024L > Math.round(value)) {
                    unit = ByteUnit.MEGA_BYTES;
                    value = Math.round(value * 10) / 10.0;
                } else {
                    value = value / 1024.0;
                    if (1024L > Math.round(value)) {
                        unit = ByteUnit.GIGA_BYTES;
                        value = Math.round(value * 10) / 10.0;
                    } else {
                        // Anything of 1024 GB or more stays in TB, with no further limit.
                        unit = ByteUnit.TERA_BYTES;
                        value = value / 1024.0;
                        value = Math.round(value * 10) / 10.0;
                    }
                }
            }
        }
        return new UnitValuePair(unit, value);
    }

    public final double getValue() {
        return value;
    }

    public final void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    /**
     * @return the unit
     */
    public final ByteUnit getUnit() {
        return unit;
    }

    public final double getConvertedValue() {
        // Multiplies the stored value back by the unit's conversion factor.
        return this.unit.getConversionUnit() * value;
    }

    @Override
    public String toString() {
        double localValue = value;
        String abbrv = unit.getAbbrv();
        // Promoted KB or byte values are shown as MB: 0 when zeroed is set, otherwise 1. For
        // example, 300 KB prints "1 MB".
        if (this.promoted && (ByteUnit.KILO_BYTES == this.unit
                || ByteUnit.BYTES == this.unit)) {
            localValue = this.zeroed ? 0 : 1;
            abbrv = ByteUnit.MEGA_BYTES.getAbbrv();
        }

        DecimalFormat df;
        if (this.rounded) {
            df = new DecimalFormat();
            localValue = Math.round(localValue);
        } else if (ByteUnit.KILO_BYTES == this.unit
                || ByteUnit.BYTES == this.unit) {
            df = new DecimalFormat();
        } else {
            // For MB and above, a value whose text ends in ".0" uses the default pattern and drops
            // the decimal, so 2.0 prints "2". Otherwise "#0.0" keeps one digit, so 2.5 prints
            // "2.5".
            String[] parts = String.valueOf(localValue).split("\\.");
            if (1 < parts.length) {
                if ("0".equals(parts[1])) {
                    df = new DecimalFormat();
                } else {
                    df = new DecimalFormat("#0.0");
                }
            } else {
                df = new DecimalFormat("#0.0");
            }
        }

        return df.format(localValue) + " " + abbrv;
    }

    public final void setZeroed(final boolean flag) {
        this.zeroed = flag;
        // Also turns promotion on, so zeroed only affects output through the promoted branch of
        // toString.
        this.promoted = true;
    }

    public final void setRounded(final boolean rounding) {
        this.rounded = rounding;
    }
}
