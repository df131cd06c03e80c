/*
 * Queries the vault database for the earliest timeline date among files with media type 1 or 3,
 * and converts it to a calendar year. Returns -1 when no file qualifies.
 */
package com.bridato.syncdrive.android.model.flashbacks;

import android.database.sqlite.SQLiteStatement;

import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;

import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FlashBacksDAO {

    private static final String TAG = FlashBacksDAO.class.getSimpleName();

    private final VaultDatabase vaultDatabase;

    private final Log log;

    @Inject
    public FlashBacksDAO(final Log log,
                         final VaultDatabase vaultDatabase) {
        this.log = log;
        this.vaultDatabase = vaultDatabase;
    }
    /*
     * Find the year of the oldest timeline date from the vault db,
     * or -1 when there is none
     */
    protected final int getOldestTimelineYear() {

        int year = -1;

        // timelineDate > 0 excludes zero or unset dates. MIN over no matching rows yields NULL,
        // which arrives as a null string. The statement is closed in finally even if the query
        // throws.
        final SQLiteStatement statement = vaultDatabase.getReadableDatabase().compileStatement(
                        "SELECT MIN(timelineDate) FROM file WHERE timelineDate > 0"
                                        + " AND (mediaType = 1 OR mediaType = 3) ");
        final String timeLineDate;
        try {
            timeLineDate = statement.simpleQueryForString();
        } finally {
            statement.close();
        }
        log.verboseFormat(TAG, "The oldest timeLine date from ValutDB is-> " + timeLineDate);
        Date date = null;
        if (timeLineDate != null) {
            // The value is parsed as epoch milliseconds, and the year is taken in the device's
            // default time zone. So a timestamp at midnight UTC on New Year's Day yields the
            // previous year on a device west of UTC.
            date = new Date(Long.valueOf(timeLineDate).longValue());
        }
        if (date != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            year = cal.get(Calendar.YEAR);
        }
        return year;
    }

}
