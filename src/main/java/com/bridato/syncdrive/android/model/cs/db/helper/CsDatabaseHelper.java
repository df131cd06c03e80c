/*
 * Creates and versions the SQLite database "cloud_share.db" with seven tables for shares, their
 * resources, members, owners, links, resource summary groups and recipient fields. Rows across
 * tables relate through the share_uid text column; no foreign keys are declared. A version bump
 * drops every table and recreates it, so all stored data is lost on upgrade.
 */
package com.bridato.syncdrive.android.model.cs.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CsDatabaseHelper extends SQLiteOpenHelper {

    public interface Tables {
    }

    @Inject
    public CsDatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, CS_DATABASE_NAME, null, CS_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // direction is NOT NULL here and in shares, owners, links and resourceSummaryGroup, so
        // inserts into those tables must supply it.
        db.execSQL("CREATE TABLE resources(uid INTEGER PRIMARY KEY AUTOINCREMENT,resource_uid TEXT NOT NULL,"
                + "share_uid TEXT,direction TEXT NOT NULL,type TEXT,subtype TEXT,mime_type TEXT,location TEXT,"
                + "resource_id TEXT,size INTEGER NOT NULL DEFAULT 0,name TEXT,"
                + "resource_last_modified_date DATETIME,content_token TEXT)");

        db.execSQL("CREATE TABLE shares(uid INTEGER PRIMARY KEY AUTOINCREMENT,share_uid TEXT NOT NULL,"
                + "total_members_count INTEGER NOT NULL DEFAULT 0,total_resource_count INTEGER NOT NULL DEFAULT 0,"
                + "expires_in INTEGER,expiration_date DATETIME,creation_date DATETIME,last_modified_date DATETIME,"
                + "visibility TEXT,public_invite_key TEXT,inbound_last_modified TEXT,"
                + "is_viewed INTEGER NOT NULL DEFAULT 0,direction TEXT NOT NULL)");

        // members uses a caller-supplied text key instead of an autoincrement id, so inserting an
        // existing _uid fails with a constraint error.
        db.execSQL("CREATE TABLE members(_uid TEXT NOT NULL PRIMARY KEY,share_uid TEXT,first_name TEXT,"
                + "last_name TEXT,phone_number INTEGER,email_address TEXT,membership_status TEXT,contact_guid TEXT,"
                + "group_guid TEXT,is_viewed INTEGER NOT NULL DEFAULT 0,invite_key TEXT)");

        db.execSQL("CREATE TABLE owners(_uid INTEGER PRIMARY KEY AUTOINCREMENT,share_uid TEXT,"
                + "direction TEXT NOT NULL,first_name TEXT,last_name TEXT,phone_number INTEGER,email_address TEXT)");

        db.execSQL("CREATE TABLE links(_uid INTEGER PRIMARY KEY AUTOINCREMENT,source TEXT,share_uid TEXT,"
                + "direction TEXT NOT NULL,resource_id TEXT,rel TEXT,href TEXT)");

        db.execSQL("CREATE TABLE resourceSummaryGroup(_uid INTEGER PRIMARY KEY AUTOINCREMENT,share_uid TEXT,"
                + "direction TEXT NOT NULL,type TEXT,subtype TEXT,resource_id TEXT,count INTEGER NOT NULL DEFAULT 0)");

        // recipientFields is likewise keyed by a caller-supplied text _id, and value must be
        // non-null.
        db.execSQL("CREATE TABLE recipientFields(_id TEXT NOT NULL PRIMARY KEY,first_name TEXT,"
                + "last_name TEXT,mobile_or_email INTEGER,type INTEGER,value TEXT NOT NULL,photo_thumbnail_uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the upgrade run even when an older schema lacked some of these tables;
        // since no foreign keys exist, the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS shares");
        db.execSQL("DROP TABLE IF EXISTS resources");
        db.execSQL("DROP TABLE IF EXISTS members");
        db.execSQL("DROP TABLE IF EXISTS owners");
        db.execSQL("DROP TABLE IF EXISTS links");
        db.execSQL("DROP TABLE IF EXISTS resourceSummaryGroup");
        db.execSQL("DROP TABLE IF EXISTS recipientFields");
        // Recreating through onCreate keeps the upgraded schema identical to a fresh install.
        onCreate(db);
    }

    private static final String CS_DATABASE_NAME = "cloud_share.db";

    // must be incremented any time any modification is performed to a table
    private static final int CS_DATABASE_VERSION = 9;
}
