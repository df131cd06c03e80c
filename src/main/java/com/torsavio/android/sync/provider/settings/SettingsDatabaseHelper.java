/*
 * An SQLiteOpenHelper singleton for the settings.db file at schema version 6. onCreate builds the
 * settings and mappings tables and seeds the default rows. onUpgrade runs migration steps from the
 * old version onward, and insertDefaultSettings supplies the seed rows, which the provider also
 * calls after a full-table delete. Because name is UNIQUE ON CONFLICT REPLACE, running the seed
 * inserts again replaces existing same-named rows with default values instead of failing.
 */
package com.torsavio.android.sync.provider.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class SettingsDatabaseHelper extends SQLiteOpenHelper {

    private static final String logTag = SettingsDatabaseHelper.class.getSimpleName();

    private static final String CFGDB_FILE_NAME = "settings.db";

    protected Log log;
    @SuppressLint("StaticFieldLeak")
    private static SettingsDatabaseHelper instance;
    private Context context;

    /**
     * The first call fixes the context and log; later calls return the same instance and ignore
     * their arguments.
     */
    public static synchronized SettingsDatabaseHelper getInstance(Context context, Log log){
        if(instance == null){
            instance = new SettingsDatabaseHelper(context, log,
                    CFGDB_FILE_NAME, null, 6);
        }
        return  instance;
    }

    private SettingsDatabaseHelper(Context context, Log log,
                                   String fName, SQLiteDatabase.CursorFactory factory, int version) {
        // The parent receives a null factory and version 6 whatever factory and version were
        // passed in.
        super(context,
                fName,
                null,
                6);

        this.context = context;

        this.log = log;

        Log.d(logTag,"SettingsDatabaseHelper constructor called");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // name is unique with REPLACE on conflict, so a second insert of a name deletes the
        // earlier row. dirty defaults to 1, while the seed rows set it to 0.
        String querySettingsString = "CREATE TABLE settings(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + "'value' TEXT NOT NULL,"
                + "type INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 1);";
        String queryMappingsString = "CREATE TABLE mappings(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "'mdn_number' TEXT not null, 'f1_user_name' TEXT not null,"
                + "'device_user_name' TEXT not null, 'is_native' BOOL not null );";

        db.execSQL(querySettingsString);
        db.execSQL(queryMappingsString);
        insertDefaultSettings(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // There is no break between cases, so an old version of 3 runs the steps for 3, 4 and 5 in
        // order; 4 runs 4 and 5; 5 only drops mappings. Any other old version changes nothing.
        switch (oldVersion) {
        case 3:
            // add new entry into settings table for support of instant photo
            // upload
            String queryInstantPhotoSetting = "INSERT INTO settings (name,value,type,dirty) VALUES ('instant.photo.upload','0',0,0)";
            db.execSQL(queryInstantPhotoSetting);

        case 4:
            // insert the default settings unless the app state was already set to 1

            int DevicePreviouslyActivated = 0;
            Cursor asCursor = db.query("settings", new String[] {
                    "name", "value" }, null, null, null, null, null);
        
            // Stops at the first row named app.state. If no such row exists, the flag stays 0 and
            // the defaults are inserted.
            while(asCursor.moveToNext()){
                String nameString = asCursor.getString(asCursor.getColumnIndex("name"));
                if((nameString.equals("app.state"))){
                    // value is a TEXT column; getInt reads "1" as 1, which marks the device as
                    // previously activated.
                    int cursorVal = asCursor.getInt(asCursor.getColumnIndex("value"));
                    if(1 == cursorVal){
                        DevicePreviouslyActivated = 1;
                    }    
                    break;
                }
                
            }
            asCursor.close();
            // A device whose app.state is 1 keeps its current values; otherwise every default row
            // replaces its same-named row.
            if (0 == DevicePreviouslyActivated) {
                insertDefaultSettings(db);
            }
        case 5:
            db.execSQL("DROP TABLE IF EXISTS mappings");
            break;
        }

    }

    final void insertDefaultSettings(SQLiteDatabase db) {
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version is "versionName.versionCode", for example "2.1" with code 40 gives
            // "2.1.40"; it is left empty if the lookup fails.
            appVersion = (pInfo != null) ? pInfo.versionName + "." + pInfo.versionCode : "";
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }

        // appVersion is concatenated directly into the SQL text rather than bound as an argument.
        String queryOne = "INSERT INTO settings (name,value,type,dirty) VALUES ('app.version','"
                + appVersion + "',0,0)";

        String queryTwo = "INSERT INTO settings (name,value,type,dirty) VALUES ('api.level','4',0,0)";

        String queryThree = "INSERT INTO settings (name,value,type,dirty) VALUES ('api.min.level','2',0,0)";

        String queryFour = "INSERT INTO settings (name,value,type,dirty) VALUES ('app.state','0',0,0)";
        String queryFive = "INSERT INTO settings (name,value,type,dirty) VALUES ('contacts.sync','0',0,0)";
        String querySix = "INSERT INTO settings (name,value,type,dirty) VALUES ('videos.sync','0',0,0)";
        String querySeven = "INSERT INTO settings (name,value,type,dirty) VALUES ('photos.sync','0',0,0)";
        String queryEight = "INSERT INTO settings (name,value,type,dirty) VALUES ('music.sync','0',0,0)";
        String queryNine = "INSERT INTO settings (name,value,type,dirty) VALUES ('messages.sync','0',0,0)";
        String queryTen = "INSERT INTO settings (name,value,type,dirty) VALUES ('calllogs.sync','0',0,0)";
        String queryEleven = "INSERT INTO settings (name,value,type,dirty) VALUES ('document.sync','0',0,0)";

        // is.wifi.on is the only seed set to "1"; email.address is seeded with an empty value.
        String queryThirteen = "INSERT INTO settings (name,value,type,dirty) VALUES ('is.wifi.on','1',0,0)";
        String queryFourteen = "INSERT INTO settings (name,value,type,dirty) VALUES ('email.address','',0,0)";
        String queryFifteen = "INSERT INTO settings (name,value,type,dirty) VALUES ('sync.interval.seconds','0',0,0)";
        String querySixteen = "INSERT INTO settings (name,value,type,dirty) VALUES ('instant.photo.upload','0',0,0)";

        // Runs fifteen inserts in all, each with type 0 and dirty 0, so existing rows with these
        // names are reset to their defaults.
        db.execSQL(queryOne);
        db.execSQL(queryTwo);
        db.execSQL(queryThree);
        db.execSQL(queryFour);
        db.execSQL(queryFive);
        db.execSQL(querySix);
        db.execSQL(querySeven);
        db.execSQL(queryEight);
        db.execSQL(queryNine);
        db.execSQL(queryTen);
        db.execSQL(queryEleven);
        db.execSQL(queryThirteen);
        db.execSQL(queryFourteen);
        db.execSQL(queryFifteen);
        db.execSQL(querySixteen);

    }

}
