/*
 * Non-instantiable holder of a fixed score for each event-type name, filled once when the class
 * loads.
 */
package com.bridato.syncdrive.android.model.appenrich;

import java.util.HashMap;

public final class Constants {

    private static HashMap<String, Integer> eventScores = null;

    static {
		// Keys match event names passed to trackEvent, such as NEW_ALBUM (20) and
		// ADD_PICTURE_TO_ALBUM (5). The double-brace form builds an anonymous HashMap subclass.
		eventScores = new HashMap<String, Integer>() {{
			put("MULTI_FILE_DOWNLOAD", 50);
			put("SETTINGS_CHANGED", 5);
			put("HOMESCREEN_LAUNCH", 5);
			put("VIEW_PICTURE", 10);
			put("NEW_ALBUM", 20);
			put("ADD_PICTURE_TO_ALBUM", 5);
			put("VIDEO_PLAYBACK", 10);
			put("MUSIC_PLAYBACK", 10);
			put("MANUAL_SYNC_COMPLETED", 10);
			put("MANUAL_UPLOAD_MEDIA", 15);
			put("UPGRADE", 100);
			put("CLOUD_APP_INTERACTIONS", 10);
			put("SCHEDULED_BACKUP", 10);
			put("SETTINGS_OFF_TO_ON", 5);
			put("DELETE_CONTENT_FROM_CLOUD", 5);
			put("RESTORE", 80);
		}};
    }
    
    
    private Constants() {
        
    }
    
}
