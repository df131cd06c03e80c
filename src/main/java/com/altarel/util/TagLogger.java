/*
 * Filters log messages by tag and forwards them to Android's Log. The static initializer gives
 * each known tag a minimum level that depends on whether this is a debug build. loadConfig then
 * replaces those levels from AppConfig once an AppContext exists, and is retried on every log call
 * until it succeeds. Each log call checks the tag's level through isLoggable, then the global
 * enabled switch, then picks the Log method for the level, with or without a throwable.
 */
package com.altarel.util;

import android.util.Log;
import android.util.Pair;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.ui.application.AppContext;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class TagLogger {
	private static FileWriter logWriter = null;
	static private boolean enabled = true;
	static private boolean configLoaded = false;
    
    /**
     * Parallel five-entry arrays holding one name and one ARGB color per level, from Verbose to
     * Error.
     */
    public static final String[] levelNames = new String[] { "Verbose", "Debug", "Info", "Warning", "Error" };
    public static final int[] levelColors = new int[] { 0xff000000, 0xff020c7d, 0xff0f7d12, 0xfffd7f23, 0xfffc0d1b };
    
    public static void setEnabled( boolean enabled ) {
    	TagLogger.enabled = enabled;
    }
    
    /**
     * A message passes when its level is at or above the tag's minimum, and a tag with no entry
     * uses the RP-Other level. Example: a tag stored at Log.ERROR drops debug messages but still
     * passes errors, since ERROR <= ERROR.
     */
    public static boolean isLoggable(String tag, int level) {
    	loadConfig();
    	
    	Integer tagLevel = tagLevels.get(tag);
    	
    	if (tagLevel == null) {
    	    tagLevel = tagLevels.get("RP-Other");
        }
    	
    	return tagLevel <= level;
    }
    
    /**
     * Before the configuration is loaded, the new level is kept only in memory and becomes the
     * fallback that loadConfig passes to AppConfig.getTagLevel. After loading, the level is also
     * written to AppConfig.
     */
    public static void setLevel(String tag, int level) {
    	tagLevels.put( tag, level );
    	
    	if (configLoaded) {
    		AppConfig.setTagLevel(tag, level);
    	}
    }
    
    /**
     * Only tags that have an entry may be passed; for any other tag the map returns null, and
     * unboxing it throws NullPointerException.
     */
    public static int getLevel(String tag) {
    	return tagLevels.get(tag);
    }

    /**
     * Besides logging, this also prints the stack trace to standard error.
     */
    public static void errorWithStackTrace( String tag, String message, Throwable throwable ) {
	    log(Log.ERROR, tag, message, throwable);
	    if (throwable != null) {
	        throwable.printStackTrace();
        }
    }

    public static void error( String tag, String message, Throwable throwable ) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        log(Log.WARN, tag, message, throwable);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void verbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }
    
    private static void log(int level, String tag, String message, Throwable throwable) {
        if (TagLogger.isLoggable(tag, level)) {
        	
        	
            // A null message becomes an empty string so the Log methods always get one. The
            // enabled switch is checked after isLoggable, so configuration loading is still
            // attempted while logging is off.
            if (message == null) {
                message = "";
            }

        	if (!enabled) {
        		return;
        	}
        	
        	if (throwable != null) {
        		switch (level) {
        		case Log.ERROR:
        			TagLogger.printError(tag, message, throwable);
        			break;
        			
        		case Log.WARN:
        			TagLogger.printWarning(tag, message, throwable);
        			break;
        			
        		case Log.INFO:
        			TagLogger.printInfo(tag, message, throwable);
        			break;
        			
        		case Log.DEBUG:
        			TagLogger.printDebug(tag, message, throwable);
        			break;

        		case Log.VERBOSE:
        			TagLogger.printVerbose(tag, message, throwable);
        			break;

    			// Levels without their own case, such as Log.ASSERT, are written at verbose.
    			default:
    				TagLogger.printVerbose(tag, message, throwable);      					
        		}
        	}
        	else {
        		switch (level) {
        		case Log.ERROR:
        			TagLogger.printError(tag, message);
        			break;
        			
        		case Log.WARN:
        			TagLogger.printWarning(tag, message);
        			break;
        			
        		case Log.INFO:
        			TagLogger.printInfo(tag, message);
        			break;
        			
        		case Log.DEBUG:
        			TagLogger.printDebug(tag, message);
        			break;

        		case Log.VERBOSE:
        			TagLogger.printVerbose(tag, message);
        			break;

    			default:
    				TagLogger.printVerbose(tag, message);      					
        		}
        	}
        }
    }

    
    private static void loadConfig() {
    	
    	try {
    		// Runs only once an AppContext exists. Each stored level is replaced by
    		// AppConfig.getTagLevel, with the current level as fallback, and clamped to the range
    		// Log.VERBOSE to Log.ERROR. Replacing the value of an existing key is not a structural
    		// change, so putting while iterating keySet is allowed.
    		if (configLoaded == false && AppContext.getInstance() != null) {
	    		for (String tag : tagLevels.keySet()) {
	    			int level = (int)AppConfig.getTagLevel(tag, tagLevels.get(tag));
		
	    			if (level < Log.VERBOSE) {
	    				level = Log.VERBOSE;
	    			}
	    			if (level > Log.ERROR) {
	    			    level = Log.ERROR;
                    }
	    			tagLevels.put(tag, level);        			
	    		}
	    		
	    		// An exception skips this line, which leaves the flag false so the next logging
	    		// call retries, although tags handled before the failure keep their new levels.
	    		configLoaded = true;
    		}
    	}
    	catch (Exception ex) {
    		// ignored; this method is called again on the next logging attempt
    	}
    }

    static private void printError(String tag, String message) {
        Log.e(tag, message);
    }

    static private void printDebug(String tag, String message) {
        Log.d(tag, message);
    }

    static private void printVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    private static void printInfo(String tag, String message) {
        Log.i(tag, message);
    }

    static private void printWarning(String tag, String message) {
        Log.w(tag, message);
    }
    
    static private void printError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    static private void printDebug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    static private void printVerbose(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    private static void printInfo(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    static private void printWarning(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
    
    /**
     * Stores a human-readable label with the tag and seeds the tag's minimum level; registering
     * the same tag again overwrites the level.
     */
    static private void registerTag(String label, String tag, int initialLevel) {
    	registeredTags.add(new Pair<String, String>(label, tag));
		tagLevels.put(tag, initialLevel);        	
    }
    
    /**
     * Both collections are declared above the static block because static initializers run in
     * textual order; declared below it, they would still be null when registerTag runs.
     */
    static private ArrayList<Pair<String, String>> registeredTags = new ArrayList<Pair<String, String>>();
    static private HashMap<String, Integer> tagLevels = new HashMap<String, Integer>();    
    
    static {
    	// These local names map to Android constants: finestLevel is INFO, infoLevel is DEBUG,
    	// debugLevel is VERBOSE and disabled is ERROR. A tag set to disabled still passes error
    	// messages. Example: RP-Application gets DEBUG in debug builds and INFO otherwise.
    	boolean isDebug = AppEnvironment.debugBuild;
    	int finestLevel = Log.INFO;
    	int infoLevel = Log.DEBUG;
    	int debugLevel = Log.VERBOSE;
    	int disabled = Log.ERROR;

    	registerTag("Photo access secure", "RP-URLTokenRetriever", disabled);
    	registerTag("DM traces", "RP-DevicesManagement", disabled);
    	registerTag("Cloud Device", "RP-CloudDevice", isDebug? infoLevel : finestLevel);
    	registerTag("Video Player", "RP-VideoPlayer", disabled);
    	registerTag("Transfer Manager", "RP-Transfer", disabled);
    	registerTag("Share Manager", "RP-Share", isDebug? infoLevel : disabled);
    	registerTag("Http Communication", "RP-Http", disabled);
    	registerTag("Facebook", "RP-Facebook", disabled);
    	registerTag("Google", "RP-Google", isDebug? infoLevel : disabled);
    	registerTag("Instagram", "RP-Instagram", disabled);
    	registerTag("Twitter", "RP-Twitter", disabled);
    	registerTag("Media Server", "RP-MediaServer", disabled);
    	registerTag("Media Scanner", "RP-MediaScanner", isDebug? finestLevel : disabled);
    	registerTag("Chrome Cast", "RP-ChromeCast", disabled);
    	registerTag("Media Library", "RP-MediaLibrary", isDebug? infoLevel : disabled);
    	registerTag("Application", "RP-Application", isDebug? infoLevel : finestLevel);
    	registerTag("Referral", "RP-Referral", disabled);
    	registerTag("Transcoding", "RP-Transcode", disabled);
    	registerTag("Photos", "RP-Photo", disabled);
    	registerTag("Auto Uploads", "RP-AutoUpload", disabled);
    	registerTag("Gallery", "RP-Gallery", disabled);
    	registerTag("RealTimes", "RP-RealTimes", disabled);
        registerTag("RealTimes-Engine", "RP-RT-Engine", disabled);
    	registerTag("RealTimes-Grouping", "RP-Grouping", disabled);
    	registerTag("Image Manager", "RP-Images", disabled);
    	registerTag("Cloud Library Update", "RP-CloudLibRefresh", isDebug? debugLevel : disabled);
    	// RP-Other is the fallback for unregistered tags in isLoggable; without this entry, that
    	// lookup would unbox null.
    	registerTag("Other", "RP-Other", disabled);
        registerTag("Album", "Album Sharing", disabled);
        registerTag("Photo Curation", "RP-PhotoCuration", disabled);
        registerTag("Social", "RP-Social", disabled);
        registerTag("RTNotifications", "RP-RTNotifications", disabled);
        registerTag("Cloud Flow Check", "RP-CloudFlowCheck", disabled);
        registerTag("Remove Info", "RP-RemoveInfo", disabled);
        registerTag("Cloud devices pauses", "RP-CDPauseCycle", disabled);
        registerTag("Push Notifications", "RP-PushNotifications", disabled);
        registerTag("Cloud Featured Audio", "RP-RTACloud", disabled);
        registerTag("Purchase flow", "RP-PurchaseFlow", disabled);
        registerTag("User Info", "RP-UserInfo", disabled);
        registerTag("Carrier Info", "RP-CarrierInfo", disabled);
        registerTag("User Contacts", "RP-CONTACTS", disabled);
        registerTag("Dropbox", "RP-Dropbox", disabled);
        registerTag("Vivo", "RP-Vivo", disabled);
        registerTag("External Storage", "RP-ExternalStorage", disabled);
        registerTag("Mixpanel", "RP-Mixpanel", disabled);
        
        // apply configured levels, if available
    	loadConfig();
    }
}
