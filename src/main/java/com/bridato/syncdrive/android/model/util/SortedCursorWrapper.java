/*
 * Presents two cursors as one Cursor whose rows interleave by comparing one sort column, with
 * every row getter reading whichever wrapped cursor is selected. Navigation keeps the wrapped
 * positions summing to the merged position minus one: one cursor sits on the current row and the
 * other on the last row it gave up, or before its first. Each step moves both cursors, compares
 * their sort values, steps one back and records the other in usingFirstCursor. Column metadata and
 * the sort column index come from the first cursor only, so both cursors must share a column
 * layout.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.minonia.android.util.Log;

public class SortedCursorWrapper implements Cursor {

    /**
     * Picks the Cursor getter used to read the sort column; the boxed class of the value then
     * picks the comparison, and BLOB values never compare as greater or less.
     */
    public enum SortingColumnType {
        FIELD_TYPE_BLOB,
        FIELD_TYPE_FLOAT,
        FIELD_TYPE_INTEGER,
        FIELD_TYPE_LONG,
        FIELD_TYPE_STRING
    }
    
    /**
     * Package-visible and moved directly by the navigation methods; each wraps a caller's cursor,
     * so closing this object closes those too.
     */
    CursorWrapper firstCursor = null;

    CursorWrapper secondCursor = null;

    /**
     * Selects which wrapper every row getter reads; set by each compare step and by moveToLast.
     */
    private boolean usingFirstCursor = true;

    /**
     * Reset by every positioning call so moveToPosition can log how long a seek took.
     */
    private long lastMoveTime = System.currentTimeMillis();

    /**
     * Looked up in the first cursor only and then used for reads on both cursors.
     */
    private int columnIndex = -1;

    private boolean ascending = true;

    private SortingColumnType columnType;

    private Log log;
    
    /**
     * The counts are logged before the column lookup, so a missing sort column still leaves a log
     * line before the IllegalStateException.
     */
    public SortedCursorWrapper(Log log, Cursor firstCursor, Cursor secondCursor, String sortingColumnName, 
            SortingColumnType sortingColumnType, boolean isAscending) throws IllegalStateException {
        this.log = log;
        this.firstCursor = new CursorWrapper(firstCursor);
        this.secondCursor = new CursorWrapper(secondCursor);
        ascending = isAscending;
        this.log.verboseFormat("SortedCursorWrapper", "c{A, B}: {%d, %d}, s{n, t, d}: {%s, %s, %b}", firstCursor.getCount(), secondCursor.getCount(), sortingColumnName, sortingColumnType, isAscending);
        columnIndex = this.firstCursor.getColumnIndex(sortingColumnName);
        if(columnIndex < 0) {
            throw new IllegalStateException("can't find sorting column: " + sortingColumnName);
        }
        columnType = sortingColumnType;
    }
    
    public int getCount() {
        return firstCursor.getCount()+secondCursor.getCount();
    }

    /**
     * Returns null when the cursor is off a row, which the comparisons treat as a missing value
     * that always loses; otherwise boxes the value with the getter named by columnType.
     */
    private Object readSortingColumnValue(CursorWrapper cursor) {
        if (cursor.isAfterLast() || cursor.isBeforeFirst()) {
            log.error("SortedCursorWrapper", "readCurrentSortingColumnValue, wrapper {aL, bF}: {%b, %b}",cursor.isAfterLast(),cursor.isBeforeFirst());
            return null;
        }
        if(SortingColumnType.FIELD_TYPE_BLOB == columnType) {
            return cursor.getBlob(columnIndex);
        } else if(SortingColumnType.FIELD_TYPE_FLOAT == columnType) {
            return cursor.getFloat(columnIndex);
        } else if(SortingColumnType.FIELD_TYPE_INTEGER == columnType) {
            return cursor.getInt(columnIndex);
        } else if(SortingColumnType.FIELD_TYPE_STRING == columnType) {
            return cursor.getString(columnIndex);
        } else if(SortingColumnType.FIELD_TYPE_LONG == columnType) {
            return cursor.getLong(columnIndex);
        }
        return null;
    }

    /**
     * True when firstValue is at least secondValue, and also when only secondValue is null; a null
     * firstValue, values of different classes, or byte arrays give false. Strings compare ignoring
     * case, so "abc" against "ABC" gives true.
     */
    private boolean isGreaterOrEqual(Object firstValue, Object secondValue) {
        boolean result = false;
        if (firstValue != null) {
            if (secondValue == null) {
                result = true;
            } else {
                if (!firstValue.getClass().getName().equalsIgnoreCase(secondValue.getClass().getName())) {
                } else if (firstValue instanceof byte[]) {
                    log.error("SortedCursorWrapper", "value not comparable!");
                } else if (firstValue instanceof Float) {
                    if(((Float)firstValue).floatValue() >= ((Float)secondValue).floatValue()) {
                        result = true;
                    }
                } else if (firstValue instanceof Integer) {
                    if(((Integer)firstValue).intValue() >= ((Integer)secondValue).intValue()) {
                        result = true;
                    }
                } else if (firstValue instanceof String) {
                    if(((String)firstValue).compareToIgnoreCase((String)secondValue) >= 0) {
                        result = true;
                    }
                } else if (firstValue instanceof Long) {
                    if(((Long)firstValue).longValue() >= ((Long)secondValue).longValue()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mirror of isGreaterOrEqual for descending order, with the same null, class and byte-array
     * rules and the numeric and string tests reversed.
     */
    private boolean isLessOrEqual(Object firstValue, Object secondValue) {
        boolean result = false;
        if (firstValue != null) {
            if (secondValue == null) {
                result = true;
            } else {
                if (!firstValue.getClass().getName().equalsIgnoreCase(secondValue.getClass().getName())) {
                } else if (firstValue instanceof byte[]) {
                    log.error("SortedCursorWrapper", "value not comparable!");
                } else if (firstValue instanceof Float) {
                    if(((Float)firstValue).floatValue() <= ((Float)secondValue).floatValue()) {
                        result = true;
                    }
                } else if (firstValue instanceof Integer) {
                    if(((Integer)firstValue).intValue() <= ((Integer)secondValue).intValue()) {
                        result = true;
                    }
                } else if (firstValue instanceof String) {
                    if(((String)firstValue).compareToIgnoreCase((String)secondValue) <= 0) {
                        result = true;
                    }
                } else if (firstValue instanceof Long) {
                    if(((Long)firstValue).longValue() <= ((Long)secondValue).longValue()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Walks one row at a time from the current merged position to the target after normalising
     * both cursors and possibly jumping to the opposite end; it always returns true.
     */
    private boolean moveToPositionHelper(int position) {
        lastMoveTime = System.currentTimeMillis();
        // A cursor before its first row sends both back before their first rows, so the walk
        // merges from the head; a cursor past its end goes back onto its last row, so getPosition
        // sums real row indexes.
        if(firstCursor.isBeforeFirst() || secondCursor.isBeforeFirst()) {
            firstCursor.moveToPosition(-1);
            secondCursor.moveToPosition(-1);
        }
        if(firstCursor.isAfterLast()) {
            firstCursor.moveToLast();
        }
        if(secondCursor.isAfterLast()) {
            secondCursor.moveToLast();
        }
        int currentPosition = getPosition();
        int count = getCount();
        // At row 0 with a target nearer the end, both cursors jump to their last rows, merged
        // position count-1: with count 10 and target 7, 7 > 3, so the walk runs backward two rows
        // from 9.
        if(0 == currentPosition) {
            if(Math.abs(position) > Math.abs(count-position)) {
                firstCursor.moveToLast();
                secondCursor.moveToLast();
            }
        } else if((count-1) == currentPosition) {
            if(Math.abs(position-currentPosition) < Math.abs(count-position)) {
                firstCursor.moveToFirst();
                secondCursor.moveToFirst();
            }
        }
        if(getPosition() < position) {
            log.verboseFormat("SortedCursorWrapper", "moveToPositionHelper, move forward detected");
            // Both cursors on row 0 read as merged position 1, so both step to -1 and the forward
            // walk restarts from before-first, where moveToNext compares the two first rows.
            if(firstCursor.isFirst() && secondCursor.isFirst()) {
                firstCursor.moveToPrevious();
                secondCursor.moveToPrevious();                
            }
            while(getPosition() < position) {
                moveToNext();
            }
        } else {
            log.verboseFormat("SortedCursorWrapper", "moveToPositionHelper, move backward detected");
            // Both step past their ends so the first moveToPrevious compares the two last rows.
            if(firstCursor.isLast() && secondCursor.isLast()) {
                firstCursor.moveToNext();
                secondCursor.moveToNext();                
            }
            while(getPosition() > position) {
                moveToPrevious();
            }
        }
        return true;
    }
    
    /**
     * Targets outside 0..count-1 give false, an unchanged position is left alone with true, and 0
     * goes through moveToFirst instead of a walk.
     */
    public boolean moveToPosition(int position) {
        boolean result = true;
        lastMoveTime = System.currentTimeMillis();
        log.verboseFormat("SortedCursorWrapper", "-->moveToPosition.called, position: %d", position);
        if(getCount() > position && position >= 0) {
            if(getPosition() != position) {
                if(0 == position) {
                    result = moveToFirst();
                } else {
                    result = moveToPositionHelper(position);
                    log.verboseFormat("SortedCursorWrapper", "<--moveToPosition, t: %dms, {cPos, ePos, ASelected, APos, BPos}: {%d, %d, %b, %d, %d}", 
                            System.currentTimeMillis()-lastMoveTime,
                            getPosition(), position, 
                            usingFirstCursor, firstCursor.getPosition(), secondCursor.getPosition());
                }
            }
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * True only once both wrapped cursors are past their ends; one exhausted cursor alone does not
     * end the merged walk.
     */
    public boolean isAfterLast() {
        return firstCursor.isAfterLast() && secondCursor.isAfterLast();
    }

    /**
     * Runs after both cursors advanced: ascending keeps firstCursor as current when its value is
     * at least secondCursor's and steps secondCursor back, else the reverse; descending uses
     * isLessOrEqual. A null value, from a cursor that ran off its end, always loses, so the
     * exhausted cursor is the one stepped back.
     */
    private boolean moveToPreviousByValue(Object firstValue, Object secondValue) {
        if(ascending) {
            if(isGreaterOrEqual(firstValue, secondValue)) {
                usingFirstCursor = true;
                secondCursor.moveToPrevious();
            } else {
                usingFirstCursor = false;
                firstCursor.moveToPrevious();
            }
        } else {
            if(isLessOrEqual(firstValue, secondValue)) {
                usingFirstCursor = true;
                secondCursor.moveToPrevious();
            } else {
                usingFirstCursor = false;
                firstCursor.moveToPrevious();
            }
        }
        return true;
    }
    
    /**
     * Once one cursor is past its end only the other advances; otherwise both advance and
     * moveToPreviousByValue rewinds one, so the pair makes one net step.
     */
    public boolean moveToNext() {
        boolean result = false;
        if(secondCursor.isAfterLast() && 
                firstCursor.isAfterLast()) {
            result = false;
        } else if(secondCursor.isAfterLast()) {
            result = firstCursor.moveToNext();
        } else if(firstCursor.isAfterLast()) {
            result = secondCursor.moveToNext();
        } else {
            Object firstValue = null;
            if(firstCursor.moveToNext()) {
                firstValue = readSortingColumnValue(firstCursor);
            }
            Object secondValue = null;
            if(secondCursor.moveToNext()) {
                secondValue = readSortingColumnValue(secondCursor);
            }
            // If both values are null, both cursors are past their ends; this is logged as an
            // error and returns false.
            if (firstValue != null || secondValue != null) {
                result = moveToPreviousByValue(firstValue, secondValue);
            } else {
                log.error("SortedCursorWrapper", "moveToNext, both now reach afterLast");
                result = !isAfterLast();
            }
        }
        return result;
    }

    /**
     * With firstCursor on row 2 and secondCursor on row 1, five rows have been passed and the
     * merged index is 2 + 1 + 1 = 4; both before-first gives -1.
     */
    public int getPosition() {
        return firstCursor.getPosition()+secondCursor.getPosition()+1;
    }

	/**
	 * The offset is relative to the current position, before-first included. An out-of-range
	 * result returns false without moving.
	 */
	public boolean move(int offset) {
		boolean result = false;
		// From position 3, an offset of -2 targets row 1.
		offset += getPosition();
		log.verboseFormat("SortedCursorWrapper", "move, position: %d", offset);
		if (getCount() > offset && offset >= 0) {
			result = moveToPosition(offset);
		}
		return result;
	}

    /**
     * Both cursors go to row 0 and moveToPreviousByValue rewinds one of them to -1, giving merged
     * position 0; false only when both cursors are empty.
     */
    public boolean moveToFirst() {
        if(0 == firstCursor.getCount() && 0 == secondCursor.getCount()) {
            return false;
        }
        firstCursor.moveToFirst();
        secondCursor.moveToFirst();
        return moveToPreviousByValue(readSortingColumnValue(firstCursor),readSortingColumnValue(secondCursor));
    }

    /**
     * Both cursors end on their last rows, merged position count-1; ascending then selects
     * secondCursor when firstCursor's last value is at least secondCursor's, and firstCursor
     * otherwise.
     */
    public boolean moveToLast() {
        if(0 == firstCursor.getCount() && 0 == secondCursor.getCount()) {
            return false;
        }
        firstCursor.moveToLast();
        secondCursor.moveToLast();
        usingFirstCursor = ascending
                ? !isGreaterOrEqual(readSortingColumnValue(firstCursor), readSortingColumnValue(secondCursor))
                : !isLessOrEqual(readSortingColumnValue(firstCursor), readSortingColumnValue(secondCursor));
        return true;
    }

    /**
     * Runs after both cursors stepped back: ascending moves firstCursor forward again and selects
     * secondCursor when firstCursor's value is at least secondCursor's, else the reverse;
     * descending uses isLessOrEqual.
     */
    private boolean moveToNextByValue(Object firstValue, Object secondValue) {
        if(ascending) {
            if(isGreaterOrEqual(firstValue, secondValue)) {
                usingFirstCursor = false;
                firstCursor.moveToNext();
            } else {
                usingFirstCursor = true;
                secondCursor.moveToNext();
            }
        } else {
            if(isLessOrEqual(firstValue, secondValue)) {
                usingFirstCursor = false;
                firstCursor.moveToNext();
            } else {
                usingFirstCursor = true;
                secondCursor.moveToNext();
            }
        }
        return true;
    }

    /**
     * Once one cursor is before its first row only the other steps back; otherwise both step back
     * and moveToNextByValue returns one to where it was and selects the other.
     */
    public boolean moveToPrevious() {
        boolean result = false;
        if(secondCursor.isBeforeFirst() && 
                firstCursor.isBeforeFirst()) {
            result = false;
        } else if(secondCursor.isBeforeFirst()) {
            result = firstCursor.moveToPrevious();
        } else if(firstCursor.isBeforeFirst()) {
            result = secondCursor.moveToPrevious();
        } else {
            Object firstValue = null;
            if(firstCursor.moveToPrevious()) {
                firstValue = readSortingColumnValue(firstCursor);
            }
            Object secondValue = null;
            if(secondCursor.moveToPrevious()) {
                secondValue = readSortingColumnValue(secondCursor);
            }
            if (firstValue != null || secondValue != null) {
                result = moveToNextByValue(firstValue,secondValue);
            } else {
                log.error("SortedCursorWrapper", "moveToPrevious, both now reach BeforeFirst");
                result = !isBeforeFirst();
            }
        }
        return result;
    }

    public boolean isFirst() {
        return firstCursor.isFirst() && secondCursor.isFirst();
    }

    public boolean isLast() {
        return firstCursor.isLast() && secondCursor.isLast();
    }

    public boolean isBeforeFirst() {
        return firstCursor.isBeforeFirst() && secondCursor.isBeforeFirst();
    }

    /**
     * Column lookups come from firstCursor alone; the indexes they return are applied unchanged to
     * whichever cursor the row getters select.
     */
    public int getColumnIndex(String columnName) {
        return firstCursor.getColumnIndex(columnName);
    }

    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return firstCursor.getColumnIndexOrThrow(columnName);
    }

    public String getColumnName(int columnIndex) {
        return firstCursor.getColumnName(columnIndex);
    }

    public String[] getColumnNames() {
        return firstCursor.getColumnNames();
    }

    public int getColumnCount() {
        return firstCursor.getColumnCount();
    }

    /**
     * Each row getter reads the cursor chosen by usingFirstCursor at the last move.
     */
    public byte[] getBlob(int columnIndex) {
        return usingFirstCursor?firstCursor.getBlob(columnIndex):secondCursor.getBlob(columnIndex);
    }

    public String getString(int columnIndex) {
        return usingFirstCursor?firstCursor.getString(columnIndex):secondCursor.getString(columnIndex);
    }

    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        if(usingFirstCursor) {
            firstCursor.copyStringToBuffer(columnIndex, buffer);
        } else {
            secondCursor.copyStringToBuffer(columnIndex, buffer);
        }
    }

    public short getShort(int columnIndex) {
        return usingFirstCursor?firstCursor.getShort(columnIndex):secondCursor.getShort(columnIndex);
    }

    public int getInt(int columnIndex) {
        return usingFirstCursor?firstCursor.getInt(columnIndex):secondCursor.getInt(columnIndex);
    }

    public long getLong(int columnIndex) {
        return usingFirstCursor?firstCursor.getLong(columnIndex):secondCursor.getLong(columnIndex);
    }

    public float getFloat(int columnIndex) {
        return usingFirstCursor?firstCursor.getFloat(columnIndex):secondCursor.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) {
        return usingFirstCursor?firstCursor.getDouble(columnIndex):secondCursor.getDouble(columnIndex);
    }

    /**
     * Reads whichever cursor is selected.
     */
    public int getType(int columnIndex) {
        return usingFirstCursor?firstCursor.getType(columnIndex):secondCursor.getType(columnIndex);
    }

    public boolean isNull(int columnIndex) {
        return usingFirstCursor?firstCursor.isNull(columnIndex):secondCursor.isNull(columnIndex);
    }

    public void deactivate() {
        firstCursor.deactivate();
        secondCursor.deactivate();
    }

    /**
     * The AND short-circuits, so secondCursor is not requeried when firstCursor's requery returns
     * false.
     */
    public boolean requery() {
        return firstCursor.requery() && secondCursor.requery();
    }

    public void close() {
        firstCursor.close();
        secondCursor.close();
    }
    
    public boolean isClosed() {
        return firstCursor.isClosed() && secondCursor.isClosed();
    }

    /**
     * Registering on both cursors lets a change in either reach the same observer.
     */
    public void registerContentObserver(ContentObserver observer) {
        firstCursor.registerContentObserver(observer);
        secondCursor.registerContentObserver(observer);
    }

    public void unregisterContentObserver(ContentObserver observer) {
        firstCursor.unregisterContentObserver(observer);
        secondCursor.unregisterContentObserver(observer);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        firstCursor.registerDataSetObserver(observer);
        secondCursor.registerDataSetObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        firstCursor.unregisterDataSetObserver(observer);
        secondCursor.unregisterDataSetObserver(observer);
    }

    public void setNotificationUri(ContentResolver cr, Uri uri) {
        firstCursor.setNotificationUri(cr, uri);
        secondCursor.setNotificationUri(cr, uri);
    }

    public boolean getWantsAllOnMoveCalls() {
        return firstCursor.getWantsAllOnMoveCalls() && secondCursor.getWantsAllOnMoveCalls();
    }

	 /**
	  * On duplicate keys secondCursor's extras win because they are added last.
	  */
	 public Bundle getExtras() {
		 Bundle bundle = new Bundle();
		 bundle.putAll(firstCursor.getExtras());
		 bundle.putAll(secondCursor.getExtras());
		 return bundle;
	 }

	 public void setExtras(Bundle extras) {
	 }

	 public Bundle respond(Bundle params) {
		 return null;
	 }

	 public Uri getNotificationUri() {
		 return null;
	 }
}
