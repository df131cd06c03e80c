package com.altarel.IMP.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.TagLogger;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's side of one invocation by the story SDK (StoryPlayer launches the player with the
 * story, the caller's API key and its options): keeps what the caller sent, and hands the played
 * story back as the activity result when the player is dismissed.
 */
public final class PlayerInvocationManager {

    private static final String LTAG = "RP-SDK";

    /** Result code for an SDK launch that carries no story (SdkConstants.errorMessages' 7). */
    public static final int RESULT_NO_STORY = 7;

    private static PlayerInvocationManager instance;

    private boolean sdkInvocation;
    private String apiKey;
    private StoryProxy story;
    private Bundle options = new Bundle();
    private RealTimesGroup pendingGroup;
    private RealTimesGroup originalGroup;
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private final ArrayList<StoryProxy> savedStories = new ArrayList<StoryProxy>();
    private final ArrayList<StoryProxy> albumStories = new ArrayList<StoryProxy>();
    private final ArrayList<MediaItemProxy> savedVideos = new ArrayList<MediaItemProxy>();

    public static synchronized PlayerInvocationManager getInstance() {
        if (instance == null) {
            instance = new PlayerInvocationManager();
        }
        return instance;
    }

    /** Forgets the invocation (the player closed). */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Reads the launch intent. A launch by the SDK (it carries an API key) is kept as this
     * invocation; its story becomes the pending group. Returns null when the player can go on,
     * or the result code to end an SDK launch that is unusable.
     */
    public synchronized Integer handleIncomingIntent(Intent intent, Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        if (intent == null || !intent.hasExtra("API_KEY")) {
            return null;
        }
        sdkInvocation = true;
        apiKey = intent.getStringExtra("API_KEY");
        Bundle bundle = intent.getBundleExtra("optionsBundle");
        options = bundle != null ? bundle : new Bundle();
        story = (StoryProxy) intent.getSerializableExtra("Story");
        if (story == null) {
            TagLogger.error(LTAG, "SDK launch without a story");
            return RESULT_NO_STORY;
        }
        // The story becomes the pending group once the devices are up (getPendingGroup): the
        // player reads the launch before it starts them.
        pendingGroup = null;
        return null;
    }

    public synchronized boolean isSdkInvocation() {
        return sdkInvocation;
    }

    public synchronized String getApiKey() {
        return apiKey;
    }

    /** The identifier of the story the caller handed in, or null. */
    public synchronized String getStoryId() {
        return story != null ? story.getIdentifier() : null;
    }

    public synchronized Object getOption(String name) {
        return options.get(name);
    }

    public synchronized String getStringOption(String name) {
        Object value = options.get(name);
        return value != null ? value.toString() : null;
    }

    /** The caller's subscriber id (option_subscriber_id), or null. */
    public String getSubscriberToken() {
        return getStringOption("option_subscriber_id");
    }

    public int getSimState() {
        Activity activity = activityRef.get();
        TelephonyManager tm = activity == null ? null
                : (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
    }

    public synchronized RealTimesGroup getPendingGroup() {
        if (pendingGroup == null && story != null && DeviceManager.getInstance() != null) {
            pendingGroup = RealTimesGroup.fromStoryProxy(story);
        }
        return pendingGroup;
    }

    public synchronized void setPendingGroup(RealTimesGroup group) {
        pendingGroup = group;
    }

    /** keeps a video the player saved, for the caller's result ("SavedVideos") */
    public synchronized void saveVideo(MediaItem video, String signature) {
        if (video != null) {
            TagLogger.debug(LTAG, "saved video of story " + signature);
            savedVideos.add(video.toMediaItemProxy());
        }
    }

    /** a save callback that also keeps the saved story for the caller's result ("SavedStories") */
    public ActionManager.GroupSaveCallback wrapCompletionListener(final ActionManager.GroupSaveCallback callback) {
        return new ActionManager.GroupSaveCallback() {
            @Override
            public void onSaveFinished(RealTimesGroup sourceGroup, RealTimesGroup savedGroup, Exception ex) {
                if (ex == null && savedGroup != null) {
                    synchronized (PlayerInvocationManager.this) {
                        savedStories.add(savedGroup.toStoryProxy(null));
                    }
                }
                if (callback != null) {
                    callback.onSaveFinished(sourceGroup, savedGroup, ex);
                }
            }
        };
    }

    /** an action callback that also keeps the stories an album share created ("AlbumStories") */
    public ActionManager.ActionCompletionCallback wrapActionListener(final ActionManager.ActionCompletionCallback callback) {
        return new ActionManager.ActionCompletionCallback() {
            @Override
            public void actionManagerDidCompleteAction(ActionManager sender, int actionType, String info, List<MediaEntity> completed,
                                                       List<MediaEntity> notOnDevice, List<MediaEntity> error, List<Exception> exceptions) {
                if (completed != null) {
                    synchronized (PlayerInvocationManager.this) {
                        for (MediaEntity entity : completed) {
                            if (entity instanceof RealTimesGroup) {
                                albumStories.add(((RealTimesGroup) entity).toStoryProxy(null));
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.actionManagerDidCompleteAction(sender, actionType, info, completed, notOnDevice, error, exceptions);
                }
            }
        };
    }

    /** the intent that opens the player through its permission check (the caller sets the deep link) */
    public Intent createPermissionsIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(com.altarel.IMP.ui.application.AppContext.getInstance().getApplicationContext(),
                com.altarel.IMP.ui.application.MinimumPermissionsValidationActivity.class.getName());
        return intent;
    }

    /** the intent that shows the player's page in the store when the player is not installed */
    public Intent createViewIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, com.altarel.util.IMPUtil.PLAY_STORE_WEB_URI);
    }

    /** keeps the story as first resolved (a copy: the player edits the bound group in place) */
    public synchronized void setOriginalGroup(RealTimesGroup group) {
        originalGroup = new RealTimesGroup(group);
    }

    public synchronized RealTimesGroup getOriginalGroup() {
        return originalGroup;
    }

    /**
     * Ends the player: an SDK launch gets RESULT_OK with the played story ("LastPlayedStory",
     * null group: the pending one) and whether it was changed in the player since it was first
     * resolved ("StoryModifiedWithinRTPlayer").
     */
    public void dismissPlayer(RealTimesGroup group) {
        Activity activity;
        Intent data = new Intent();
        synchronized (this) {
            activity = activityRef.get();
            RealTimesGroup played = group != null ? group : getPendingGroup();
            if (played != null) {
                String root = story != null ? story.getIdentifier() : null;
                data.putExtra("LastPlayedStory", (Serializable) played.toStoryProxy(root));
            }
            data.putExtra("StoryModifiedWithinRTPlayer", originalGroup != null && played != null
                    && !originalGroup.getTheme().isSameAs(played.getTheme()));
            if (!savedStories.isEmpty()) {
                data.putExtra("SavedStories", new ArrayList<StoryProxy>(savedStories));
            }
            if (!albumStories.isEmpty()) {
                data.putExtra("AlbumStories", new ArrayList<StoryProxy>(albumStories));
            }
            if (!savedVideos.isEmpty()) {
                data.putExtra("SavedVideos", new ArrayList<MediaItemProxy>(savedVideos));
            }
        }
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /** Ends the player without a result (RESULT_CANCELED). */
    public void cancelAndFinish() {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
