package com.altarel.realtimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.altarel.IMP.ui.application.Home;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.realtimes.sdksupport.KeyValidator;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * StoryPlayer class provides a way to play stories in the RealTimes player.
 */
public class StoryPlayer {
    /**
     * Optional: Story auto play mode passed to the player
     */
    public static final String OPTION_STORY_AUTO_PLAY_MODE = "option_story_auto_play_mode";

    /**
     * Pass current subscriber email id
     */
    public static final String OPTION_SUBSCRIBER_EMAIL = "option_subscriber_email";

    /**
     * Required: Pass current subscriber id
     */
    public static final String OPTION_SUBSCRIBER_ID = "option_subscriber_id";

    /**
     * Optional: Pass current subscriber account persistent id
     */
    public static final String OPTION_ACCOUNT_PERSISTENT_ID = "option_account_persistent_id";

    /**
     * Directory which should be used by the player for saving videos of stories.
     * If not passed, a default shared directory is created.
     */
    public static final String OPTION_SAVED_VIDEOS_DIRECTORY = "option_saved_videos_directory";
    /**
     * Directory which should be used by the player for storing story media other than videos.
     * If not passed, a default shared directory is created.
     */
    public static final String OPTION_STORY_MEDIA_DIRECTORY = "option_story_media_directory";
    /**
     * Requests a thumbnail to be generated for saved videos
     */
    public static final String OPTION_GENERATE_THUMBNAIL_FOR_VIDEO = "option_generate_thumbnail";

    public static final String OPTION_RETURN_INTENT = "option_return_intent";
    /**
     * Only the presence of each key is checked, so a required key mapped to null still passes.
     */
    private static final String[] REQUIRED_OPTIONS = new String[] {
            OPTION_SUBSCRIBER_ID
    };

    /**
     * PlaybackCompletionHandler is an interface for listening to events at completion
     * of story playback
     */
    public interface PlaybackCompletionHandler {
        /**
         * The method called on story playback completion, where playback can have completed normally
         * with the user pressing the return button or failed for some reason (the {@link com.altarel.realtimes.RealTimesException RealTimesException}
         * thrown will let you know the reason).
         *
         * @param story Story that was played back
         * @param modified True if story was modified during playback, false otherwise.
         * @param playerResponse Contains additional information about what happened during story playback.
         * @param errorException Non-null if playback failed due to some error. See {@link com.altarel.realtimes.RealTimesException}
         */
        void onPlaybackCompleted(Story story, boolean modified, StoryPlayerResponse playerResponse, Exception errorException);
    }

    /**
     * State for a single playback. onActivityResult clears completionHandler, requestCode and
     * playing after reporting, so a later playStory on the same instance fails because no handler
     * is set.
     */
    private int requestCode;
    private String apiKey;
    private String carrier;
    private boolean playing;
    private PlaybackCompletionHandler completionHandler;
    private Story story;
    private Context context;

    /**
     * Constructs an instance of RealTimes SDK player. Note that currently,
     * the same instance cannot be reused for a second story, as the state
     * within the player instance is invalidated on each playback completion.
     *
     * @param context Context to be used for player
     * @param apiKey Api key that relates the application to the RealTimes services
     * @param handler Completion handler to handle the feedback that is returned from the RealTimes player
     */
    public StoryPlayer(Context context, String apiKey, PlaybackCompletionHandler handler) {
        // The context must be an Activity, because launchPlayer casts it. It is assigned before
        // applyApiKey because KeyValidator receives it.
        this.context = context;
        completionHandler = handler;
        applyApiKey(apiKey);
    }

    /**
     * used to check if the player is installed in the device
     *
     * @return true if RealPlayerCloud is installed, false otherwise
     */
    public boolean isPlayerInstalled() {
        // A null context or a missing package both give false. NameNotFoundException is expected
        // when the package is absent.
        boolean isInstalled = false;
        try {
            PackageInfo info = null;

            if (context != null) {
                info = context.getPackageManager().getPackageInfo("com.altarel.RealPlayerCloud", 0);
            }
            if (info != null) {
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return isInstalled;
    }

    /**
     * used to check if the player is installed in the device
     *
     * @param context Context to be used for player
     * @return true if RealPlayerCloud is installed, false otherwise
     */
    public static boolean isPlayerInstalled(Context context) {
        // Same check as the instance method, for callers without a StoryPlayer.
        boolean isInstalled = false;
        try {
            PackageInfo info = null;

            if (context != null) {
                info = context.getPackageManager().getPackageInfo("com.altarel.RealPlayerCloud", 0);
            }
            if (info != null) {
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return isInstalled;
    }

    /**
     * Returns the version of the player.
     *
     * @return Version string of the player.
     */
    public String getPlayerVersion() {
        return "3.0.7";
    }

    /**
     * Playback the given story within the RealTimes player
     *
     * @param story Story to be played
     * @param options Various player options
     * @param requestCode Request code to be used for player call back
     * @throws RealTimesException in case there is an exception while starting the player
     */
    public void playStory(Story story, Map<String, Object> options, int requestCode) throws RealTimesException {
        // Both are null unless KeyValidator accepted the key in the constructor.
        if (apiKey == null || carrier == null) {
            throw new RealTimesException("Invalid or no API key provided.");
        }
        if (completionHandler == null) {
            throw new RealTimesException("Playback completion handler must be set prior to calling playStory()");
        }
        // A null story throws IllegalArgumentException and a second call while playing throws
        // IllegalStateException, both unchecked. A null options map throws NullPointerException.
        validatePlayRequest(story, options);

        Intent launchIntent = buildIntent(story, options);

        // The state is set only after the intent is built, so a bad option leaves the player idle.
        // requestCode must be stored before launchPlayer, which passes the field, not the
        // parameter, to startActivityForResult.
        playing = true;
        this.requestCode = requestCode;
        this.story = story;

        Log.d("RTSDK-Player", "SDK Version: " + VersionInfo.SDK_VERSION);
        Log.d("RTSDK-Player", "playing story: " + story.toString());

        try {
            launchPlayer(launchIntent);
        } catch (RealTimesException e) {
            playing = false;
            throw e;
        }
    }


    /**
     * Handle result returned from the RealTimes player when the playback is completed.
     * This function should be called in the onActivityResult().
     *
     * @param requestCode Initial request code that was used when launching the RealTimes player
     * @param resultCode Error code returned from the RealTimes player
     * @param data Intent returned from the RealTimes player
     * @return true if the result was properly handled and false otherwise
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        // Results with another request code, or arriving while not playing, return false and leave
        // the state untouched.
        if (playing && this.requestCode == requestCode) {
            Exception error = null;
            // Any non-OK code, including RESULT_CANCELED, is looked up in
            // SdkConstants.errorMessages. Unmapped codes get a generic message.
            if (resultCode != Activity.RESULT_OK) {
                String message = SdkConstants.errorMessages.get(resultCode);
                if (message == null) {
                    message = "RealTimes player returned unknown error";
                }
                error = new RealTimesException(message);
            }

            boolean modified = false;
            StoryPlayerResponse response = null;
            // The response is parsed only on success. A null data intent makes the constructor
            // throw, and that exception becomes the reported error.
            if (error == null) {
                try {
                    response = new StoryPlayerResponse(data);
                } catch (Exception e) {
                    error = e;
                }
            }

            if (error == null) {
                try {
                    applyResult(data);
                } catch (Exception e) {
                    // If merging fails, the response is dropped, so the handler never receives
                    // both a response and an error.
                    response = null;
                    error = e;
                }
            }

            try {
                if (data != null) {
                    modified = data.getBooleanExtra("StoryModifiedWithinRTPlayer", false);
                }
                completionHandler.onPlaybackCompleted(story, modified, response, error);
            } finally {
                completionHandler = null;
                this.requestCode = 0;
                playing = false;
            }
            result = true;
        }

        return result;
    }

    private void applyApiKey(String key) {
        // An empty, null or rejected key leaves both fields null, and playStory then refuses to
        // run.
        if (key == null || key.length() == 0) {
            apiKey = null;
            carrier = null;
        } else {
            KeyValidator validator = new KeyValidator(context, key);
            if (validator.isValid()) {
                apiKey = key;
                carrier = validator.getKeyId();
            } else {
                apiKey = null;
                carrier = null;
            }
        }
    }

    private void parseApiKey(String key) {
        apiKey = key;
        int carrierIndex = key.indexOf("_");
        if (carrierIndex != -1) {
            carrier = key.substring(carrierIndex + 1);
        } else {
            carrier = "Verizon";
        }
    }

    private void validatePlayRequest(Story story, Map<String, Object> options) throws RealTimesException {
        if (story == null) {
            throw new IllegalArgumentException("Story can not be null");
        }
        if (playing) {
            throw new IllegalStateException("Already playing");
        }
        checkRequiredOptions(options);
    }

    private Intent buildIntent(Story story, Map<String, Object> options) throws RealTimesException {
        // Every option is copied into optionsBundle. OPTION_RETURN_INTENT must be Parcelable and
        // every other value Serializable, otherwise an unwrapped ClassCastException escapes
        // playStory.
        Intent launchIntent = new Intent(context, Home.class);
        launchIntent.setAction(Intent.ACTION_PICK);
        launchIntent.setData(Uri.parse("realtimes://play/from_sdk"));
        launchIntent.putExtra("Story", story.toProxy());
        launchIntent.putExtra("API_KEY", apiKey);
        launchIntent.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);
        launchIntent.putExtra("SDK_STANDALONE", true);

        // Presence is checked before the copy. A caller-supplied directory is passed through as is
        // and is never created or checked by ensureSharedDirectory.
        boolean hasSavedVideosDir = options.containsKey(StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY);
        boolean hasStoryMediaDir = options.containsKey(StoryPlayer.OPTION_STORY_MEDIA_DIRECTORY);

        Bundle optionsBundle = new Bundle();
        for(String key : options.keySet()) {
            if(key.equals(StoryPlayer.OPTION_RETURN_INTENT)) {
                optionsBundle.putParcelable(key, (Parcelable)options.get(key));
            } else {
                optionsBundle.putSerializable(key, (Serializable) options.get(key));
            }
        }
        if (!hasSavedVideosDir) {
            // The one-entry map exists only because ensureSharedDirectory reads the directory from
            // a map by option name.
            Map<String, Object> optionsWithDirs = new HashMap<String, Object>();
            optionsWithDirs.put(StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY, IMPUtil.getPublicDownloadDir("rtsdk/saved_stories"));
            ensureSharedDirectory(optionsWithDirs, StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY, false);
            optionsBundle.putSerializable(StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY, (Serializable) optionsWithDirs.get(StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY));
        }
        if (!hasStoryMediaDir) {
            Map<String, Object> optionsWithDirs = new HashMap<String, Object>();
            optionsWithDirs.put(StoryPlayer.OPTION_STORY_MEDIA_DIRECTORY, IMPUtil.getPublicDownloadDir("rtsdk/story_media"));
            // Only the story media directory gets a .nomedia file, so Android media scanners skip
            // it; saved videos stay visible.
            ensureSharedDirectory(optionsWithDirs, StoryPlayer.OPTION_STORY_MEDIA_DIRECTORY, true);
            optionsBundle.putSerializable(StoryPlayer.OPTION_STORY_MEDIA_DIRECTORY, (Serializable) optionsWithDirs.get(StoryPlayer.OPTION_STORY_MEDIA_DIRECTORY));
        }
        launchIntent.putExtra("optionsBundle", optionsBundle);
        return launchIntent;
    }

    private void launchPlayer(Intent launchIntent) throws RealTimesException {
        try {
            ((Activity)context).startActivityForResult(launchIntent, requestCode);
        } catch (Throwable t) {
            RealTimesException e = new RealTimesException("Failed to start player");
            e.initCause(t);
            throw e;
        }
    }

    private void applyResult(Intent data) throws RealTimesException {
        // With no extras there is nothing to merge, and the story passed to playStory is reported
        // unchanged.
        if (data == null || data.getExtras() == null) {
            return;
        }
        StoryProxy proxy = (StoryProxy)data.getExtras().getSerializable("LastPlayedStory");
        Story story = Story.fromProxy(proxy);
        if (this.story == null) {
            this.story = story;
        } else {
            this.story.replaceScenes(story.getScenes());
            String title = story.getTitle();
            // The auto-date-title flag survives only when the title came back unchanged and the
            // original title was auto-date based.
            boolean autoTitle = title != null && title.equals(this.story.getTitle()) && this.story.isTitleAutoDateBased();
            this.story.applyTitle(title, autoTitle);
        }
        // Apply the theme of the last played story, if it has one.
        Theme theme = story.getTheme();
        if (theme != null) {
            this.story.setTheme(theme);
        }
    }

    /**
     * Any failure throws RealTimesException. An existing plain file, a failed mkdirs or missing
     * access each abort the launch.
     */
    private void ensureSharedDirectory(Map<String, Object>  options, String optionName, boolean createNoMedia) throws RealTimesException
    {
        if (!options.keySet().contains(optionName)) {
            throw new RealTimesException("Expecting a shared to be passed to the player");
        }
        File file = (File) options.get(optionName);
        boolean exists = file.exists();
        if (exists && file.isFile()) {
            throw new RealTimesException("Shared directory location exists and it is a file");
        }
        if (!exists) {
            boolean created = file.mkdirs();
            if (!created) {
                throw new RealTimesException("Unable to create shared directory");
            }
        }
        // Read and write are opened to all users (ownerOnly false); execute is set for the owner
        // only. Return values are ignored, and the canRead, canWrite and canExecute checks below
        // decide.
        file.setWritable(true, false);
        file.setReadable(true,false);
        file.setExecutable(true);
        if (!file.canRead() || !file.canWrite() || !file.canExecute()) {
            throw new RealTimesException("Insufficient privileges on shared directory");
        }
        if (createNoMedia) {
            file = new File(file, ".nomedia");
            // An existing .nomedia is kept; createNewFile returning false is still treated as
            // failure.
            if (!file.exists()) {
                try {
                    boolean created = file.createNewFile();
                    if (!created) {
                        throw new RealTimesException("Shared directory not writable");
                    }
                } catch (IOException e) {

                    RealTimesException realTimesException = new RealTimesException("Shared directory not writable");
                    realTimesException.initCause(e);
                    throw realTimesException;
                }
            }
        }
    }

    private void checkRequiredOptions(Map<String, Object>  options) throws RealTimesException
    {
        Set<String> optionNames = options.keySet();
        for (String optionName : REQUIRED_OPTIONS) {
            if (!optionNames.contains(optionName)) {
                throw new RealTimesException("Mandatory option not passed to StoryPlayer. Please refer to documentation");
            }
        }
    }
}
