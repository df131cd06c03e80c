/*
 * Keeps a four-table SQLite store of stories, their media items, per-story customizations and
 * scenes, and migrates it across schema versions. Creation and upgrade run through the
 * SQLiteOpenHelper callbacks. An upgrade first adds any missing columns synchronously, then starts
 * a thread that fills them, reading through the injected StoryStore and writing through the
 * content resolver rather than the helper's own database handle. A shared flag records whether the
 * renamed-title transfer failed, and that decides whether the old preferences are cleared
 * afterwards. Coming from version 1 or 2, the upgrade may also start a flashback regeneration
 * service, and clearData empties all four tables in one transaction.
 */
package com.bridato.syncdrive.android.model.stories.dataStore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.minonia.android.util.Log;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoriesDataBase extends SQLiteOpenHelper {

    private static final String LOG_TAG = StoriesDataBase.class.getSimpleName();

    private Context context;

    private Log log;

    private StoryPreferences storyPreferences;

    StoryStore storyStore;

    ContentResolver contentResolver;

    StoriesContract.StoryUri storyUri;

    private StoryDateUtil storyDateUtil;

    private IntentsBuilder intentsBuilder;

    private NabUtil nabUtil;

    private ApiConfigManager apiConfigManager;

    /**
     * Set by transferFromSharedPref when any story's transfer throws, and never reset on this
     * instance. upgradeData reads it to decide whether the renamed-title preference file is kept.
     */
    private boolean renamedTransferFailed;

    public interface Tables {}

    /**
     * Table names shared by onCreate, onUpgrade and clearData, so a rename here must match every
     * statement that uses them.
     */
    private static final String STORY_TABLE = "stories";
    private static final String MEDIA_TABLE = "mediaItems";
    private static final String STORY_CUSTOMIZATION_TABLE = "customization";
    private static final String SCENE_TABLE = "scenes";

    @Inject
    public StoriesDataBase(Context context, Log log, StoryPreferences storyPreferences,
            StoryStore storyStore, StoriesContract.StoryUri storyUri, StoryDateUtil storyDateUtil,
            IntentsBuilder intentsBuilder, NabUtil nabUtil, ApiConfigManager apiConfigManager) {
        // The database file is opened at schema version 3. A missing file triggers onCreate, and a
        // file with a lower stored version triggers onUpgrade.
        super(context, "smart_albums.db", null, 3);
        this.context = context;
        this.log = log;
        this.storyPreferences = storyPreferences;
        this.storyStore = storyStore;
        // The resolver is taken once here and reused by the fill methods, which run on the upgrade
        // thread.
        contentResolver = this.context.getContentResolver();
        this.storyUri = storyUri;
        this.storyDateUtil = storyDateUtil;
        this.intentsBuilder = intentsBuilder;
        this.nabUtil = nabUtil;
        this.apiConfigManager = apiConfigManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // story_id is UNIQUE, so each update keyed on story_id touches at most one row.
        // sdk_generated defaults to 1, which is the row filter in fillFormattedMonthRange. This
        // builds the version-3 schema directly, so onUpgrade does not run for a new file.
        db.execSQL("CREATE TABLE " + STORY_TABLE + "("
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "story_id" + " TEXT UNIQUE NOT NULL,"
                + "start_date" + " DATETIME,"
                + "end_date" + " DATETIME,"
                + "story_type" + " INTEGER NOT NULL DEFAULT 0,"
                + "story_title" + " TEXT,"
                + "sdk_generated" + " INTEGER DEFAULT 1,"
                + "story_auto_date_based" + " INTEGER NOT NULL DEFAULT 0,"
                + "renamed_title" + " TEXT,"
                + "formatted_date" + " TEXT,"
                + "formatted_month_range" + " INTEGER,"
                + "is_flashback" + " INTEGER DEFAULT 0,"
                + "year"  + " INTEGER NOT NULL DEFAULT 0" + ")");

        // story_id is not unique here, so one story can own many media rows, linked only by
        // matching text.
        db.execSQL("CREATE TABLE " + MEDIA_TABLE + "("
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "story_id" + " TEXT NOT NULL,"
                + "media_id" + " TEXT NOT NULL,"
                + "hero_item" + " INTEGER DEFAULT 0,"
                + "representative_item" + " INTEGER NOT NULL DEFAULT 0,"
                + "creation_date" + " DATETIME" + ")");

        // At most one customization row per story because of the UNIQUE story_id, and the theme
        // blob is required.
        db.execSQL("CREATE TABLE " + STORY_CUSTOMIZATION_TABLE + "("
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "story_id" + " TEXT UNIQUE NOT NULL,"
                + "story_title" + " TEXT,"
                + "theme" + " BLOB NOT NULL" + ")");

        // media_id is UNIQUE across the whole table, so one media item can sit in only one scene,
        // even across different stories.
        db.execSQL("CREATE TABLE " + SCENE_TABLE + "("
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "story_id" + " TEXT NOT NULL,"
                + "media_id" + " TEXT UNIQUE NOT NULL,"
                + "media_type" + " INTEGER NOT NULL,"
                + "start_time" + " TEXT,"
                + "duration" + " TEXT" + ")");
        log.verboseFormat(LOG_TAG, "Created Smart Albums 4 tables");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, final int oldVersion, int newVersion) {
        log.verboseFormat(LOG_TAG, "OnUpgrade : oldVersion %d, newVersion %d ", oldVersion,
                newVersion);
        // The version blocks are cumulative. From version 1 both blocks run and five columns are
        // added; from version 2 only the second block adds its three.
        if (2 > oldVersion) {
            db.execSQL("ALTER TABLE " + STORY_TABLE
                    + " ADD COLUMN " + "renamed_title" + " TEXT;");
            db.execSQL("ALTER TABLE " + STORY_TABLE
                    + " ADD COLUMN " + "formatted_date" + " TEXT;");
        }
        if (3 > oldVersion) {
            db.execSQL("ALTER TABLE " + STORY_TABLE
                    + " ADD COLUMN " + "formatted_month_range" + " INTEGER;");
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, which
            // is why year carries DEFAULT 0.
            db.execSQL("ALTER TABLE " + STORY_TABLE
                    + " ADD COLUMN " + "year" + " INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE " + STORY_TABLE
                    + " ADD COLUMN " + "is_flashback" + " INTEGER DEFAULT 0;");
        }
        // Fill the new columns in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // oldVersion is captured from the final parameter, so the thread repeats the same
                // version checks as the ALTER steps above.
                upgradeData(oldVersion);
            }
        }).start();

        // Runs only from version 1 or 2 with flashbacks enabled in config. The preference flag is
        // written even when startService throws, because the catch only logs.
        if (3 > oldVersion && apiConfigManager.isFlashBackEnabled()) {
            log.verboseFormat(LOG_TAG, "Regenerating FB when the DB upgrade");
            final Intent intent = intentsBuilder.createFlashBacksServiceIntent();
            try {
                context.startService(intent);
            } catch (Exception e) {
                log.verboseFormat(LOG_TAG, "Exception at startService(FlashBacksGenerationService.class)");
            }
            nabUtil.getNabPreferences().edit().putBoolean(
                    "FLASHBACK_TRIGGRED_ON_UPGRADE", true).apply();
        }
    }

    /**
     * Runs on the background thread. From version 1, transferFromSharedPref writes formatted_date
     * for date-based stories, and fillFormattedDateColumn then rewrites formatted_date for every
     * story.
     */
    protected final void upgradeData(final int oldVersion) {
        if (2 > oldVersion) {
            // The map is keyed by story id, as transferFromSharedPref looks up each story's ID in
            // it.
            Map<String, ?> sharedPref = storyPreferences.getAll("RENAMED_STORIES_PREFS");
            transferFromSharedPref(sharedPref);
            // When every story transferred, both the returned map and the stored preference file
            // are emptied, so the transfer happens only once.
            if (!renamedTransferFailed) {
                sharedPref.clear();
                storyPreferences.clearAll("RENAMED_STORIES_PREFS");
            }
        }
        if (3 > oldVersion) {
            fillFormattedDateColumn();
            fillFormattedMonthRange();
        }
    }

    /**
     * Covers only stories with sdk_generated = 1. For each row, setStoryDates loads the dates into
     * the shared storyDateUtil and getMonthIndexes reads them back, so the two calls must stay in
     * that order. The single ContentValues is cleared after each update so values don't carry
     * over.
     */
    private void fillFormattedMonthRange() {
        String[] columns = {"story_id", "start_date", "end_date"};

        // A null cursor skips the whole fill without logging. A non-null cursor is closed in the
        // finally block, even if an update throws.
        Cursor cursor = contentResolver.query(storyUri.getStoryUri(), columns, "sdk_generated" + " = 1", null, null);
        ContentValues total = new ContentValues();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String startDate = cursor.getString(cursor.getColumnIndex("start_date"));
                    String endDate = cursor.getString(cursor.getColumnIndex("end_date"));
                    String storyId = cursor.getString(cursor.getColumnIndex("story_id"));
                    storyDateUtil.setStoryDates(startDate, endDate);
                    total.put("formatted_month_range", storyDateUtil.getMonthIndexes());
                    contentResolver.update(storyUri.getStoryUri(), total, "story_id" + " = ? ", new String[]{storyId});
                    total.clear();
                }
            } finally {
                cursor.close();
            }
        }

    }

    /**
     * Recomputes formatted_date for every story returned by StoryStore, with no sdk_generated
     * filter.
     */
    private void fillFormattedDateColumn() {
        List<StoryDescriptionItem> storyDescriptions = storyStore.getAllStoryDescriptions();
        ContentValues total = new ContentValues();
        for(int i=0;i<storyDescriptions.size();i++){
            StoryDescriptionItem descriptionItem = storyDescriptions.get(i);
            String formattedDate = null;
            try {
                formattedDate = storyDateUtil.formatStoryDates(descriptionItem);
            } catch (ParseException e) {
                // After a ParseException formattedDate stays null, so that story's column is still
                // written, as null.
                log.verboseFormat(LOG_TAG, "exception in parsing date fillFormattedDateColumn()");
            }
            total.put("formatted_date", formattedDate);
            contentResolver.update(storyUri.getStoryUri(), total, "story_id" + " = ? ", new String[]{descriptionItem.getStoryID()});
            total.clear();
        }
    }
    /**
     * A title stored in the preferences wins. Otherwise non-date-based stories copy their current
     * title, and date-based ones get a formatted date. An exception for one story is logged and
     * the remaining stories are still processed.
     */
    private void transferFromSharedPref(Map<String, ?> sharedPref) {
        // The outer catch covers a failure of getAllStoryDescriptions itself. In that case nothing
        // is written and the flag is set.
        try {
            List<StoryDescriptionItem> storyDescriptions = storyStore.getAllStoryDescriptions();
            ContentValues total = new ContentValues();
            for(int i=0;i< storyDescriptions.size();i++){
                StoryDescriptionItem descriptionItem = storyDescriptions.get(i);
                String storyId = descriptionItem.getStoryID();
                try {
                    if (sharedPref.containsKey(storyId)) {
                        // The stored value is turned into a string with toString, so any
                        // preference type is accepted as the title.
                        total.put("renamed_title", sharedPref.get(storyId).toString());
                    } else {
                        if (!descriptionItem.isAutoDateBased()) {
                            total.put("renamed_title", descriptionItem.getStoryTitle());
                        } else {
                            total.put("formatted_date", storyDateUtil.formatStoryDates(descriptionItem));
                        }
                    }
                    if(total.size()>0){
                        contentResolver.update(storyUri.getStoryUri(), total, "story_id" + " = ? ", new String[]{storyId});
                    }
                } catch (Exception e) {
                    renamedTransferFailed = true;
                    log.verboseFormat(LOG_TAG, "exception in transferFromSharedPrefToDB()");
                }
                // Cleared after every story, failed ones included, so a value put before an
                // exception never reaches the next story's update.
                total.clear();
            }
        } catch (Exception e) {
            renamedTransferFailed = true;
            log.verboseFormat(LOG_TAG, "exception in transferFromSharedPrefToDB()");
        }

    }

    /**
     * Deletes rows but keeps the tables and schema.
     */
    public final void clearData() {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            // All four deletes commit together. If one throws SQLException, endTransaction runs
            // without setTransactionSuccessful and rolls back, so no table is left partly cleared.
            db.beginTransaction();
            db.execSQL("DELETE FROM " + STORY_TABLE);
            db.execSQL("DELETE FROM " + MEDIA_TABLE);
            db.execSQL("DELETE FROM " + STORY_CUSTOMIZATION_TABLE);
            db.execSQL("DELETE FROM " + SCENE_TABLE);
            db.setTransactionSuccessful();
            log.verboseFormat(LOG_TAG, "clear smart albums 4 tables success");
        } catch (final SQLException exc) {
            log.verboseFormat(LOG_TAG, "clearData, 1,  exc: %s ", exc);
        } finally {
            db.endTransaction();
        }
    }

}
