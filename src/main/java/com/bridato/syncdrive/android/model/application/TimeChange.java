/*
 * Moves six data-change timestamps in preferences to the current time. Only timestamps that
 * already hold a nonzero value are touched, so unset ones stay zero.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeChange implements Constants {
    private final PreferencesEndPoint preferences;

    @Inject
    public TimeChange(PreferencesEndPoint preferences) {
        this.preferences = preferences;
    }

    public final void updateChangeTimestamps() {
        // The time is read once, so every updated key gets the same value.
        long newTimestamp = System.currentTimeMillis();
        // A stored 0, or a missing key (which reads as the default 0), means no timestamp is
        // present; such a key is left alone rather than created.
        if (0 != preferences.getLong("data_change_type_all_timestamp", 0L)) {
            preferences.setLong("data_change_type_all_timestamp",
                    newTimestamp);
        }
        // Example: album stored as 1000 and share missing: album becomes the new time, share stays
        // unset.
        if (0 != preferences.getLong("data_change_type_album_timestamp", 0L)) {
            preferences.setLong("data_change_type_album_timestamp",
                    newTimestamp);
        }
        if (0 != preferences.getLong("data_change_type_delete_timestamp", 0L)) {
            preferences.setLong("data_change_type_delete_timestamp",
                    newTimestamp);
        }
        if (0 != preferences.getLong(
                        "data_change_type_favorite_timestamp", 0L)) {
            preferences.setLong("data_change_type_favorite_timestamp",
                    newTimestamp);
        }
        if (0 != preferences.getLong(
                        "data_change_type_upload_timestamp", 0L)) {
            preferences.setLong("data_change_type_upload_timestamp",
                    newTimestamp);
        }
        if (0 != preferences.getLong("data_change_type_share_timestamp", 0L)) {
            preferences.setLong("data_change_type_share_timestamp",
                    newTimestamp);
        }
    }
}
