/*
 * Contract for computing an integer checksum of a database item and of its photo field.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DBItem;

public interface ChecksumCalculation {
    int calculate(DBItem item) throws DataSnapshotException;

    int calculatePhotoField(DBItem item) throws DataSnapshotException;
}
