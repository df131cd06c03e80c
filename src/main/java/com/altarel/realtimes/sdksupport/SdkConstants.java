/*
 * Shared constants: an empty string set, messages keyed by numeric result code, and an
 * external-storage message directory with a start-up file inside it.
 */
package com.altarel.realtimes.sdksupport;

import android.os.Environment;
import android.util.SparseArray;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The RealTimes Player SDK constants.
 */
public class SdkConstants {

    public static final Set<String> emptyStrings = new HashSet<String>(Arrays.asList(new String[0]));
    /**
     * Filled once in the static block; code 1 has no entry, so get(1) returns null.
     */
    public static SparseArray<String> errorMessages = new SparseArray<String>();

    static {
        errorMessages.put(0, "RealTimes player cancelled");
        errorMessages.put(2, "Uri format not recognized");
        errorMessages.put(3, "SDK version not supported");
        errorMessages.put(4, "Invalid or usupported API key");
        errorMessages.put(5, "Invalid parameters passed from the SDK");
        errorMessages.put(6, "Expecting client credentials (e.g.: For cloud access)");
        errorMessages.put(7, "Expecting Story to be played in RealTimes Player");
        errorMessages.put(8, "Error while returning from RealTimes Player");
    }


    /**
     * Resolved once at class load from the external storage root.
     */
    public static final File messageDir = new File(Environment.getExternalStorageDirectory(), "RealPlayer/Msg/");

    // start-up file
    public static final File startFile = new File(messageDir, ".start.dat");
}
