/*
 * Reports counts of favorited media to analytics from two sources: lists of DescriptionItem handed
 * to updateFavorites, and the favorite flags in the vault file table, which are queried on a
 * background thread. updateFavorites stores the list and the favorited flag in fields that
 * trackFavoriteChange then reads for each of four file types. The vault path needs setContext
 * called first and fileTable injected, because countFavoritesOfType dereferences both.
 */
package com.bridato.syncdrive.android.ui.analytics.favorite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.minonia.android.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

@Singleton
public class AnalyticsFavorite {

    /**
     * Set only through setContext and null until then.
     */
    protected Context context;
    @Inject
    protected VaultContract.File fileTable;
    protected List<DescriptionItem> favoriteItems;

    /**
     * Direction of the last update. It chooses between trackTiming and trackElapsed, and between
     * the added and removed actions.
     */
    private boolean favorited;

    private final Analytics analytics;

    @Inject
    public AnalyticsFavorite(Analytics analytics) {
        this.analytics = analytics;
        favoriteItems = new ArrayList<>();
    }

    public final void updateFavorites(List<DescriptionItem> items, boolean favorited) {
        // An empty list changes no state and sends no events.
        if(!items.isEmpty()) {
            this.favorited = favorited;
            favoriteItems = items;
            trackFavoriteChange("PICTURE", "Photos Favorited", "Photo");
            trackFavoriteChange("MOVIE", "Videos Favorited", "Video");
            trackFavoriteChange("DOCUMENT", "Document Favorited", "Document");
            trackFavoriteChange("SONG", "Music Favorited", "Music");
        }
    }

    private void trackFavoriteChange(final String fileType, String eventName, String mediaType) {
        // Counts the items whose getFileType equals fileType exactly. For example, items PICTURE,
        // PICTURE, SONG give 2 for PICTURE, 1 for SONG and 0 for MOVIE and DOCUMENT, so only two
        // categories report.
        long count = Collections2.filter(favoriteItems, (Predicate<DescriptionItem>) new Predicate<com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem>() {
        @Override
        public boolean apply(com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem item) {
            return item.getFileType().equals(fileType);
        }
    }).size();

        // Categories with no matching items send nothing.
        if (0 < count) {
            if (favorited) {
                analytics.trackTiming(eventName, count);
            }
            else {
                analytics.trackElapsed(eventName, count);
            }

            // Now track the items in total.
            String action = (favorited ? "Favourite Item Added" : "Favourite Item Removed");

            Map<String, String> params = new ArrayMap<>();
            params.put("Media Type", mediaType);
            params.put("Count", String.valueOf(count));
            analytics.trackEventWithParams(action, params);
        }
    }

    public final void setContext(Context context) {
        this.context = context;
    }


    public final void fetchFavoritesFromVault() {
        // Each call starts a new thread, which runs the four queries one after another.
        new FetchMediaFavoritesTaskFromValutDb().start();
    }

    protected class FetchMediaFavoritesTaskFromValutDb extends Thread {
        @Override
        public void run() {
            analytics.trackEventWithValue("Photos Favorited",
                    countFavoritesOfType(1),
                    "APP");
            analytics.trackEventWithValue("Videos Favorited",
                    countFavoritesOfType(3),
                    "APP");
            analytics.trackEventWithValue("Music Favorited",
                    countFavoritesOfType(2),
                    "APP");
            analytics.trackEventWithValue("Document Favorited",
                    countFavoritesOfType(4),
                    "APP");
        }
    }

    /**
     * Returns the row count from a COUNT(*) query, or 0 when the cursor is null or has no first
     * row.
     */
    protected final int countFavoritesOfType(int mediaType) {
        Cursor cursor = null;
        int count = 0;
        // Throws if setContext has not been called, because context is still null.
        final ContentResolver contentResolver = context.getContentResolver();
        final VaultContract.File TABLE = fileTable;
        List<String> conditions = new ArrayList<>();
        conditions.add("mediaType=" + mediaType);
        conditions.add("favorite=" + 1);
        // For mediaType 3 the selection is mediaType=3 AND favorite=1.
        String whereCondition = StringUtils.join(conditions, " AND ");
        cursor = contentResolver.query(TABLE.getFileUri(), new String[] { "COUNT(*)" }, whereCondition, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return count;
    }
}
