/*
 * Converts between maps keyed by MediaProperty and SQLite storage, driven by each Column's
 * typeCode: 0 String, 1 Integer, 2 Long, 3 Double, 4 Float, 5 URL stored as its spec text, 6 Date
 * stored as epoch milliseconds, 7 byte array. toContentValues builds rows for insert or update
 * through putValue, and toSqlLiteral renders one value as SQL text. readValues and getRowId read
 * cursor rows back, and sampleUrls picks evenly spaced URLs from a one-column cursor. No state is
 * kept between calls.
 */
package com.altarel.IMP.medialibrary.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless class that reads/writes properties to/from SQL.
 */
public final class SqlMapper {

    // ======================================================================================================================
    public static ContentValues toContentValues(Map<MediaProperty, Object> properties, long id, Table table) {
        // By default every column whose property has no value gets NULL, so an update clears the
        // fields that are absent from the map.
        return SqlMapper.toContentValues(properties, id, table, true);
    }

    // ======================================================================================================================
    public static ContentValues toContentValues(Map<MediaProperty, Object> properties, long id, Table table, boolean saveMissing) {
        Column[] columns = table.columns;
        ContentValues values = new ContentValues(columns.length);

        for (int i = 0; i < columns.length; ++i) {
            Column column = columns[i];
            String columnName = column.name;

            MediaProperty property = column.property;
            Object propertyValue = properties.get(property);

            // A missing or null value either becomes an explicit NULL or, when saveMissing is
            // false, leaves the column out, so an update keeps its stored value.
            if (propertyValue != null) {
                // Put value in values
                SqlMapper.putValue(propertyValue, values, column);
            } else if (saveMissing) {
                values.putNull(columnName);
            }
        }

        // This runs after the loop, so a nonzero id overrides whatever the id column got from the
        // map. An id of 0 means no id is supplied.
        if (id != 0) {
            values.put(DatabaseSchema.idProperty.getName(), id);
        }

        return values;
    }

    // ======================================================================================================================
    public static String toSqlLiteral(Object propertyValue, Column column) {
        String columnName = column.name;
        MediaProperty property = column.property;

        // Strings and URL specs are quoted and escaped. Numbers go in as their decimal text, dates
        // as their millisecond count and byte arrays as a hex blob literal.
        switch (column.typeCode) {
            case 0:
                return DatabaseUtils.sqlEscapeString((String) propertyValue);
            case 1:
                return String.valueOf(propertyValue);
            case 2:
                return String.valueOf(propertyValue);
            case 3:
                return String.valueOf(propertyValue);
            case 4:
                return String.valueOf(propertyValue);
            case 5:
                return DatabaseUtils.sqlEscapeString(((URL) propertyValue).getSpec());
            case 6:
                return String.valueOf(((Date) propertyValue).getTime());
            case 7:  // BLOB
                return SqlMapper.toBlobLiteral((byte[]) propertyValue);
        }

        // Reached for any type code outside 0 to 7, including the -1 of name-only columns.
        throw new IllegalArgumentException("P -> SQL failed: <" + columnName + ", " + property + ", " + propertyValue.getClass().getName());
    }

    // ======================================================================================================================
    private static String toBlobLiteral(byte[] bytes) {
        // A null array becomes the SQL keyword NULL. Otherwise each byte is masked to 0-255 and
        // written as two uppercase hex digits, so {0x0A, 0xFF} gives X'0AFF'.
        if (bytes == null) {
            return "NULL";
        }
        // Room for two digits per byte plus the three characters X, opening quote and closing
        // quote.
        StringBuilder sb = new StringBuilder(bytes.length * 2 + 3);
        sb.append("X'");
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.append('\'').toString();
    }

    // ======================================================================================================================
    private static void putValue(Object propertyValue, ContentValues values, Column column) {
        String columnName = column.name;
        MediaProperty property = column.property;

        // Each cast must match the value's runtime class, so a Long in an Integer column fails
        // with ClassCastException rather than being converted.
        switch (column.typeCode) {
            case 0:
                values.put(columnName, (String) propertyValue);
                break;
            case 1:
                values.put(columnName, (Integer) propertyValue);
                break;
            case 2:
                values.put(columnName, (Long) propertyValue);
                break;
            case 3:
                values.put(columnName, (Double) propertyValue);
                break;
            case 4:
                values.put(columnName, (Float) propertyValue);
                break;
            case 5: // URL
                values.put(columnName, ((URL) propertyValue).getSpec());
                break;
            case 6: // date
                values.put(columnName, ((Date) propertyValue).getTime());
                break;
            case 7:  // BLOB
                values.put(columnName, (byte[]) propertyValue);
                break;
            default:
                throw new IllegalArgumentException("P -> SQL failed: <" + columnName + ", " + property + ", " + propertyValue.getClass().getName());
        }
    }

    // ======================================================================================================================
    public static Map<MediaProperty, Object> newPropertyMap(Cursor cursor, Table table) {
        int columnCount = cursor.getColumnCount();
        // Sizes the map for every column except the primary key, which readValues returns instead
        // of storing: 5 columns give 4, and 0 stays 0.
        int startSize = (columnCount > 0) ? columnCount - 1 : columnCount;  // minus one for the PK
        return new HashMap<MediaProperty, Object>(startSize);
    }

    // ======================================================================================================================
    public static long getRowId(Cursor cursor) {
        long id = 0;
        if (cursor != null) {
            String id_name = DatabaseSchema.idProperty.getName();
            // getColumnIndex gives -1 when the cursor lacks the id column, and the result then
            // stays 0, as it does for a null cursor.
            int id_index = cursor.getColumnIndex(id_name);
            if (id_index >= 0) {
                id = cursor.getLong(id_index);
            }
        }
        return id;
    }

    // ======================================================================================================================
    public static long readValues(Cursor cursor, Map<MediaProperty, Object> properties, Table table) {
        long id = 0;
        // Fills properties from the cursor's current row and returns its id. The cursor must
        // already be positioned, and the table's columns must match the cursor's column order,
        // since index i is used for both.
        Column columns[] = table.columns;

        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();

            // Read each column
            int i = -1;
            for (String columnName : columnNames) {
                ++i;
                // Get the column; assumes the query and the columns are in the same order
                Column column = columns[i];
                MediaProperty property = column.property;
                
                // The id column is returned, not put in the map.
                if (column.isRowId) {
                    id = cursor.getLong(i);
                } else {
                    // Read value
                    switch (column.typeCode) {
                        case 0: {
                            String v = cursor.getString(i);
                            if (v != null) {
                                properties.put(property, v);
                            }
                            break;
                        }
                        case 1: {
                            Integer v = cursor.getInt(i);
                            // Zero counts as no value for numbers and dates, so a property saved
                            // as 0, or a Date at the epoch, comes back missing from the map.
                            if (v != 0) {
                                properties.put(property, v);
                            }
                            break;
                        }
                        case 2: {
                            Long v = cursor.getLong(i);
                            if (v != 0) {
                                properties.put(property, v);
                            }
                            break;
                        }
                        case 3: {
                            Double v = cursor.getDouble(i);
                            if (v != 0) {
                                properties.put(property, v);
                            }
                            break;
                        }
                        case 4: {
                            Float v = cursor.getFloat(i);
                            if (v != 0) {
                                properties.put(property, v);
                            }
                            break;
                        }
                        case 5: {  // URL
                            String v = cursor.getString(i);
                            if (v != null) {
                                // The URL is rebuilt from the spec text that putValue stored.
                                properties.put(property, new URL(v));
                            }
                            break;
                        }
                        case 6: { // date
                            // Convert Date from long
                            Long v = cursor.getLong(i);
                            if (v != 0) {
                                properties.put(property, new Date(v));
                            }
                            break;
                        }
                        case 7: {  // BLOB
                            byte[] v = cursor.getBlob(i);
                            if (v != null) {
                                properties.put(property, v);
                            }
                            break;
                        }
                        default:
                            throw new IllegalArgumentException("SQL -> P failed: <" + columnName + ", " + property + ", " + column.typeCode);
                    }
                }
            }
        }

        return id;
    }

    // ======================================================================================================================
    // take a sampling of approximately X equally-spaced values, 0 index, and last index
    public static List<URL> sampleUrls(Cursor cursor, int desiredCount) {
        // The list may hold fewer than desiredCount URLs, because rows whose first column is null
        // are skipped. A null cursor or a count below 1 gives an empty list.
        List<URL> urls = new ArrayList<URL>(desiredCount);

        // only works for one column
        if (cursor != null && desiredCount > 0) {
            String columnValue;

            int count = cursor.getCount();


            // For example, 10 rows and a desired count of 4 give a spacing of (10 - 1) / (4 - 1) =
            // 3, which visits rows 0, 3, 6 and 9.
            int distance = (desiredCount > 1) ? (count - 1) / (desiredCount - 1) : count;
            // The spacing falls back to 1 when there are fewer rows than requested, so every row
            // is visited. A desired count of 1 makes the spacing equal the row count, so only the
            // first row is taken.
            distance = (distance > 0) ? distance : 1;

            for (int offset = 0; offset < count; offset = offset + distance) {
                if (offset == 0) {
                    cursor.moveToFirst();
                } else if ((offset + distance) < count) {
                    cursor.moveToPosition(offset);
                } else {
                    cursor.moveToLast();
                }

                // Only column 0 is read, as text, and turned into a URL.
                columnValue = cursor.getString(0);
                if (columnValue != null) {
                    urls.add(new URL(columnValue));
                }
            }
        }

        return urls;
    }
}
