package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.datacodecs.versit.CollectionType;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.util.List;

/**
 * DataBaseFieldImpl fills only one of these payloads, and the others return null.
 */
public interface DataBaseField {

    int getType();

    String getText();

    byte[] getBytes();

    List<DataBaseField> getChildren();

    RecurrencePattern getRecurrence();

    VersitDate getDate();

    CollectionType getCollection();
}
