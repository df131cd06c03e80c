/*
 * Produces the integer checksums the snapshot compares to spot added or changed contacts.
 * HashCalculator computes one over all of an item's fields and a separate one over its photo field
 * alone, so a photo change can be told apart from a field change.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.lss.HashCalculator;

/**
 * The class used to check if a contact has been added, modified
 */
public class AndroidContactCheckSumCalculator implements ChecksumCalculation {

    @Override
    public int calculate(DBItem contact) throws DataSnapshotException {
        return HashCalculator.hashFields(contact.getFields());
    }

    @Override
    public int calculatePhotoField(DBItem contact) throws DataSnapshotException {
        return HashCalculator.hashField(contact.getPhotoField());
    }

}
