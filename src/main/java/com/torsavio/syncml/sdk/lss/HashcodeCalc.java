/*
 * Implements the checksum contract by passing the item's field list to hashFields and its photo
 * field alone to hashField. The filtering and recursion of hashFields therefore apply only to the
 * full checksum.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DBItem;

public class HashcodeCalc implements ChecksumCalculation {

    @Override
    public int calculate(DBItem item) throws DataSnapshotException {
        return HashCalculator.hashFields(item.getFields());
    }

    @Override
    public int calculatePhotoField(DBItem item) throws DataSnapshotException {
        return HashCalculator.hashField(item.getPhotoField());
    }
}
