/*
 * Looks up a video's dates in the MediaStore by its file path and returns the earliest positive
 * one in milliseconds, or throws IllegalArgumentException when there is none.
 */
package com.bridato.syncdrive.android.model.timeline;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaStoreDateHelper {

    private final ContentResolver contentResolver;
    private final Log log;

    @Inject
    MediaStoreDateHelper(ContentResolver contentResolver, Log log) {
        this.contentResolver = contentResolver;
        this.log = log;
    }
    
    public final long findDateFromMediaStore(final String filePath) throws IllegalArgumentException {
        long earliestValidDate = 0;
        
        Cursor cursor = null;
        try {
            // The order matters because the loop below treats index 0 as milliseconds and the rest
            // as seconds, so DATE_TAKEN must stay first.
            String[] columns = new String[] {
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    };
            
            String selectionArgs[] = new String[] {filePath};
            String selection = String.format("%s=?", MediaStore.Video.Media.DATA);
            // Matches the DATA column exactly against the path, which is passed as a selection
            // argument, and only the first returned row is read.
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null);
        
            // seek to beginning of result
            if (null != cursor && cursor.moveToFirst()) {
                // get the number of columns in the result
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    try {
                        // date taken is in milliseconds, the other columns are in seconds
                        long candidateDate = (i == 0 ? 1 : 1000) * cursor.getLong(i);
                        // Zero or negative values, such as an unset column, are skipped, and the
                        // first positive value seeds the minimum. Example: a DATE_ADDED of
                        // 1,600,000,000 s becomes 1,600,000,000,000 ms and beats any larger
                        // DATE_TAKEN.
                        if (0 < candidateDate) {
                            if (0 == earliestValidDate) {
                                earliestValidDate = candidateDate;
                            }
                            else {
                                earliestValidDate = Math.min(earliestValidDate, candidateDate);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        
        }
        catch (Exception e) {
            // A failed query is printed and swallowed, so it ends in the no-date exception below
            // instead of propagating.
            e.printStackTrace();
        }
        finally {
            if (null != cursor) {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Thrown in three cases: no row matched, the query failed, or every column was zero or
        // less.
        if (0 >= earliestValidDate) {
        	log.verboseFormat("MediaStoreDateHelper", "Date not found", new Object[] {});
        	throw new IllegalArgumentException("No valid date found");
 		}

 		log.verboseFormat( "MediaStoreDateHelper","Date found", new Object[] {});
    return earliestValidDate;
    }
}
