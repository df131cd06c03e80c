package com.torsavio.android.sync.glue.dao.mapping;

/**
 * Determines a restriction applied to an <code>AndroidDBMappingItem2</code> during the
 * synchronization between a SyncML record object and a corresponding Android
 * native entry.
 * 
 */
public class MappingRestriction {

    /**
     * Stays 0 until MappingProcessor.calculateColumnIndexes sets it to the restriction column's
     * position in the projection.
     */
    private int fColumnIndex;
    private String fColumnName;
    private String fValue;
    private boolean fAccessData;

    /**
     * MappingManager compares the value with String.equals, so it must match the column text
     * exactly. Setting accessData to true exempts the restriction from that cursor check.
     */
    public MappingRestriction(String columnName, String value, boolean accessData) {

	fColumnName = columnName;
	fValue = value;
	fAccessData = accessData;
    }

    /**
     * @return the name of the Android native column that should be checked for
     *         the restriction.
     */
    public String getColumnName() {
	return fColumnName;
    }

    /**
     * @return the value the column must be equal to; <code>null</code> means
     *         the column value must be <code>null</code>.
     */
    public String getValue() {
	return fValue;
    }

    /**
     * @return column index value in the result <code>Cursor</code> received when
     *         Contacts Provider's data queried by applying the item's SQL
     *         criteria.
     */
    public int getColumnIndex() {
	return fColumnIndex;
    }

    /**
     * @param columnIndex
     *            column index value in the result <code>Cursor</code> received
     *            when Contacts Provider's data queried by applying the item's
     *            SQL criteria.
     */
    public void setColumnIndex(int columnIndex) {
	fColumnIndex = columnIndex;
    }

    /**
     * @return <code>true</code> if the restriction is not checked against the
     *         columns of the read data cursor.
     */
    public boolean isAccessData() {
        return fAccessData;
    }
}
