/*
 * Describes the media library's SQLite layout: class tables for items, groups, share participants,
 * notifications and the two share-event tables, plus join tables linking them. It also produces
 * the SQL text for delete-cascade and count triggers, indexes, and step-by-step upgrades from
 * older database versions. The constructor builds every table object, then the join tables and
 * relation lookups that take those objects as arguments, then collects the tables into one list,
 * so the build order matters. SQL is returned as strings or lists for a caller to run. Only
 * addMissingColumns reads the live database, through MediaLibraryHelper, and updateFromVersion3To4
 * rewrites item titles through MediaLibrary.
 */
package com.altarel.IMP.medialibrary.sql;

import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.ItemNotification;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.LibraryNotification;
import com.altarel.IMP.medialibrary.MediaChangeNotification;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareFromEvent;
import com.altarel.IMP.medialibrary.ShareGroupFromEvent;
import com.altarel.IMP.medialibrary.ShareGroupToEvent;
import com.altarel.IMP.medialibrary.ShareItemFromEvent;
import com.altarel.IMP.medialibrary.ShareItemToEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareToEvent;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance builds its own table objects in the constructor; the static fields below are
 * shared by all instances.
 */
public final class DatabaseSchema
{
	/**
	 * Primary key property of every class table, named _id with default 0L; the trigger and update
	 * builders read its name to write conditions such as old._id or NEW._id.
	 */
	public static final MediaProperty idProperty = new MediaProperty("_id", 0L);
	/**
	 * Public column names taken from the share-event properties; the same names serve below as the
	 * item-or-group side and the participant side of the share link tables.
	 */
	public static final String shareFromItemColumn = ShareFromEvent.itemsSharedFrom.getName();
	public static final String shareFromHostColumn = ShareFromEvent.sharedFrom.getName();
	public static final String shareToItemColumn = ShareToEvent.itemsSharedTo.getName();
	public static final String shareToHostColumn = ShareToEvent.sharedTo.getName();
	
	/**
	 * Column sets applied by the upgrade steps and named after the version they bring a database
	 * to: itemColumnsV2 is applied by upgradeFromVersion1 (1 to 2), and itemColumnsV14 by
	 * upgradeFromVersion13. Every column named in these arrays also appears in the matching create
	 * method, so a fresh database and one upgraded step by step end up with the same column names.
	 */
	Column[] itemColumnsV2 = { new Column(MediaItem.lastItemSharedFromDate, "long", 6), new Column(MediaItem.lastItemSharedToDate, "long", 6) };
	Column[] groupColumnsV2 = { new Column(MediaItemGroup.PROPERTY_ITEM_COUNT, "long", 6) };
	Column[] itemColumnsV3 = { new Column(MediaItem.PROPERTY_TITLE_NORMALIZED, "varchar", 0) };
	Column[] itemColumnsV4 = { new Column(MediaItem.orientation, "integer", 1), new Column(MediaItem.PROPERTY_LOCATION_NAME, "varchar", 0), new Column (MediaItem.latitude, "DOUBLE", 3), new Column(MediaItem.longitude, "DOUBLE", 3) };
	Column[] itemColumnsV5 = { new Column(MediaItem.PROPERTY_OWNERID, "varchar", 0) };
	Column[] groupColumnsV5 = { new Column(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1),
			new Column(MediaItemGroup.PROPERTY_SUB_GROUP_TYPE, "integer", 1),
			new Column(MediaItemGroup.PROPERTY_SHARE_STATE, "integer", 1),
			new Column(MediaItemGroup.PROPERTY_FLAGS, "integer", 1),
			new Column(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6),
			new Column(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),
			new Column(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),
			new Column(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),
			new Column(MediaItemGroup.PROPERTY_OWNERID, "varchar", 0),
			new Column(MediaItemGroup.PROPERTY_TITLE_NORMALIZED, "varchar", 0)};
	Column[] participantColumnsV5 = { new Column(ShareParticipant.userId, "varchar", 0) };
	Column[] itemColumnsV6 = { new Column(MediaItem.PROPERTY_LOCATION_CITY, "varchar", 0),
			new Column(MediaItem.PROPERTY_LOCATION_REGION, "varchar", 0),
			new Column(MediaItem.PROPERTY_LOCATION_COUNTRY, "varchar", 0),
			new Column(MediaItem.sharpness, "FLOAT", 4),
			new Column(MediaItem.vivacity, "FLOAT", 4) };
	Column[] groupColumnsV7 = { new Column(MediaItemGroup.PROPERTY_RELEASE_DATE, "long", 6) };
	Column[] groupColumnsV8 = { new Column(MediaItemGroup.PROPERTY_START_DATE, "long", 6),
			new Column(MediaItemGroup.PROPERTY_LOCATION_NAME, "varchar", 0)};
	Column[] groupColumnsV9 = { new Column(MediaItemGroup.PROPERTY_SCENE_COUNT, "integer", 1) };
	Column[] participantColumnsV10 = {  new Column(ShareParticipant.PROPERTY_LAST_MODIFICATION_DATE,"long", 6),
												new Column(ShareParticipant.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
												new Column(ShareParticipant.mdn, "varchar", 0)};
	Column[] itemColumnsV10 = { new Column(MediaItem.faces, "FLOAT", 4),
										new Column(MediaItem.curationVersion, "varchar", 0) };
	Column[] participantColumnsV11 = { new Column(ShareParticipant.authMode, "integer", 1),
			new Column(ShareParticipant.sources, "integer", 1)};
	
	Column[] notificationColumnsV12 = { new Column(Notification.commentId, "varchar", 0),
			new Column(Notification.initiatorsCount, "integer", 1)};
	Column[] notificationColumnsV13 = { new Column(Notification.newItemCount, "integer", 1) };
	Column[] itemColumnsV13 = { new Column(MediaItem.storageType, "varchar", 0),
                                        new Column(MediaItem.externalMediaId, "varchar", 0) };
	Column[] itemColumnsV14 = { new Column(MediaItem.dateTaken, "long", 6) };
    
    /**
     * Despite the name, these arrays feed createIndexes: each entry yields one CREATE INDEX on
     * that column. groupTriggerColumns is empty, so ZMEDIAGROUP gets no index from it.
     */
    String[] itemTriggerColumns = { MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID.getName(), MediaItem.PROPERTY_DEVICE_ID.getName(), MediaItem.PROPERTY_PERSISTENT_ID.getName(), MediaItem.PROPERTY_RELEASE_DATE.getName() };
    String[] groupTriggerColumns = { };
    String[] groupToGroupTriggerColumns = { "ZGROUP" };
	
	/**
	 * The six class tables in a fixed order: 0 items, 1 groups, 2 participants, 3 notifications, 4
	 * share-from events, 5 share-to events. getClassTable(int) indexes into it, and
	 * getClassTable(Class) scans it in this order.
	 */
	private ClassTable[] tableSchemas;
	
	private ClassTable itemTable;
	private ClassTable groupTable;
	private ClassTable participantTable;
	private ClassTable notificationTable;
	
	/**
	 * Join tables between class tables; each is built from table objects, so it has to be created
	 * after the tables it names.
	 */
	private JoinTable groupEntryRelation;
	private JoinTable groupToGroupRelation;
	private JoinTable notifiersRelation;
	
    private ClassTable shareFromEventsTable;
    private ClassTable shareToEventsTable;
    
    /**
     * Four link views over the share-event tables, with an item or group on one side and a
     * participant on the other. They reuse the event table names instead of naming tables of their
     * own, and none of them is added to tables.
     */
    private JoinTable shareFromItemLink;
    private JoinTable shareToItemLink;
    private JoinTable shareFromParticipantLink;
    private JoinTable shareToParticipantLink;
    
	// indexed like tableSchemas: 0 items, 1 groups, 2 participants
	private HashMap<String, RelationInfo> [] relationMaps;
	
	/**
	 * Every table, with the class tables first in tableSchemas order and then the three join
	 * tables; this is what getTables returns.
	 */
	private ArrayList<Table> tables;
	/**
	 * Full current column list for media items; the upgrade arrays above add the same names to
	 * older databases.
	 */
	private ClassTable createItemTable()
	{	
		Column[] columns = { 
				new Column(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
				new Column(MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, "varchar", 0),
				new Column(MediaItem.PROPERTY_PERSISTENT_ID, "varchar", 0),
				new Column(MediaItem.mediaType, "integer", 1),
				new Column(MediaItem.PROPERTY_TITLE, "varchar", 0),
				new Column(MediaItem.playbackDuration, "DOUBLE", 3),
				new Column(MediaItem.artworkUrl, "varchar", 5),
				new Column(MediaItem.artist, "varchar", 0),
				new Column(MediaItem.artistId, "varchar", 0),
				new Column(MediaItem.artistArtworkUrl, "varchar", 5),
				new Column(MediaItem.PROPERTY_RELEASE_DATE, "long", 6),
				new Column(MediaItem.assetUrl, "varchar", 5),
				new Column(MediaItem.assetSource, "varchar", 0),
				new Column(MediaItem.PROPERTY_DEVICE_ID, "varchar", 0),
				new Column(MediaItem.fileName, "varchar", 0),
				new Column(MediaItem.fileSize, "long", 2),
				new Column(MediaItem.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
				new Column(MediaItem.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
				new Column(MediaItem.PROPERTY_DESCRIPTION, "varchar", 0),
				new Column(MediaItem.localFileLocation, "integer", 1),
				new Column(MediaItem.localFileOrigin, "integer", 1),
				new Column(MediaItem.playCount, "integer", 1),
				new Column(MediaItem.lastPlayedDate, "long", 6),
				new Column(MediaItem.lastPlayedPosition, "DOUBLE", 3),
				new Column(MediaItem.containerFileType, "integer", 1),
				new Column(MediaItem.audioCodecs, "integer", 1),
				new Column(MediaItem.videoCodecs, "integer", 1),
				new Column(MediaItem.containerBitrate, "integer", 1),
				new Column(MediaItem.audioBitrate, "integer", 1),
				new Column(MediaItem.videoBitrate, "integer", 1),
				new Column(MediaItem.videoProfile, "integer", 1),
				new Column(MediaItem.videoProfileLevel, "integer", 1),
				new Column(MediaItem.videoBFrameLevel, "integer", 1),
				new Column(MediaItem.videoWidth, "integer", 1),
				new Column(MediaItem.videoHeight, "integer", 1),
				new Column(MediaItem.videoFrameRate, "FLOAT", 4),
				new Column(MediaItem.audioProfile, "integer", 1),
				new Column(MediaItem.audioProfileLevel, "integer", 1),
				new Column(MediaItem.audioChannelCount, "integer", 1),
				new Column(MediaItem.audioSampleRate, "integer", 1),
				new Column(MediaItem.audioSampleFormat, "integer", 1),
				new Column(MediaItem.PROPERTY_FLAGS, "integer", 1),
				new Column(MediaItem.sharedMaster, "integer", 1),
				new Column(MediaItem.PROPERTY_SHARE_STATE, "integer", 1),
				new Column(MediaItem.lastItemSharedFromDate, "long", 6),
				new Column(MediaItem.lastItemSharedToDate, "long", 6),
				new Column(MediaItem.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
				new Column(MediaItem.orientation, "integer", 1),
				new Column(MediaItem.PROPERTY_LOCATION_NAME, "varchar", 0),
				new Column(MediaItem.latitude, "DOUBLE", 3),
				new Column(MediaItem.longitude, "DOUBLE", 3),
				new Column(MediaItem.PROPERTY_OWNERID, "varchar", 0),
				new Column(MediaItem.PROPERTY_LOCATION_CITY, "varchar", 0),
				new Column(MediaItem.PROPERTY_LOCATION_REGION, "varchar", 0),
				new Column(MediaItem.PROPERTY_LOCATION_COUNTRY, "varchar", 0),
				new Column(MediaItem.sharpness, "FLOAT", 4),
				new Column(MediaItem.vivacity, "FLOAT", 4),
				new Column(MediaItem.faces, "FLOAT", 4),
				new Column(MediaItem.curationVersion, "varchar", 0),
				new Column(MediaItem.externalMediaId, "varchar", 0),
		        new Column(MediaItem.storageType, "varchar", 0),
				new Column(MediaItem.dateTaken, "long", 6)};
        
        // The property objects are concatenated directly, so the constraint text comes from their
        // toString. With ON CONFLICT REPLACE, inserting a row whose persistent id and device id
        // pair already exists deletes the old row and stores the new one instead of failing.
        String constraints = "UNIQUE (" + MediaItem.PROPERTY_PERSISTENT_ID + "," + MediaItem.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE";
		return new ClassTable("ZMEDIAITEM", MediaItem.class, columns, constraints);
	}
	
	/**
	 * One table stores the base group class and the three group classes listed at its end, so base
	 * and subclass properties sit side by side in this single column list.
	 */
	private ClassTable createGroupTable()
	{
		Column[] columns = { new Column(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
				new Column(MediaItemGroup.PROPERTY_EDITABLE, "integer", 1),
				new Column(MediaItemGroup.PROPERTY_ORDERED, "integer", 1),
				new Column(MediaItemGroup.PROPERTY_DESCRIPTION, "varchar", 0),
				new Column(MediaItemGroup.PROPERTY_TITLE, "varchar", 0),
				new Column(MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE, "long", 6), 
				new Column(MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6), 
				new Column(MediaItemGroup.PROPERTY_DEVICE_ID, "varchar", 0),
				new Column(MediaItemGroup.PROPERTY_PERSISTENT_ID, "varchar", 0), 
				new Column(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID, "varchar", 0), 
				new Column(MediaItemGroup.PROPERTY_ITEM_COUNT, "integer", 1), 				
				new Column(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1), 				
				new Column(MediaItemGroup.PROPERTY_SUB_GROUP_TYPE, "integer", 1), 				
				new Column(MediaItemGroup.PROPERTY_SHARE_STATE, "integer", 1), 				
				new Column(MediaItemGroup.PROPERTY_FLAGS, "integer", 1), 				
				new Column(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6),	
				new Column(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),	
				new Column(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),	
				new Column(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),	
				new Column(MediaItemGroup.PROPERTY_OWNERID, "varchar", 0),
				new Column(MediaItemGroup.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
				new Column(MediaItemGroup.PROPERTY_RELEASE_DATE, "long", 6),
				new Column(MediaItemGroup.PROPERTY_START_DATE, "long", 6),
				new Column(MediaItemGroup.PROPERTY_LOCATION_NAME, "varchar", 0),
				new Column(MediaItemGroup.PROPERTY_SCENE_COUNT, "integer", 1)};
        
        // Same replace-on-conflict rule as items: a second group with an existing persistent id
        // and device id pair replaces the stored row.
        String constraints = "UNIQUE (" + MediaItemGroup.PROPERTY_PERSISTENT_ID + "," + MediaItemGroup.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE";
		// getClassTable(Class) maps any of these four exact classes to this table; their
		// subclasses are not matched.
		return new ClassTable("ZMEDIAGROUP", new Class[] { MediaItemGroup.class, AlbumGroup.class, EventGroup.class, RealTimesGroup.class}, columns, constraints);
	}
	
	private ClassTable createParticipantTable()
	{
		Column[] columns = { new Column(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
				new Column(ShareParticipant.shareIdType, "integer", 1),
				new Column(ShareParticipant.status, "integer", 1),
				new Column(ShareParticipant.lastSharedFromDate, "long", 6), 
				new Column(ShareParticipant.lastSharedToDate, "long", 6), 
				new Column(ShareParticipant.email, "varchar", 0), 
				new Column(ShareParticipant.firstName, "varchar", 0), 
				new Column(ShareParticipant.imageUrl, "varchar", 5), 
				new Column(ShareParticipant.lastName, "varchar", 0), 
				new Column(ShareParticipant.PROPERTY_OWNERID, "varchar", 0), 
				new Column(ShareParticipant.sharedId, "varchar", 0), 
				new Column(ShareParticipant.userId, "varchar", 0), 
				new Column(ShareParticipant.PROPERTY_LAST_MODIFICATION_DATE, "long", 6), 
				new Column(ShareParticipant.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6), 
				new Column(ShareParticipant.mdn, "varchar", 0), 
				new Column(ShareParticipant.authMode, "integer", 1), 
				new Column(ShareParticipant.sources, "integer", 1), 
		};
        
        // A participant is unique by owner, shared id and shared-id type together; a second insert
        // with the same three values replaces the first.
        String constraints = "UNIQUE (" + ShareParticipant.PROPERTY_OWNERID + "," + ShareParticipant.sharedId + "," + ShareParticipant.shareIdType+ ") ON CONFLICT REPLACE";
		return new ClassTable("ZSHAREPARTICIPANT", ShareParticipant.class, columns, constraints);
	}
	
    /**
     * Each row records one share from a participant. The items column holds either an item _id or
     * a group _id, and the delete triggers in createRelationTriggers remove type 1 rows for items
     * and type 2 rows for groups.
     */
    private ClassTable createShareFromEventsTable()
    {
        Column[] columns = { 
        		new Column(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
        		new Column(ShareFromEvent.itemsSharedFrom, "long", 2),
                new Column(ShareFromEvent.sharedFrom, "long", 2),
                new Column(ShareFromEvent.shareDate, "long", 6),
                new Column(ShareFromEvent.shareNote, "varchar", 0),
                new Column(ShareFromEvent.eventId, "varchar", 0),
                new Column(ShareFromEvent.eventType, "integer", 1),
                new Column(ShareFromEvent.eventFlags, "integer", 1),
                };
        
        // The same item or group, shared by the same participant under the same event id and type,
        // replaces the earlier row instead of adding a duplicate.
        String constraints = "UNIQUE (" + ShareFromEvent.itemsSharedFrom + "," + ShareFromEvent.sharedFrom + "," + ShareToEvent.eventId + "," + ShareFromEvent.eventType + ") ON CONFLICT REPLACE";
		return new ClassTable("ZSHAREFROMEVENTSV3", new Class[] {ShareFromEvent.class, ShareItemFromEvent.class, ShareGroupFromEvent.class}, columns, constraints); 
    }
    
    /**
     * Mirror of the share-from table for outgoing shares, with the same column layout and the same
     * uniqueness rule on the to-columns.
     */
    private ClassTable createShareToEventsTable()
    {
        Column[] columns = { 
        		new Column(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
        		new Column(ShareToEvent.itemsSharedTo, "long", 2),
                new Column(ShareToEvent.sharedTo, "long", 2),
        		new Column(ShareToEvent.shareDate, "long", 6),
                new Column(ShareToEvent.shareNote, "varchar", 0),
                new Column(ShareToEvent.eventId, "varchar", 0),
                new Column(ShareToEvent.eventType, "integer", 1),
                new Column(ShareToEvent.eventFlags, "integer", 1),
                };
        
        String constraints = "UNIQUE (" + ShareToEvent.itemsSharedTo + "," + ShareToEvent.sharedTo + "," + ShareToEvent.eventId + "," + ShareToEvent.eventType + ") ON CONFLICT REPLACE";
		return new ClassTable("ZSHARETOEVENTSV3", new Class[] {ShareToEvent.class, ShareItemToEvent.class, ShareGroupToEvent.class}, columns, constraints); 
    }
    
    /**
     * Reads ZSHAREFROMEVENTSV3 as a join between the item table, through the items column, and the
     * participant table, through the sharedFrom column. It needs itemTable and participantTable to
     * be built already.
     */
    private JoinTable createShareFromItemLink()
    {
        return new JoinTable("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFrom.getName(), itemTable, ShareFromEvent.sharedFrom.getName(), participantTable, false);
    }
    
    private JoinTable createShareToItemLink()
    {
        return new JoinTable("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedTo.getName(), itemTable, ShareToEvent.sharedTo.getName(), participantTable, false);
    }
    
    /**
     * Despite its name, this link joins the group table, not items, to participants through the
     * same share-from event table.
     */
    private JoinTable createShareFromParticipantLink()
    {
        return new JoinTable("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFrom.getName(), groupTable, ShareFromEvent.sharedFrom.getName(), participantTable, false);
    }

    private JoinTable createShareToParticipantLink()
    {
        return new JoinTable("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedTo.getName(), groupTable, ShareToEvent.sharedTo.getName(), participantTable, false);
    }
    
    /**
     * ZMEDIAGROUPENTRY pairs a group (ZGROUP) with an item (ZITEM). The triggers, the count update
     * and buildDeleteRowsSql spell these same column names as literals, so renaming them here
     * means changing those strings too.
     */
    private JoinTable createGroupEntryRelation()
    {
        return new JoinTable("ZMEDIAGROUPENTRY", "ZGROUP", groupTable, "ZITEM", itemTable, true);    
    }
    
    /**
     * ZMEDIAGROUPTOGROUP pairs a parent group (ZPARENTGROUP) with a child group (ZGROUP), both
     * rows of ZMEDIAGROUP; buildItemCountUpdate counts a group's children through ZPARENTGROUP.
     */
    private JoinTable createGroupToGroupRelation()
    {
        return new JoinTable("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", groupTable, "ZGROUP", groupTable, true);
    }
    
    /**
     * Pairs a notification with a participant; the column names are kept exactly as written
     * because stored databases already use them.
     */
    private JoinTable createNotifiersRelation()
    {
        return new JoinTable("ZNOTIFIERS", "ZNOTFICATION", notificationTable, "ZSHAREPARTICIPANT", participantTable, true);
    }
    
    /**
     * Already holds the columns that upgradeFromVersion11 and upgradeFromVersion12 add, so a table
     * created from this list gets none of those ALTER statements.
     */
    private ClassTable createNotificationTable()
    {
        Column[] columns = {
                new Column(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                new Column(Notification.notificationId, "varchar", 0),
                new Column(Notification.notificationType, "integer", 1),
                new Column(Notification.mediaEntityPersistentId, "varchar", 0),
                new Column(Notification.mediaEntityType, "integer", 1),
                new Column(Notification.userId, "varchar", 0),
                new Column(Notification.userName, "varchar", 0),
                new Column(Notification.firstName, "varchar", 0),
                new Column(Notification.lastName, "varchar", 0),
                new Column(Notification.snsName, "varchar", 0),
                new Column(Notification.eventId, "varchar", 0),
                new Column(Notification.releaseDate, "long", 6),
                new Column(Notification.lastModificationDate, "long", 6),
                new Column(Notification.comment, "varchar", 0),
                new Column(Notification.flags, "integer", 1),
                new Column(Notification.userPictureUrl, "varchar", 5),
                new Column(Notification.mediaUrl, "varchar", 5),
                new Column(Notification.activityDate, "long", 6),
        		new Column(Notification.title, "varchar", 0),
        		new Column(Notification.commentId, "varchar", 0),
        		new Column(Notification.initiatorsCount, "integer", 1),
        		new Column(Notification.newItemCount, "integer", 1)
        };
        
        // Notifications are unique by notification id alone; a repeated id replaces the stored
        // row.
        String constraints = "UNIQUE (" + Notification.notificationId + ") ON CONFLICT REPLACE";
		return new ClassTable("ZNOTIFICATION", new Class[] {Notification.class, ItemNotification.class, LibraryNotification.class, MediaChangeNotification.class}, columns, constraints);
    }
    
    public DatabaseSchema()
    {
    	// Six slots, filled in the order that getClassTable(int) and the relationMaps comment
    	// expect.
    	tableSchemas = new ClassTable[6];
    	
    	// The four class tables come first because the join tables and relations built below take
    	// them as arguments.
    	itemTable = createItemTable();
		groupTable = createGroupTable();
		participantTable = createParticipantTable();
		notificationTable = createNotificationTable();
		
		tableSchemas[0] = itemTable;
		tableSchemas[1] = groupTable;
		tableSchemas[2] = participantTable;
		tableSchemas[3] = notificationTable;
		// The share-event tables have not been built yet, so these two slots hold null until they
		// are assigned again after creation further down.
		tableSchemas[4] = shareFromEventsTable;
		tableSchemas[5] = shareToEventsTable;
    	
        // These three need groupTable, itemTable, notificationTable and participantTable, which
        // are all set above.
        groupEntryRelation = createGroupEntryRelation();
        groupToGroupRelation = createGroupToGroupRelation();
        notifiersRelation = createNotifiersRelation();
        
        shareFromEventsTable = createShareFromEventsTable();
        shareToEventsTable = createShareToEventsTable();
        
        // The share links read itemTable, groupTable and participantTable, which are all set by
        // this point.
        shareFromItemLink = createShareFromItemLink();
        shareToItemLink = createShareToItemLink();
        shareFromParticipantLink = createShareFromParticipantLink();
        shareToParticipantLink = createShareToParticipantLink();
        
        // Without this second assignment, slots 4 and 5 would stay null and getClassTable(Class)
        // would throw a NullPointerException when its scan reaches them.
        tableSchemas[4] = shareFromEventsTable;
		tableSchemas[5] = shareToEventsTable;
    	
		// A raw array of maps, one per class-table slot. Only slots 0, 1 and 2 receive relations
		// below, so getRelation on slots 3 to 5 always returns null rather than failing.
		relationMaps = new HashMap[6];
        
        for (int i = 0; i < relationMaps.length; i++)
        	relationMaps[i] = new HashMap<String, RelationInfo>();
        
        // Relations are registered only after the maps exist and after every join table they point
        // to has been created.
        registerItemRelations();
        registerGroupRelations();
        registerShareItemRelations();
        registerShareGroupRelations();
        registerParticipantRelations();
        
    	tables = new ArrayList<Table>();
    	
    	for (Table table : tableSchemas)
    		tables.add(table);
    	
        // Only these three join tables join the list; the four share links are left out, and the
        // event tables they read are already in it as class tables.
        tables.add(groupEntryRelation);
        tables.add(groupToGroupRelation);
        tables.add(notifiersRelation);
    }

	/**
	 * Returns CREATE INDEX IF NOT EXISTS statements: four on ZMEDIAITEM columns and one on
	 * ZMEDIAGROUPTOGROUP.ZGROUP. IF NOT EXISTS lets both upgradeFromVersion5 and
	 * upgradeFromVersion7 emit them without error.
	 */
	final List<String> createIndexes()
	{
		List<String> sql = new ArrayList<String>();
		
		sql.addAll(createIndexes("ZMEDIAITEM", itemTriggerColumns));
		sql.addAll(createIndexes("ZMEDIAGROUP", groupTriggerColumns));
        sql.addAll(createIndexes("ZMEDIAGROUPTOGROUP", groupToGroupTriggerColumns));
        
        return sql;
	}

    /**
     * Builds one BEFORE DELETE trigger named delete_<table> whose body runs one DELETE per map
     * entry; the key is the table to clean and the value is its WHERE clause. For ZMEDIAITEM with
     * the entry ZMEDIAGROUPENTRY to ZITEM = old._id, the body holds DELETE FROM ZMEDIAGROUPENTRY
     * WHERE ZITEM = old._id; . The statements follow HashMap order, which is unspecified, so none
     * may depend on another. IF NOT EXISTS keeps an existing trigger of the same name unchanged.
     */
    private String buildCascadeTrigger(String table, Map<String, String> columns)
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TRIGGER IF NOT EXISTS [");
		builder.append("delete_");
		builder.append(table);
		builder.append("] BEFORE DELETE ON [");
		builder.append(table);
		builder.append("] FOR EACH ROW BEGIN");

		for (Map.Entry<String, String> pairs : columns.entrySet())
		{
			builder.append(" DELETE FROM ");
			builder.append(pairs.getKey());
			builder.append(" WHERE ");
			builder.append(pairs.getValue());
			builder.append("; ");
		}
			
		builder.append("END");
		
		return builder.toString();
	}

    /**
     * After a row leaves ZMEDIAGROUPENTRY, recomputes the count column of the group the row
     * pointed at (old.ZGROUP).
     */
    private String subtractingTrigger(String table)
	{
		String action = buildQualifiedTrigger("old", "ZGROUP");
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TRIGGER IF NOT EXISTS ");
		builder.append("[subtracting_");
		builder.append(table);
		builder.append("] AFTER DELETE ON [");
		builder.append(table);
		builder.append("] FOR EACH ROW BEGIN ");
		builder.append(action);
		builder.append("; END");

		return builder.toString();
	}
	
    /**
     * After a row enters ZMEDIAGROUPENTRY, recomputes the count column of its group (NEW.ZGROUP).
     */
    private String addingTrigger(String table) 
	{
		String action = buildQualifiedTrigger("NEW", "ZGROUP");
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TRIGGER IF NOT EXISTS ");
		builder.append("[adding_");
		builder.append(table);
		builder.append("] AFTER INSERT ON [");
		builder.append(table);
		builder.append("] FOR EACH ROW BEGIN ");
		builder.append(action);
		builder.append("; END");

		return builder.toString();
	}
	
    /**
     * Fires after a group row is inserted and recomputes that group's own count from its new _id
     * (NEW._id), so the count reflects any entry or child rows already pointing at that id.
     */
    private String addingGroupCountTrigger(String table)
	{
		String action = buildQualifiedTrigger("NEW", idProperty.getName());
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TRIGGER IF NOT EXISTS ");
		builder.append("[adding_group_count_");
		builder.append(table);
		builder.append("] AFTER INSERT ON [");
		builder.append(table);
		builder.append("] FOR EACH ROW BEGIN ");
		builder.append(action);
		builder.append("; END");
        
		return builder.toString();
	}
    
    /**
     * Here table is the trigger row alias (old or NEW) and alias is the column. For (old, ZGROUP),
     * the expression old.ZGROUP is passed to buildItemCountUpdate.
     */
    private String buildQualifiedTrigger(String table, String alias)
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(table);
		builder.append(".");
		builder.append(alias);
		
		return buildItemCountUpdate(builder.toString());
	}
	
    /**
     * shouldCount is an SQL expression for one group _id. The statement sets that group's count
     * column to its number of ZMEDIAGROUPENTRY rows plus the number of ZMEDIAGROUPTOGROUP rows
     * naming it as parent. A group with 3 entries and 2 child groups gets 5.
     */
    final String buildItemCountUpdate(String shouldCount)
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("UPDATE ZMEDIAGROUP SET ");
		builder.append(MediaItemGroup.PROPERTY_ITEM_COUNT.getName());
		builder.append("= ");
		
		//items count
		builder.append("(SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE ZGROUP = ");
		builder.append(shouldCount);
		builder.append(")");
		//groups count
		builder.append("+(");
        builder.append("SELECT COUNT(*)");
        builder.append("FROM ZMEDIAGROUPTOGROUP ");
        builder.append(" WHERE ZMEDIAGROUPTOGROUP.");
        builder.append("ZPARENTGROUP = ");
        builder.append(shouldCount);
        builder.append(" )");

		// Limiting the update to the one group means each trigger firing rewrites only that
		// group's row.
		builder.append(" WHERE ZMEDIAGROUP.");
		builder.append(idProperty.getName());
		builder.append(" = ");
		builder.append(shouldCount);

		return builder.toString();
	}
	
    /**
     * The drop helpers rebuild the trigger names made above as prefix plus table, for example
     * delete_ZMEDIAITEM. The brackets used at creation only quote the name, so the unbracketed
     * name here refers to the same trigger.
     */
    private String dropDeleteTrigger(String table) 
	{
		return dropTrigger(table, "delete_");
	}
    
	private String dropSubtractingTrigger(String table)
	{
		return dropTrigger(table, "subtracting_");
	}
	
    private String dropAddingTrigger(String table) 
	{
		return dropTrigger(table, "adding_");
	}
	
    /**
     * adding_group_count_ZMEDIAGROUP and adding_ZMEDIAGROUPENTRY differ in both prefix and table,
     * so the two drops never hit the same trigger.
     */
    private String dropAddingGroupCountTrigger(String table)
	{
		return dropTrigger(table, "adding_group_count_");
	}
    
    private String dropTrigger(String table, String type) 
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("DROP TRIGGER IF EXISTS ");
		builder.append(type);
		builder.append(table);
		
		return builder.toString();
	}

    /**
     * Returns six statements in a fixed order: the cascade-delete triggers for items, groups and
     * participants, then the entry-table subtract and add triggers, then the group insert trigger.
     * Deleting a group removes its entries, every group-to-group row where it is parent or child,
     * and its type 2 share events. Deleting a participant removes its share events in both
     * directions.
     */
    final List<String> createRelationTriggers() 
	{
		List<String> sqlArray = new ArrayList<String>();
		Map<String, String> columns = null;
		
		columns = new HashMap<String, String>();
		columns.put("ZMEDIAGROUPENTRY", "ZITEM = old." + idProperty.getName());
		// The type condition matters because the items column holds item and group ids alike:
		// deleting item 5 must not remove the events of a group that also has _id 5.
		columns.put("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFrom.getName() + " = old." + idProperty.getName() + " AND " + ShareFromEvent.eventType.getName() + " = 1");
		columns.put("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedTo.getName() + " = old." + idProperty.getName() + " AND " + ShareToEvent.eventType.getName() + " = 1");
		sqlArray.add(buildCascadeTrigger("ZMEDIAITEM", columns));
		
		columns = new HashMap<String, String>();
		columns.put("ZMEDIAGROUPENTRY", "ZGROUP = old." + idProperty.getName());
		columns.put("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP = old." + idProperty.getName() + " OR ZGROUP = old." + idProperty.getName());
		columns.put("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFrom.getName() + " = old." + idProperty.getName() + " AND " + ShareFromEvent.eventType.getName() + " = 2");
		columns.put("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedTo.getName() + " = old." + idProperty.getName() + " AND " + ShareToEvent.eventType.getName() + " = 2");
		sqlArray.add(buildCascadeTrigger("ZMEDIAGROUP", columns));
		
		columns = new HashMap<String, String>();
		columns.put("ZSHAREFROMEVENTSV3", ShareFromEvent.sharedFrom.getName() + " = old." + idProperty.getName());
		columns.put("ZSHARETOEVENTSV3", ShareToEvent.sharedTo.getName() + " = old." + idProperty.getName());
		sqlArray.add(buildCascadeTrigger("ZSHAREPARTICIPANT", columns));
		
		
		// The subtract and add triggers keep counts current as entries change; each one recomputes
		// the whole count instead of adding or subtracting one, so repeated firings cannot drift.
		sqlArray.add(subtractingTrigger("ZMEDIAGROUPENTRY"));
		
		sqlArray.add(addingTrigger("ZMEDIAGROUPENTRY"));
		
		sqlArray.add(addingGroupCountTrigger("ZMEDIAGROUP"));
		
		return sqlArray;
	}
	
	/**
	 * Drops all six trigger names that createRelationTriggers creates. The upgrades run this first
	 * because CREATE TRIGGER IF NOT EXISTS would otherwise keep an older body under the same name.
	 */
	final List<String> dropRelationTriggers()
	{
		List<String> sqlArray = new ArrayList<String>();
		
		sqlArray.add(dropDeleteTrigger("ZMEDIAITEM"));
		sqlArray.add(dropDeleteTrigger("ZMEDIAGROUP"));
		sqlArray.add(dropDeleteTrigger("ZSHAREPARTICIPANT"));

		sqlArray.add(dropSubtractingTrigger("ZMEDIAGROUPENTRY"));	

		sqlArray.add(dropAddingGroupCountTrigger("ZMEDIAGROUP"));
		sqlArray.add(dropAddingTrigger("ZMEDIAGROUPENTRY"));	

		return sqlArray;
	}
	
    /**
     * Item-side relations through ZMEDIAGROUPENTRY. Each maps an item property name to the group
     * column it lists (title, persistent id or _id) and is stored in slot 0.
     */
    private void registerItemRelations()
    {
        RelationInfo groupNamesRelation = new RelationInfo(MediaItem.groupNames.getName(), MediaItemGroup.PROPERTY_TITLE.getName(), itemTable, groupTable, groupEntryRelation);
        RelationInfo groupPersonIdsRelation = new RelationInfo(MediaItem.groupPersonIds.getName(), MediaItemGroup.PROPERTY_PERSISTENT_ID.getName(), itemTable, groupTable, groupEntryRelation);
        RelationInfo groupIdsRelation = new RelationInfo(MediaItem.groupIds.getName(), idProperty.getName(), itemTable, groupTable, groupEntryRelation);
        
        // register properties in maps
        registerRelation(groupNamesRelation, 0);
        registerRelation(groupPersonIdsRelation, 0);
        registerRelation(groupIdsRelation, 0);
    }
    
    /**
     * A group's parent ids are read through ZMEDIAGROUPTOGROUP as the parents' persistent ids,
     * stored in slot 1.
     */
    private void registerGroupRelations()
    {
        RelationInfo parentGroupIds = new RelationInfo(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS.getName(), MediaItemGroup.PROPERTY_PERSISTENT_ID.getName(), groupTable, groupTable, groupToGroupRelation);
        
        registerRelation(parentGroupIds, 1);
    }
    
    /**
     * An item's shared-from and shared-to ids are read as participant shared ids through the item
     * share links, stored in slot 0.
     */
    private void registerShareItemRelations()
    {
        RelationInfo sharedFrom = new RelationInfo(MediaItem.sharedFromIds.getName(), ShareParticipant.sharedId.getName(), itemTable, participantTable, shareFromItemLink);
        RelationInfo sharedTo = new RelationInfo(MediaItem.sharedToIds.getName(), ShareParticipant.sharedId.getName(), itemTable, participantTable, shareToItemLink);

        registerRelation(sharedFrom, 0);
        registerRelation(sharedTo, 0);
    }
    
    /**
     * The same share relations for groups, read through the group share links and stored in slot
     * 1.
     */
    private void registerShareGroupRelations()
    {
        RelationInfo sharedFrom = new RelationInfo(MediaItemGroup.PROPERTY_SHARED_FROM_IDS.getName(), ShareParticipant.sharedId.getName(), groupTable, participantTable, shareFromParticipantLink);
        RelationInfo sharedTo = new RelationInfo(MediaItemGroup.PROPERTY_SHARED_TO_IDS.getName(), ShareParticipant.sharedId.getName(), groupTable, participantTable, shareToParticipantLink);

        registerRelation(sharedFrom, 1);
        registerRelation(sharedTo, 1);
    }
    
    /**
     * Participant-side relations in slot 2 pass null where the other registrations name a target
     * column.
     */
    private void registerParticipantRelations()
    {
        RelationInfo itemsSharedFrom = new RelationInfo(ShareParticipant.itemsSharedFrom.getName(), null, participantTable, itemTable, shareToItemLink);
        RelationInfo itemsSharedTo = new RelationInfo(ShareParticipant.itemsSharedTo.getName(), null, participantTable, itemTable, shareFromItemLink);
        
        registerRelation(itemsSharedFrom, 2);
        registerRelation(itemsSharedTo, 2);
    }
    
	/**
	 * Returns ALTER TABLE ... ADD statements, in array order, for the columns of schemaColumns
	 * that MediaLibraryHelper.findMissingColumns reports for tableName in db. It returns null when
	 * schemaColumns is null or nothing is reported. With itemColumnsV14 and the date-taken column
	 * reported, it yields one ALTER TABLE ZMEDIAITEM ADD <name> long;. Only reported names are
	 * added, so rerunning a step against a table that already has them adds nothing.
	 */
	private List<String> addMissingColumns(String tableName, Column[] schemaColumns, SQLiteDatabase db) 
	{
		List<String> missingColumns = null;
		
		if (schemaColumns != null)
		{
			List<String> columnNames = new ArrayList<String>();
			
			for (int i = 0; i < schemaColumns.length; i++)
				columnNames.add(schemaColumns[i].name);
			
			missingColumns = MediaLibraryHelper.findMissingColumns(tableName,columnNames, db);
		}
		
		List<String> sqlArray = null;
		
		if (missingColumns != null && missingColumns.size() > 0)
		{
			sqlArray = new ArrayList<String>(missingColumns.size());
			
			for (int j = 0; j < schemaColumns.length; j++)
			{
				Column col = schemaColumns[j];
				
				// contains does a linear search per column; the arrays passed here hold at most
				// ten columns.
				if (missingColumns.contains(col.name))
					sqlArray.add("ALTER TABLE " + tableName + " ADD " + col.name + " " + col.type + ";"); 
			}
		}
		else
			sqlArray=null;	
		
		return sqlArray;
	}

    /**
     * Emits one statement per column, named index_<table>_<column>; an empty array gives an empty
     * list. For ZMEDIAGROUPTOGROUP and ZGROUP the result is CREATE INDEX IF NOT EXISTS
     * index_ZMEDIAGROUPTOGROUP_ZGROUP ON ZMEDIAGROUPTOGROUP ( ZGROUP );.
     */
    private List<String> createIndexes(String tableName, String []columnNames) 
	{
		List<String> sqlArray = new ArrayList<String>(columnNames.length);
		
		for (int i = 0; i < columnNames.length; i++) 
		{
			String columnName = columnNames[i];
	
			sqlArray.add("CREATE INDEX IF NOT EXISTS " + " index_" + tableName + "_" + columnName + " ON " + tableName	+ " ( " + columnName + " );");
		}
		
		return sqlArray;
	}
	
	/**
	 * IF EXISTS makes dropping an index that is absent a no-op instead of an error.
	 */
	private List<String> dropIndexes(String[] indexNames) 
	{
		List<String> sqlArray = new ArrayList<String>(indexNames.length);
		
		for (int i = 0; i < indexNames.length; i++)
 			sqlArray.add("DROP INDEX IF EXISTS " + indexNames[i] + ";"); 
		
		return sqlArray;
	}
    
    /**
     * Builds UPDATE updateTable SET updateColumn = ( SELECT fromField FROM fromTable WHERE
     * keyField = foreignKeyColumn ). This is a correlated subquery, so each target row gets the
     * value from its matching fromTable row, or NULL if none matches. Unqualified names resolve to
     * fromTable first, so keyField should belong to fromTable and foreignKeyColumn only to
     * updateTable.
     */
    private List<String> populateColumn(String updateTable, String updateColumn,
            String fromTable, String fromField, String keyField, String foreignKeyColumn) 
	{
		List<String> sqlArray = null;

		// Returns null, not an empty list, when the target table or column is null; callers check
		// for null before adding the result.
		if (updateTable != null && updateColumn != null)
		{
			sqlArray = new ArrayList<String>(1);
			
			StringBuilder builder = new StringBuilder();
			
			builder.append("UPDATE ");
			builder.append(updateTable);
			builder.append(" SET ");
			builder.append(updateColumn);
			builder.append(" = ( SELECT ");
			builder.append(fromField);
			builder.append(" FROM ");
			builder.append(fromTable);
			builder.append(" WHERE ");
			builder.append(keyField);
			builder.append(" = ");
			builder.append(foreignKeyColumn);
			builder.append(" );");

			sqlArray.add(builder.toString());
		}

		return sqlArray;
	}
	
	/**
	 * Moves shares from the old ZSHAREDFROM and ZSHAREDTO tables into the event tables, rebuilds
	 * the triggers, and adds the V2 item and group columns.
	 */
	final List<String> upgradeFromVersion1(SQLiteDatabase db)
    {
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 1->2!!!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlArray.add(MediaLibraryHelper.buildCreateTableSql(shareFromEventsTable));
		// Copies only the two id columns from ZSHAREDFROM; the other event columns are not filled
		// by this insert. The copy must come before the DROP that follows it in the list.
		sqlArray.add("INSERT INTO ZSHAREFROMEVENTSV3 ( " 
				+ ShareFromEvent.itemsSharedFrom.getName() + 
				" , " + ShareFromEvent.sharedFrom.getName() +  
				" )  SELECT " + ShareFromEvent.itemsSharedFrom.getName() + " , " + ShareFromEvent.sharedFrom.getName() + " FROM " +  "ZSHAREDFROM");
		sqlArray.add("DROP TABLE " + "ZSHAREDFROM");
		// Fills eventId on every row with the sharedId of the participant whose _id equals the
		// row's sharedFrom value; rows with no such participant get NULL.
		sqlFragment = populateColumn("ZSHAREFROMEVENTSV3", ShareFromEvent.eventId.getName(), "ZSHAREPARTICIPANT", ShareParticipant.sharedId.getName(), idProperty.getName(), ShareFromEvent.sharedFrom.getName());
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);

		sqlArray.add(MediaLibraryHelper.buildCreateTableSql(shareToEventsTable));
		sqlArray.add("INSERT INTO ZSHARETOEVENTSV3 ( " 
				+ ShareToEvent.itemsSharedTo.getName() + 
				" , " + ShareToEvent.sharedTo.getName() + 
				" )  SELECT " + ShareToEvent.itemsSharedTo.getName() + " , " + ShareToEvent.sharedTo.getName() + " FROM " + "ZSHAREDTO");
		sqlArray.add("DROP TABLE " + "ZSHAREDTO");
		sqlFragment = populateColumn("ZSHARETOEVENTSV3", ShareToEvent.eventId.getName(), "ZSHAREPARTICIPANT", ShareParticipant.sharedId.getName(), idProperty.getName(), ShareToEvent.sharedTo.getName());
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);

		// Trigger rebuilding comes after both event tables exist in the statement order, because
		// the delete triggers name them.
		sqlFragment = dropRelationTriggers();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);

		sqlFragment = createRelationTriggers();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV2, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = addMissingColumns("ZMEDIAGROUP", groupColumnsV2, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
    }

	/**
	 * Adds the normalized-title column to items; nothing else changes in this step.
	 */
	public final List<String> upgradeFromVersion2(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 2->3!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV3, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Rebuilds all relation triggers and adds orientation, location name, latitude and longitude
	 * to items.
	 */
	final List<String> upgradeFromVersion3(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 3->4!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = dropRelationTriggers();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);

		sqlFragment = createRelationTriggers();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV4, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	// clears titles that IMPUtil reports as blank and saves the changed items
	final void updateFromVersion3To4()
	{
		TagLogger.info("RP-MediaLibrary", "updateFromVersion3To4: start");
		
		// Loads all items matching the query built with 0 into one in-memory list before any are
		// changed.
		MediaLibrary library = MediaLibrary.getInstance();
		List<MediaItem> items = library.queryItems(new MediaQuery(0));
		
		TagLogger.info("RP-MediaLibrary", "updateFromVersion3To4: Items retrieved: " + items.size());
		
		final List<MediaItem> changedItems = new ArrayList<MediaItem>();
		
		for (MediaItem item : items)
		{
			// Only titles that IMPUtil.isBlank accepts are set to null; other items are left out
			// of the save.
			if (IMPUtil.isBlank(item.getTitle()))
			{
				item.setTitle(null);
				changedItems.add(item);
			}
		}
		
		// Any save error reaches only the listener, which logs it; nothing is returned to the
		// caller. changedItems is declared final so the anonymous listener can read its size.
		library.saveItems(changedItems, new MediaSaveListener()
		{
			@Override
			public void mediaLibraryDidSave(MediaLibrary savedLibrary, Exception error)
			{
				if (error != null)
					TagLogger.error("RP-MediaLibrary", "updateFromVersion3To4: save failed " + changedItems.size(), error);
				else
					TagLogger.info("RP-MediaLibrary", "updateFromVersion3To4: save completed " + changedItems.size());
			}
		});
	}

	/**
	 * Adds the V5 item, group and participant columns, creates ZMEDIAGROUPTOGROUP and the current
	 * event tables, and then rebuilds the triggers. The group delete trigger names
	 * ZMEDIAGROUPTOGROUP, so the trigger rebuild follows its creation.
	 */
	final List<String> upgradeFromVersion4(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 4->5!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV5, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = addMissingColumns("ZMEDIAGROUP", groupColumnsV5, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = addMissingColumns("ZSHAREPARTICIPANT", participantColumnsV5, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlArray.add(MediaLibraryHelper.buildCreateTableSql(groupToGroupRelation));
		
		sqlArray.add(MediaLibraryHelper.buildCreateTableSql(shareFromEventsTable));
		// The ZSHAREFROMEVENTS table is dropped without its rows being copied into
		// ZSHAREFROMEVENTSV3; the same holds for ZSHARETOEVENTS below.
		sqlArray.add("DROP TABLE IF EXISTS " + "ZSHAREFROMEVENTS");
		
		sqlArray.add(MediaLibraryHelper.buildCreateTableSql(shareToEventsTable));
		sqlArray.add("DROP TABLE IF EXISTS " + "ZSHARETOEVENTS");
		
		sqlFragment = dropRelationTriggers();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);

		sqlFragment = createRelationTriggers();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Adds the location and quality columns to items and then emits the index statements.
	 */
	final List<String> upgradeFromVersion5(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 5->6!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV6, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = createIndexes();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Adds the group release-date column.
	 */
	final List<String> upgradeFromVersion6(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 6->7!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZMEDIAGROUP", groupColumnsV7, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Adds the group start-date and location-name columns, then replaces the item index with the
	 * per-column indexes.
	 */
	final List<String> upgradeFromVersion7(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 7->8!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZMEDIAGROUP", groupColumnsV8, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		// Removes an index named index_ZMEDIAITEM. Names from createIndexes always carry a column
		// suffix, so this is not one of them; the per-column indexes are then created with IF NOT
		// EXISTS.
		sqlFragment = dropIndexes(new String[] { "index_ZMEDIAITEM" });
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = createIndexes();
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Adds the group scene-count column.
	 */
	final List<String> upgradeFromVersion8(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 8->9!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZMEDIAGROUP", groupColumnsV9, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Adds the V10 participant date and mdn columns and the item faces and curation-version
	 * columns.
	 */
	final List<String> upgradeFromVersion9(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 9->10!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZSHAREPARTICIPANT", participantColumnsV10, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV10, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Creates the notification table and the notifiers join table that pairs notifications with
	 * participants, and adds the participant authMode and sources columns.
	 */
	final List<String> upgradeFromVersion10(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 10->11!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlArray.add(MediaLibraryHelper.buildCreateTableSql(notificationTable));
		
		sqlFragment = addMissingColumns("ZSHAREPARTICIPANT", participantColumnsV11, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlArray.add(MediaLibraryHelper.buildCreateTableSql(notifiersRelation));
		
		return sqlArray;
	}

	/**
	 * Adds the comment-id and initiators-count columns to notifications.
	 */
	final List<String> upgradeFromVersion11(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 11->12!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZNOTIFICATION", notificationColumnsV12, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Adds the new-item-count column to notifications and the storage-type and external-id columns
	 * to items.
	 */
	final List<String> upgradeFromVersion12(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 12->13!");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZNOTIFICATION", notificationColumnsV13, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV13, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * Adds the date-taken column to items.
	 */
	final List<String> upgradeFromVersion13(SQLiteDatabase db)
	{
		TagLogger.error("RP-MediaLibrary", "Database update needs to happen 13->14");
		
		List<String> sqlArray = new ArrayList<String>();
		List<String> sqlFragment = null;
		
		sqlFragment = addMissingColumns("ZMEDIAITEM", itemColumnsV14, db);
		if (sqlFragment != null)
			sqlArray.addAll(sqlFragment);
		
		return sqlArray;
	}

	/**
	 * The statement that removes one object's (an item's or a group's) rows from the group entry
	 * join table. objectID is the object's _id as text; anything but a number is refused.
	 */
	final String buildDeleteRowsSql(String objectID)
	{
		// The id is written back from the parsed long, so only a plain number reaches the
		// statement; "42" gives DELETE FROM ZMEDIAGROUPENTRY WHERE ZITEM = 42 OR ZGROUP = 42. The
		// OR means that an item and a group sharing the same _id both lose their entry rows.
		long id = Long.parseLong(objectID);
		return "DELETE FROM ZMEDIAGROUPENTRY WHERE ZITEM = " + id + " OR ZGROUP = " + id;
	}

	/**
	 * Returns the list itself, not a copy, so adding to or removing from it changes what this
	 * schema reports.
	 */
	public final List<Table> getTables()
	{
		return tables;
	}

	/**
	 * Slots follow tableSchemas order; an index outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final ClassTable getClassTable(int index)
	{
		return tableSchemas[index];
	}

	/**
	 * Uses the entity's runtime class, so an instance of a subclass not listed in any table makes
	 * the lookup throw.
	 */
	public final ClassTable getClassTable(MediaEntity2 entity)
	{
		return getClassTable(entity.getClass());
	}

	/**
	 * Scans the six class tables in order and returns the first whose class list contains
	 * entityClass, compared with equals on the exact class, so superclasses and interfaces never
	 * match.
	 */
	public final ClassTable getClassTable(Class<?> entityClass)
	{
		for (ClassTable table : tableSchemas)
		{
			Class[] classes = table.classes;
			
			if (classes != null)
			{
				// Both branches compare with equals, so the split only avoids a loop for
				// single-class tables; a table whose classes array is null is skipped.
				if (classes.length != 1)
				{
					for (Class tableClass : classes)
					{
						if (tableClass.equals(entityClass))
							return table;
					}
					
					continue;
				}
				
				if (!classes[0].equals(entityClass))
					continue;
				
				return table;
			}
		}
		
		// Reached when no table lists the class, for example a group subclass other than the four
		// registered for ZMEDIAGROUP.
		throw new IllegalArgumentException("DataModel: unknown entity: " + entityClass.getName());
	}

	/**
	 * index must be 0 to 5; an unknown property name, or any name in slots 3 to 5, yields null.
	 */
	public final RelationInfo getRelation(int index, String propertyName)
	{
		return relationMaps[index].get(propertyName);
	}

	/**
	 * A relation registered again under the same name in the same slot replaces the earlier one.
	 */
	private void registerRelation(RelationInfo relation, int index)
	{
		relationMaps[index].put(relation.name, relation);
	}
}
