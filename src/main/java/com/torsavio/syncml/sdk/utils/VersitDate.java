/*
 * Pairs a point in time with a flag saying whether it is written as UTC or local time;
 * VersitDateFormat reads the flag when formatting and sets it when parsing.
 */
package com.torsavio.syncml.sdk.utils;

import java.util.Date;

public class VersitDate extends Date
{

    private boolean isUTC;

    public VersitDate(Date date, boolean isUTC)
    {
        this(date.getTime(), isUTC);
    }

    public VersitDate(long date, boolean isUTC)
    {
        super(date);
        this.isUTC = isUTC;
    }

    public boolean isUTC()
    {
        return isUTC;
    }

    /**
     * Adds the constants Boolean.hashCode uses, so equal times with different flags hash
     * differently.
     */
    public int hashCode()
    {
        int hash = 31 * super.hashCode();
        int utcHash;
        if (isUTC)
            utcHash = 1231;
        else
            utcHash = 1237;
        return hash + utcHash;
    }

    /**
     * True only for an object of exactly this class with the same millisecond time and the same
     * UTC flag.
     */
    public boolean equals(Object o)
    {
        boolean flag;
        if (this == o)
            flag = true;
        else
        if (!super.equals(o))
            flag = false;
        else
            if (getClass() != o.getClass())
                flag = false;
            else
        {
            VersitDate versitdate = (VersitDate)o;
            if (isUTC != versitdate.isUTC)
                flag = false;
            else
                flag = true;
        }
        return flag;
    }
}
