/*
 * Plays a music queue in the background as an Android service, and reports progress to registered
 * listeners, the notification, the lock-screen controls and, when connected, a cast device.
 * Commands arrive as intent actions in onStartCommand or as direct calls through LocalBinder. Many
 * of them start a PlayNowTask, whose result handleResult passes to playNextSong; that method asks
 * the thumbnail cache for a local copy and ends in playSong, which plays that file, a downloaded
 * MIDI file or a streaming URL. Player events then come back through onPrepared, onCompletion and
 * onError, which pick the next item or stop. playState is written only by setPlayState, which also
 * starts or stops the progress thread and notifies listeners. cancelPendingTask runs before each
 * new PlayNowTask is created, so an older queue request is cancelled first.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.musicplayer.AlbumArtHolder;
import com.bridato.syncdrive.android.model.musicplayer.AudioFocusHelper;
import com.bridato.syncdrive.android.model.musicplayer.MusicFocusable;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener.State;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.cast.CastControllerListener;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Provider;

public class MusicService extends InjectedService implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        Constants,
        MusicFocusable,
        TelephonyState.Listener,
        LocalCacheValidator.LocalCacheValidatorListener,
        CastControllerListener {

    /**
     * In onError, what is compared with MYSTERY_ERROR_CODE and extra with the other four. The
     * three middle values are the HTTP status numbers their names give.
     */
    private static final int MYSTERY_ERROR_CODE = 1;
    private static final int NETWORK_AUTH_ERROR_CODE = 401;
    private static final int NETWORK_FORBIDDEN_ERROR_CODE = 403;
    private static final int NETWORK_FILE_NOT_FOUND_ERROR_CODE = 404;
    private static final int LONG_TIMEOUT_ERROR_CODE = -1004;

    /**
     * Values in milliseconds. The progress thread waits SLEEP_PLAYER_LISTENER_INTERVAL_FAST
     * between updates while playing and the NORMAL interval while idle. scheduleForegroundUpdate
     * delays foregroundUpdater by SLEEP_FOREGROUND_UPDATE_INTERVAL.
     */
    private static final int SLEEP_PLAYER_LISTENER_INTERVAL_FAST = 500;
    private static final int SLEEP_PLAYER_LISTENER_INTERVAL_NORMAL = 1000;
    private static final int SLEEP_FOREGROUND_UPDATE_INTERVAL = 500;
    /**
     * One id is used for notify, startForeground and cancel, so each call replaces or removes the
     * same single player notification.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * applyAudioFocus maps these values to actions: NoFocusNoDuck pauses a playing player,
     * NoFocusCanDuck plays at volume 0.1, and Focused plays at 1.0.
     */
    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    enum PauseReason {
        UserRequest, FocusLoss
    }

    @Inject
    protected CastController castController;

    /**
     * Guarded by synchronizing on the collection itself, because the progress thread iterates it
     * while the main thread adds, removes and notifies.
     */
    protected final Collection<MusicPlayerListener> listeners = new ArrayList<>();
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the service;
     * foregroundUpdater runs there.
     */
    protected final Handler handler = new Handler();

    private final IBinder binder = new LocalBinder();

    @Inject
    Analytics analytics;
    @Inject
    Appenrich appenrich;
    @Inject
    Log mLog;
    @Inject
    WifiManager wifiManager;
    @Inject
    Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    /**
     * The most recent queue request. cancelPendingTask cancels it if it is unfinished and clears
     * it before each replacement.
     */
    protected PlayNowTask playNowTask;
    @Inject
    PlayNowTaskFactory playNowTaskFactory;
    @Inject
    AdHocDownloader adHocDownloader;
    @Inject
    ToastFactory toastFactory;
    @Inject
    Provider<BundleHelper> bundleHelperProvider;
    @Inject
    BundleHelper bundleHelper;
    @Inject
    UpdateItemInfoActionFactory updateItemInfoActionFactory;
    @Inject
    ApiConfigManager apiConfigManager;
    @Inject
    AuthenticationManager authenticationManager;
    @Inject
    AuthenticationStorage authenticationStorage;
    @Inject
    PictureHelper pictureHelper;
    @Inject
    ActivityRuntimeState activityRuntimeState;
    @Inject
    LocalCacheValidatorFactory localCacheValidatorFactory;
    @Inject
    PlayableUrlHelper playableUrlHelper;
    @Inject
    ThumbnailRetryHash thumbnailRetryHash;
    @Inject
    LooperUtils looperUtils;
    @Inject
    PreferencesEndPoint preferences;

    /**
     * Created lazily by getPermissionController and dropped in onDestroy after clearContext.
     */
    protected PermissionController permissionController;
    /**
     * Album art bitmap for one art path. buildRemoteViews uses it only while isFor matches the
     * current song, and onAlbumArtLoaded recycles it before replacing it.
     */
    protected AlbumArtHolder albumArtHolder;

    @Inject
    NotificationBuilderFactory notificationBuilderFactory;
    @Inject
    NotificationUtils notificationUtils;
    @Inject
    AudioManager audioManager;
    @Inject
    NotificationManager notificationManager;
    @Inject
    WifiStatusProvider wifiStatusProvider;
    @Inject
    TelephonyState telephonyState;

    /**
     * When false, updateNotification shows a toast instead of posting, and foregroundUpdater
     * removes the notification.
     */
    protected boolean foreground;
    /**
     * When false, a finished or failed track does not fetch the next one; playItemWithContinue
     * sets it.
     */
    protected boolean continuePlayback = true;
    /**
     * Volatile because the progress thread reads it while the main thread replaces or clears it.
     */
    protected volatile PlayNowDescriptionItem currentItem;
    protected LocalCacheValidator localCacheValidator;
    MediaPlayerObserver playbackObserver;

    AudioFocusHelper audioFocusHelper;
    /**
     * Starts as NoFocusNoDuck, so applyAudioFocus will not start the player until
     * requestAudioFocus succeeds or onGainedAudioFocus runs.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * The displayed title, with " - " and the author appended when there is one; it fills the
     * notification texts.
     */
    String mCurrentTitle = "";
    /**
     * True when the last path given to playSong began with http: or https:; only then is the Wi-Fi
     * lock taken.
     */
    boolean streaming;
    Bitmap defaultAlbumArt;
    // our media player
    protected CastCompatibleMediaPlayer mediaPlayer;
    WifiManager.WifiLock wifiLock;
    RemoteControlClient remoteControlClient;
    ComponentName mediaButtonReceiver;
    /**
     * Read and written only through the synchronized getCastLoadState and setCastLoading.
     */
    private boolean castLoadStarted;
    private boolean loopEnabled;
    private boolean shuffleEnabled;
    /**
     * Set when shuffle is switched on. The next queue request then passes only the shuffle flag,
     * not currentItem, and clears this flag.
     */
    private boolean pendingQueueReload;
    /**
     * Overwritten by every start intent, with null when the extra is absent, and passed on to the
     * player activity.
     */
    private String shareUid;
    /**
     * The last notification built by updateNotification. buildNotification copies its when value,
     * so a rebuilt notification keeps its timestamp.
     */
    private Notification currentNotification;

    // true until service stops
    volatile boolean serviceRunning;
    /**
     * Volatile because the progress thread polls it; starts as Stopped.
     */
    volatile State playState = State.Stopped;

    /**
     * Uses only the first list element, and only when it is a PlayNowDescriptionItem; any other
     * result, an empty list or a non-list is ignored. With enableShuffle true the item plays only
     * when isNotPlaying holds, so ADD_TO_PLAY_NOW_QUEUE and playSongNow leave a running song
     * alone. With false the new item always replaces the current one.
     */
    private void handleResult(Object result, boolean enableShuffle) {
        if (result instanceof List<?>) {
            List<?> pndis = (List<?>) result;
            if (!pndis.isEmpty()) {
                if (pndis.get(0) instanceof PlayNowDescriptionItem) {
                    PlayNowDescriptionItem playNowResponse = (PlayNowDescriptionItem) pndis.get(0);

                    if (!enableShuffle || isNotPlaying()) {
                        playNextSong(playNowResponse);
                    }
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Playing is set first, so the progress thread starts and listeners hear of it.
        // applyAudioFocus then starts the prepared player, unless focus is NoFocusNoDuck.
        setPlayState(State.Playing);
        updateNotification(getString(R.string.kG, mCurrentTitle));
        applyAudioFocus();
        if (currentItem != null) {
            SongDescriptionItem song = currentItem.getSongDescriptionItem();

            // A new validator is made for each prepared track. Its answer arrives in onValidated
            // or onInvalid with the art path as extra, and onAlbumArtLoaded compares that path
            // with the current song to drop art for a song that has since changed.
            localCacheValidator = localCacheValidatorFactory.create(this, -1);

            SongDescriptionItem albumArtDescriptionItem = new SongDescriptionItem();
            String albumArtPath = song.getAlbumArtPath(apiConfigManager);

            // The file name and the content token are both the decimal hash of the art path, so
            // each art path maps to one cache entry. For example, a path hashing to -12345 gives
            // "-12345".
            albumArtDescriptionItem.setFileName(String.valueOf(albumArtPath.hashCode()));
            albumArtDescriptionItem.setContentToken(albumArtDescriptionItem.getFileName());
            albumArtDescriptionItem.setAlbumArtPath(albumArtPath);

            localCacheValidator.setExtra(albumArtPath);
            localCacheValidator.validateType(albumArtDescriptionItem,
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // stop is false, so audio focus is kept when playback does not continue.
        onTrackFinished(false);
    }

    /**
     * True for Paused or Stopped, or when a player exists but is not playing. With no player and
     * state Preparing the result is false, so the guard in playItem and the queue actions refuses
     * that case.
     */
    final boolean isNotPlaying() {
        return State.Paused == playState || State.Stopped == playState
                || !(null == mediaPlayer || mediaPlayer.isPlaying());
    }

    /**
     * Removes any pending run before posting, so several calls within the delay collapse into one
     * run that uses the last setForeground value.
     */
    public final void scheduleForegroundUpdate(boolean setForeground) {
        handler.removeCallbacks(foregroundUpdater);
        foreground = setForeground;
        handler.postDelayed(foregroundUpdater,
                SLEEP_FOREGROUND_UPDATE_INTERVAL);
    }

    /**
     * stop is true only on the error path. There, if playback does not continue, audio focus is
     * released as well.
     */
    private void onTrackFinished(boolean stop) {
        setPlayState(State.Stopped);

        if (continuePlayback) {
            resumeOrFetchQueue(stop);
        } else {
            notifyPlaybackStopped(false);
            if (stop) {
                abandonAudioFocus();
            }
        }
    }

    /**
     * Sends listeners a final update whose position equals the duration, so progress views show
     * the track as finished, and then clears currentItem. With a player, the duration comes from
     * getCurrentDuration. Without one, the song's length string is parsed; for example, "215000"
     * gives 215000 for both values.
     */
    private void notifyPlaybackStopped(boolean showMessage) {
        if (currentItem != null) {
            if (showMessage) {
                updateNotification(getString(R.string.ku));
            }

            if (null != mediaPlayer) {
                synchronized (listeners) {
                    for (MusicPlayerListener listener : listeners) {
                        listener.onProgressUpdate(currentItem, getCurrentDuration(), getCurrentDuration());
                    }
                }

            } else if (null != currentItem) {
                // Stays -1 when the song is missing or its length is null or not a number, and
                // then no update is sent.
                int duration = -1;
                if (null != currentItem.getSongDescriptionItem()) {
                    String durationStr = currentItem.getSongDescriptionItem().getLenghtTime();
                    try {
                        duration = Integer.parseInt(durationStr);
                    } catch (Exception e) {
                        // EMPTY
                    }
                }

                if (-1 != duration) {
                    synchronized (listeners) {
                        for (MusicPlayerListener listener : listeners) {
                            listener.onProgressUpdate(currentItem, duration, duration);
                        }
                    }
                }
            }

            // Cleared last, after listeners have received the item.
            currentItem = null;
        }
    }

    /**
     * With loop on, the same item plays again. Otherwise a queue request fetches the next item,
     * using the same task kind as startPlayback and skipToNext. On failure, listeners get the
     * stopped message and, when stop is true, audio focus is released.
     */
    protected final void resumeOrFetchQueue(final boolean stop) {
        if (loopEnabled && null != currentItem) {
            playItem(currentItem);

        } else {
            AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {

                @Override
                public void onResult(Object result) {
                    handleResult(result, false);
                }

                @Override
                public boolean onError(final Exception ex) {
                    notifyPlaybackStopped(true);
                    if (stop) {
                        abandonAudioFocus();
                    }
                    return true;
                }
            };
            cancelPendingTask();
            playNowTask = playNowTaskFactory.create(guiCallback, 3);

            // The reload flag set by toggleShuffle makes this request start from the shuffle flag
            // alone. Clearing it means only the first request after shuffling works this way.
            if (pendingQueueReload) {
                playNowTask.execute(shuffleEnabled);
                pendingQueueReload = false;
            } else {
                playNowTask.execute(shuffleEnabled, currentItem);
            }
        }
    }

    /**
     * Always returns true, which tells MediaPlayer the error was handled so it does not also call
     * onCompletion; the queue is advanced here instead.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mLog.warn("MusicService", "onError: what=%d, extra=%d", what, extra);
        setPlayState(State.Stopped);

        // Loop is switched off, with its toast, so the loop branch of resumeOrFetchQueue does not
        // replay the failing item.
        if (loopEnabled) {
            toggleLoop();
        }

        // if there is no connection we just give up
        if (!wifiStatusProvider.isWifiOrMobileConnected()) {
            // Everything is released and focus is abandoned without asking the queue for another
            // item. The warning activity is shown only when activityRuntimeState allows it.
            releaseResources(true);
            abandonAudioFocus();
            if (activityRuntimeState.isConnectivityWarningAllowed()) {
                Bundle bundle = new Bundle();
                bundle.putInt("TITLE", R.string.ri);
                bundle.putInt("HEAD", R.string.rW);
                bundle.putInt("BODY", R.string.rV);
                bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                Intent activityIntent = new Intent(getBaseContext(), WarningActivity.class);
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.putExtras(bundle);
                startActivity(activityIntent);
            }

        } else {
            // if we had not the possibility to stream the content, just skip
            // to the next one
            if (MYSTERY_ERROR_CODE == what) {
                // Like the timeout branch, this returns once the background token fetch is
                // started; the queue resumes when the fetch completes.
                if (NETWORK_AUTH_ERROR_CODE == extra) {
                    reauthenticateAndResume();
                    return true;

                } else if (NETWORK_FORBIDDEN_ERROR_CODE == extra
                        || NETWORK_FILE_NOT_FOUND_ERROR_CODE == extra) {

                    // The item is skipped and the next one is requested. The player is not
                    // released here; playNextSong handles that.
                    resumeOrFetchQueue(false);
                    return true;
                } else if (LONG_TIMEOUT_ERROR_CODE == extra) {
                    // On the long timeout, a fresh token is fetched only when isTokenExpired(2)
                    // reports expiry; otherwise the error falls through to the general stop path
                    // below.
                    if (authenticationStorage.isTokenExpired(2)) {
                        reauthenticateAndResume();
                        return true;
                    }
                }
            }

            // General path for any other what and extra pair. The player is released, casting is
            // stopped if connected, and onTrackFinished(true) either fetches the next item or
            // stops and releases focus.
            releaseResources(true);
            stopCastIfConnected();
            onTrackFinished(true);
        }
        return true;
    }

    /**
     * getAuthToken is called for its effect, and the short-lived token is then read from storage;
     * if either throws, the token stays null. Back on the main thread, playback resumes only with
     * a non-empty token while continuePlayback is on; otherwise it stays stopped and nothing else
     * happens.
     */
    private void reauthenticateAndResume() {
        AsyncTask<Void, String, String> fetchUrls = new AsyncTask<Void, String, String>(mLog, looperUtils) {
            @Override
            protected String doInBackground(Void... unused) {
                String token = null;
                try {
                    authenticationManager.getAuthToken();
                    token = authenticationStorage.getShortLivedToken();
                } catch (ModelException e) {
                    e.printStackTrace();
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                if (!TextUtils.isEmpty(token) && continuePlayback) {
                    requestAudioFocus();
                    resumeOrFetchQueue(false);
                }
            }
        };
        fetchUrls.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same LocalBinder each time; its getService hands bound clients this instance
        // directly.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here but acquired only in playSong, for streaming paths.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "music_service_lock");
        audioFocusHelper = new AudioFocusHelper(audioManager, this);

        try {
            // On OutOfMemoryError, defaultAlbumArt stays null, and the notification and
            // lock-screen metadata then receive a null bitmap.
            defaultAlbumArt = BitmapFactory.decodeResource(getResources(),
                    R.drawable.cb);

        } catch (OutOfMemoryError err) {
            mLog.verboseWithThrowable("MusicService", "Error loading dummy album art: %s", err);
        }

        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
        // Must exist before the first setPlayState call, which dereferences it.
        playbackObserver = new MediaPlayerObserver();
        serviceRunning = true;
        // Registers for call events and cast events; onDestroy removes both.
        telephonyState.addListener(this);
        registerCastListener();
    }

    protected final PermissionController getPermissionController() {
        if (permissionController == null) {
            permissionController = new PermissionController(this, mLog);
        }
        return permissionController;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent, and every path returns START_NOT_STICKY. shareUid is
        // replaced on every command, whatever the action.
        final String action = intent.getAction();
        shareUid = intent.getStringExtra("share_uid");

        if (action != null) {
            switch (action) {
                case "com.bridato.syncdrive.android.ui.musicplayer.action.TOGGLE_PLAYBACK":
                    togglePlayback(true);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY":
                    startPlayback(true);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.PAUSE":
                    pausePlayback();
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.SKIP":
                    skipToNext(null, true);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.STOP_FROM_NOTIFICATION":
                    castController.stopCasting();
                    stopPlayer(true);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.STOP":
                    stopPlayer(true);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.STOP_IF_PAUSED":
                    if (State.Paused == playState) {
                        stopPlayer(true);
                    }
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.REWIND":
                    rewind(true);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.ADD_TO_PLAY_NOW_QUEUE":
                    // Refused only when the state is none of Playing, Paused or Stopped and there
                    // is no player or the player is playing, for example Preparing with no player.
                    // The next two actions use the same guard.
                    if (State.Playing == playState || isNotPlaying()) {
                        requestAudioFocus();
                        final Bundle extras = intent.getExtras();
                        final SongDescriptionItem songItem = (SongDescriptionItem) extras.getSerializable(
                                "songDescriptionItem");
                        AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                            @Override
                            public void onResult(Object result) {
                                // true keeps a song that is already playing; the added song starts
                                // only if nothing is playing.
                                handleResult(result, true);
                                String itemAddedToQueue = songItem.getDisplayedTitle();
                                if (!TextUtils.isEmpty(songItem.getAuthor())) {
                                    itemAddedToQueue = itemAddedToQueue + " - "
                                            + songItem.getAuthor();
                                }
                                toastFactory.makeText(getString(R.string.an, itemAddedToQueue),
                                        Toast.LENGTH_SHORT).show();

                                openPlayerActivity();
                            }

                            @Override
                            public boolean onError(final Exception ex) {
                                return true;
                            }
                        };
                        cancelPendingTask();
                        // Each queue action passes its own task kind and argument. The error
                        // callbacks of this action and the next two return true without any
                        // message.
                        playNowTask = playNowTaskFactory.create(guiCallback, 2);
                        playNowTask.execute(songItem);
                    }
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_SONG_BY_HASHCODE":
                    if (State.Playing == playState || isNotPlaying()) {
                        requestAudioFocus();
                        final Bundle extras = intent.getExtras();
                        final String songId = extras.getString("playNowHashCode");
                        AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                            @Override
                            public void onResult(Object result) {
                                handleResult(result, false);
                                openPlayerActivity();
                            }

                            @Override
                            public boolean onError(final Exception ex) {
                                return true;
                            }
                        };
                        cancelPendingTask();
                        this.playNowTask = playNowTaskFactory.create(guiCallback, 11);
                        playNowTask.execute(songId);
                    }
                    break;

                case "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_THIS_SONG_ONLY":
                    if (State.Playing == playState || isNotPlaying()) {
                        requestAudioFocus();
                        final Bundle extras = intent.getExtras();
                        final SongDescriptionItem songItem = (SongDescriptionItem) extras.getSerializable(
                                "songDescriptionItem");
                        AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                            @Override
                            public void onResult(Object result) {
                                handleResult(result, false);
                                openPlayerActivity();
                            }

                            @Override
                            public boolean onError(final Exception ex) {
                                return true;
                            }
                        };
                        cancelPendingTask();
                        playNowTask = playNowTaskFactory.create(guiCallback, 4);
                        playNowTask.execute(songItem);
                    }
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.REMOVE_SONG_ITEMS":
                    final ArrayList<Integer> hashCodes = intent.getIntegerArrayListExtra(
                            "song_items_hashcodes");

                    // A result counts only when it is an Integer. If the current song's hash is
                    // among the removed hashes, that song is stopped, and its saved position,
                    // duration and titles are cleared from preferences.
                    AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                        @Override
                        public void onResult(Object result) {
                            if (result instanceof Integer) {
                                // 0 stands for "no current item", so a current song whose hash is
                                // 0 is never matched.
                                int currentItemHashCode = 0;
                                // Looking for a match between selected items and current playing song hashcodes
                                if (currentItem != null) {
                                    currentItemHashCode = currentItem.getSongDescriptionItem().hashCode();
                                }
                                if (currentItemHashCode != 0) {
                                    for (Integer hashCode : hashCodes) {
                                        if (hashCode == currentItemHashCode) {
                                            //Current song is not part of play now queue so force stop
                                            stopPlayer(false);
                                            // Resets shared preferences
                                            preferences.remove("music_player_saved_current_position");
                                            preferences.remove("music_player_saved_duration");
                                            preferences.remove("music_player_song_title");
                                            preferences.remove("music_player_artist_title");
                                            preferences.remove("music_player_album_title");
                                            currentItem = null;
                                            break;
                                        }
                                    }
                                }
                                mLog.verboseFormat("MusicService", "succeed, removedItemCount: %s",
                                        String.valueOf(result));
                            }
                        }

                        @Override
                        public boolean onError(final Exception ex) {
                            mLog.verboseFormat("MusicService", "error, removedItemCount: %s", ex.getMessage());
                            return true;
                        }
                    };
                    cancelPendingTask();
                    playNowTask = playNowTaskFactory.create(guiCallback, 7);
                    playNowTask.execute(hashCodes);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_QUEUE_FROM_START":
                    // Clearing the item and forcing Stopped makes startPlayback take its fetch
                    // branch and request the queue without a current item.
                    currentItem = null;
                    pausePlayback();
                    setPlayState(State.Stopped);
                    startPlayback(true);
                    break;
                case "com.bridato.syncdrive.android.ui.musicplayer.action.CONNECTION_LOST":
                    updateNotification(getString(R.string.tu));
                    break;
                // Unknown actions are ignored; the return value is the same as for handled ones.
                default:
                    return Service.START_NOT_STICKY;
            }
        }
        return Service.START_NOT_STICKY;
    }

    public final void togglePlayback() {
        togglePlayback(true);
    }

    /**
     * Starts or resumes when isNotPlaying holds, and otherwise pauses; pausePlayback acts only in
     * Playing.
     */
    public final void togglePlayback(final boolean openActivity) {
        if (isNotPlaying()) {
            startPlayback(openActivity);
        } else {
            pausePlayback();
        }
    }

    public final PlayNowDescriptionItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Focus is requested first, so applyAudioFocus can start the player later. Stopped fetches
     * from the queue, Paused resumes the retained player through applyAudioFocus, and any other
     * state only updates the lock-screen state.
     */
    private void startPlayback(final boolean openActivity) {
        requestAudioFocus();
        if (State.Stopped == playState) {
            AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                @Override
                public void onResult(Object result) {
                    handleResult(result, false);
                    if (openActivity) {
                        openPlayerActivity();
                    }
                }

                @Override
                public boolean onError(final Exception ex) {
                    // clearCurrentItem clears the item only while casting, so a local failure
                    // keeps currentItem for the next request.
                    clearCurrentItem();
                    return true;
                }
            };
            cancelPendingTask();
            playNowTask = playNowTaskFactory.create(guiCallback, 3);
            if (pendingQueueReload) {
                playNowTask.execute(shuffleEnabled);
                pendingQueueReload = false;
            } else {
                playNowTask.execute(shuffleEnabled, currentItem);
            }
        } else if (State.Paused == playState) {
            setPlayState(State.Playing);
            setUpAsForeground(getString(R.string.kG, mCurrentTitle));
            applyAudioFocus();
        }
        // Set to playing on every call, even before the queue fetch has returned.
        if (null != remoteControlClient) {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
    }

    public final void clearCurrentItem() {
        if (castController.isConnected()) {
            currentItem = null;
        }
    }

    /**
     * Acts only in Playing. The player is kept for resuming. releaseResources(false) leaves the
     * foreground state but keeps the notification, which is then rewritten with the paused text,
     * and it drops the Wi-Fi lock.
     */
    private void pausePlayback() {
        if (State.Playing == playState) {
            setPlayState(State.Paused);
            mediaPlayer.pause();
            releaseResources(false); // while paused, we always retain the
            // MediaPlayer
            updateNotification(getString(R.string.kF, mCurrentTitle));
        }
        if (null != remoteControlClient) {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * Ignored when there is no player or the state is neither Playing nor Paused; a failing seek
     * is logged, not rethrown.
     */
    public final void seekTo(final int timeInMillis) {
        if (mediaPlayer != null) {
            try {
                if (State.Playing == playState || State.Paused == playState) {
                    mediaPlayer.seekTo(timeInMillis);
                }
            } catch (Exception e) {
                mLog.verboseFormat("MusicService", "ERROR processSeekRequest(), e: %s", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * When playback is active, asks the queue using the rewind task kind. An error reported with a
     * null exception stops casting and shows the stopped text; an error that carries an exception
     * gets no further handling.
     */
    public final void rewind(boolean shouldOpenPlayer) {
        if (isPlaybackActive()) {
            requestAudioFocus();
            AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                @Override
                public void onResult(Object result) {
                    handleResult(result, false);

                }

                @Override
                public boolean onError(final Exception ex) {
                    if (null == ex) {
                        stopCastIfConnected();
                        updateNotification(getString(R.string.ku));
                    }
                    return true;
                }
            };
            cancelPendingTask();
            playNowTask = playNowTaskFactory.create(guiCallback, 10);
            if (pendingQueueReload) {
                playNowTask.execute(shuffleEnabled);
                pendingQueueReload = false;
            } else {
                playNowTask.execute(shuffleEnabled, currentItem);
            }
        } else {
            startPlayback(shouldOpenPlayer);
        }
    }

    /**
     * The callback's onComplete runs once on either outcome. An error with a null exception shows
     * the stopped text and stops local playback, but leaves a cast session running.
     */
    public final void skipToNext(final PlayNowTask.PlayNowTaskCallback callback, final boolean openActivity) {
        if (isPlaybackActive()) {
            requestAudioFocus();
            AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                @Override
                public void onResult(Object result) {
                    handleResult(result, false);
                    if (null != callback) {
                        callback.onComplete();
                    }
                }

                @Override
                public boolean onError(final Exception ex) {
                    if (null == ex) {
                        updateNotification(getString(R.string.ku));

                        if (!castController.isConnected()) {
                            stopPlayback();
                        }
                    }

                    if (null != callback) {
                        callback.onComplete();
                    }
                    return true;
                }
            };
            cancelPendingTask();
            playNowTask = playNowTaskFactory.create(guiCallback, 3);
            if (pendingQueueReload) {
                playNowTask.execute(shuffleEnabled);
                pendingQueueReload = false;
            } else {
                playNowTask.execute(shuffleEnabled, currentItem);
            }
        } else {
            startPlayback(openActivity);
        }
    }

    public final void stopPlayback() {
        stopPlayer(true);
    }

    /**
     * true forces a full stop in any state. false stops only in Playing or Paused, or while a
     * player is playing. The notification is cancelled and the MiniMusicPlayerFragment preference
     * is reset to 0 on every call, even when nothing else happens.
     */
    final void stopPlayer(final boolean mStopMediaPLayer) {
        if (State.Playing == playState || State.Paused == playState || mStopMediaPLayer
                || null != mediaPlayer && mediaPlayer.isPlaying()) {
            setPlayState(State.Stopped);
            releaseResources(true);
            abandonAudioFocus();
            if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            }
            currentItem = null;

            // stopSelf ends the started service, but clients still bound keep it alive until they
            // unbind.
            stopSelf();
        }

        currentNotification = null;
        notificationManager.cancel(NOTIFICATION_ID);
        preferences.setInt("MiniMusicPlayerFragment", 0);
    }

    /**
     * With true, the foreground notification is removed and the player is reset, released and
     * nulled, so playSong builds a new one. With false, the player stays for pausing or reuse and
     * the notification stays.
     */
    private void releaseResources(final boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(releaseMediaPlayer);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Changes the field only when the helper reports that focus was given up.
     */
    final void abandonAudioFocus() {
        // give up the audio focus
        if (AudioFocus.Focused == audioFocus && null != audioFocusHelper && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Needs a non-null mediaPlayer. Example: NoFocusCanDuck with a prepared, not yet started
     * player sets the volume to 0.1, starts it and sets Playing; NoFocusNoDuck while playing
     * pauses it and sets Paused.
     */
    private void applyAudioFocus() {
        if (AudioFocus.NoFocusNoDuck == audioFocus) {
            // lost focus and cant duck => pause playback
            if (mediaPlayer.isPlaying()) {
                mLog.verboseFormat("MusicService", "configAndStartMediaPlayer(), pause");
                mediaPlayer.pause();
                setPlayState(State.Paused);
            }

        } else {
            if (AudioFocus.NoFocusCanDuck == audioFocus) {
                // we're permitted to play, but only if we 'duck', ie: play
                // softly
                mediaPlayer.setVolume(0.1f, 0.1f);

            } else {
                // full focus: play at full volume
                mediaPlayer.setVolume(1.0f, 1.0f);
            }

            if (!mediaPlayer.isPlaying()) {
                mLog.verboseFormat("MusicService", "configAndStartMediaPlayer(), start");
                mediaPlayer.start();
                setPlayState(State.Playing);
            }
        }
    }

    /**
     * Unlike playItem, the song goes through a queue request that carries both items; with true, a
     * song that is already running is kept.
     */
    final void playSongNow(final PlayNowDescriptionItem currentResponsePlayNowDescriptionItem,
            final SongDescriptionItem songDescriptionItem) {
        if (State.Playing == playState || isNotPlaying()) {
            requestAudioFocus();

            AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
                @Override
                public void onResult(final Object result) {
                    handleResult(result, true);
                }

                @Override
                public boolean onError(final Exception ex) {
                    return true;
                }
            };
            cancelPendingTask();
            playNowTask = playNowTaskFactory.create(guiCallback, 6);
            playNowTask.execute(currentResponsePlayNowDescriptionItem, songDescriptionItem);
        }
    }

    public final void playItemWithContinue(final PlayNowDescriptionItem response,
            final boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
        playItem(response);
    }

    /**
     * Same guard as the queue actions, so Preparing without a player is refused.
     */
    public final void playItem(final PlayNowDescriptionItem response) {
        if (State.Playing == playState || isNotPlaying()) {
            requestAudioFocus();
            playNextSong(response);
        }
    }

    /**
     * Records Focused only when the helper grants focus; a denied request leaves audioFocus as it
     * was.
     */
    final void requestAudioFocus() {
        if (AudioFocus.Focused != audioFocus && null != audioFocusHelper && audioFocusHelper.requestFocus()) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Ignored for a null item or one without a song. The state becomes Stopped and the old player
     * is kept for reuse. Then either an item update runs first, or a cache lookup starts whose
     * answer arrives in thumbnailLoadListener.
     */
    private void playNextSong(final PlayNowDescriptionItem response) {
        if (null != response && null != response.getSongDescriptionItem()) {
            currentItem = response;

            SongDescriptionItem song = currentItem.getSongDescriptionItem();
            mLog.verboseFormat("MusicService", "playNextSong(%s, %s, %s, %s)",
                    song.getTitle(), song.getAuthor(),
                    song.getCollectionName(), song.getLenghtTime());
            setPlayState(State.Stopped);
            releaseResources(false);

            // For a NOT_TRANSCODED song, an UpdateItemInfoAction runs before anything plays. Its
            // listener plays the returned item through playSongNow when that item is
            // NOT_PERMITTED; otherwise it moves to the next queue item while continuePlayback is
            // on.
            if (PermissionController.PermissionType.NOT_TRANSCODED
                    == getPermissionController().getItemPermissions(song)) {
                // Captured now, because currentItem may change before the update action calls
                // back.
                final PlayNowDescriptionItem playNowItem = currentItem;
                FileActionListener listener = new FileActionListener() {
                    @Override
                    public boolean onActionConfirmed(FileAction action) {
                        if (7 == action.getType()) {
                            UpdateItemInfoAction.UpdateAction responseAction = (UpdateItemInfoAction.UpdateAction) action;
                            DescriptionItem item = responseAction.getItem();
                            if (item instanceof SongDescriptionItem) {
                                if (PermissionController.PermissionType.NOT_PERMITTED
                                        == getPermissionController().getItemPermissions(item)) {
                                    playSongNow(playNowItem, (SongDescriptionItem) item);
                                } else if (continuePlayback) {
                                    requestAudioFocus();
                                    resumeOrFetchQueue(false);
                                }
                            }
                        }
                        // Returns false on every path, whatever was done.
                        return false;
                    }

                    @Override
                    public boolean onActionCancelled(FileAction action) {
                        return false;
                    }

                    @Override
                    public void onDismissed() {
                        // EMPTY
                    }
                };
                SongDescriptionItem songDescription = playNowItem.getSongDescriptionItem();
                UpdateItemInfoAction updateItemInfoAction = updateItemInfoActionFactory.create(
                        getApplicationContext(), songDescription, R.id.bD);
                Bundle bundle = BundleHelper.createPathBundle(songDescription, false,
                        songDescription.getFileType());
                updateItemInfoAction.execute(bundle, listener);

            } else {
                // A GET request for the song's cached value, tagged with the song so the listener
                // knows what to play.
                ThumbnailCacheManager.LoadRequest r = new ThumbnailCacheManagerImpl.ValueLoadRequest(song.getItemUid(),
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.SONG,
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET,
                        null, thumbnailLoadListener);
                r.setTag(song);
                // The provider is nulled in onDestroy; this check skips the lookup after that.
                if (null != thumbnailCacheManagerProvider) {
                    thumbnailCacheManagerProvider.get().preload(r);
                }
            }
        }
    }

    private void playSong(final String localPlayPath, final SongDescriptionItem songDescription) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("Media Type", "Songs");
        // The play event is tracked before the null check, so it is recorded even when no path is
        // given.
        analytics.trackEventWithParams("Media Play", params);
        try {
            if (null == localPlayPath) {
                return;
            }

            // The player is created once, with its wake lock and the three listeners; later songs
            // reset and reuse it until releaseResources(true) nulls it.
            if (null == mediaPlayer) {
                mediaPlayer = new CastCompatibleMediaPlayer(this);

                // make sure the CPU won't go to sleep while the player is playing
                mediaPlayer.setWakeMode(getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);

            } else {
                mediaPlayer.reset();
            }
            // A path starting with http: or https: is streamed by URL; anything else is opened as
            // a local file and passed by file descriptor.
            streaming = localPlayPath.startsWith("http:") || localPlayPath.startsWith("https:");
            if (streaming) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.loadSong(localPlayPath, songDescription);

            } else { // local
                FileInputStream fis = new FileInputStream(localPlayPath);
                try {
                    FileDescriptor fd = fis.getFD();
                    mediaPlayer.loadSong(fd, songDescription);
                } finally {
                    // Closed in finally, so it is closed even when loadSong throws.
                    fis.close();
                }
            }

            // For example, title "Song" with author "Band" gives "Song - Band".
            mCurrentTitle = songDescription.getDisplayedTitle();
            if (!TextUtils.isEmpty(songDescription.getAuthor())) {
                mCurrentTitle = mCurrentTitle + " - " + songDescription.getAuthor();
            }

            // The state stays Preparing until onPrepared moves it to Playing; the foreground
            // notification is set up here with the new title.
            setPlayState(State.Preparing);
            setUpAsForeground(getString(R.string.kE, mCurrentTitle));
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

            // Built and registered once, then reused for every song.
            if (null == remoteControlClient) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);
                remoteControlClient =
                        new RemoteControlClient(
                                PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));

                audioManager.registerRemoteControlClient(remoteControlClient);
            }
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

            if (null != currentItem) {
                String lengthTime = songDescription.getLenghtTime();
                long duration = 0;
                try {
                    // An unparsable length leaves 0 as the duration in the metadata; the artwork
                    // here is always the default art.
                    duration = Long.parseLong(lengthTime);
                } catch (Exception ex) {
                    // no assignment allows default value
                }

                remoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                songDescription.getAuthor())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                songDescription.getCollectionName())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                songDescription.getDisplayedTitle())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                defaultAlbumArt)
                        .apply();
            }

            // Returns at once, and onPrepared or onError follows. With a cast connection, the load
            // flag is raised and listeners are told that the cast load started.
            mediaPlayer.prepareAsync(); // prepare async to not block main thread
            if (castController.isConnected()) {
                setCastLoading(true);
                notifyStateChanged(State.CastLoadStart);
            }
            // The lock is taken for streams and released for local files, so a local file never
            // keeps a lock left over from an earlier stream.
            if (streaming) {
                wifiLock.acquire();

            } else if (wifiLock.isHeld()) {
                wifiLock.release();
            }

            // APPENRICH TRACK
            appenrich.trackEvent("MUSIC_PLAYBACK");

        } catch (IllegalStateException ie) {
            mLog.verboseWithThrowable("MusicService",
                    "IllegalStateException playing next song", ie);

        } catch (IOException e) {
            mLog.verboseWithThrowable("MusicService",
                    "IOException playing next song", e);
        }
    }

    /**
     * In the foreground, the notification is rebuilt and posted; otherwise non-empty text is shown
     * as a toast instead. A null text, as from onAlbumArtLoaded and foregroundUpdater, therefore
     * only refreshes the notification.
     */
    final void updateNotification(final String text) {
        if (foreground) {
            currentNotification = buildNotification(text);
            if (null != currentNotification) {
                try {
                    notificationManager.notify(NOTIFICATION_ID, currentNotification);
                    mLog.verboseFormat("MusicService", "updateNotification(%s)", text);

                } catch (RuntimeException e) {
                    mLog.verboseWithThrowable("MusicService", "updateNotification()", e);
                }
            }
        } else {
            if (!TextUtils.isEmpty(text)) {
                toastFactory.makeText(text, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Does nothing unless foreground is set, and nothing if the notification could not be built.
     */
    final void setUpAsForeground(final String text) {
        if (foreground) {
            Notification notification = buildNotification(text);
            if (null != notification) {
                NotificationUtils.makeVisible(notification);
                startForeground(NOTIFICATION_ID, notification);
                mLog.verboseFormat("MusicService", "setUpAsForeground(%s)", text);
            }
        }
    }

    /**
     * Returns null only when the PendingIntent is null. The expanded view is set through the
     * public bigContentView field by reflection; if that fails, the notification is returned
     * without it.
     */
    private Notification buildNotification(final CharSequence text) {
        Notification notification;
        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent notificationIntent = new Intent(getApplicationContext(), PlayNowActivity.class);
        notificationIntent.putExtra("showPlayer", true);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (null == pi) {
            mLog.error("MusicService", "pi is null, just return");
            return null;
        } else {

            NotificationBuilder builder = notificationBuilderFactory.create();
            builder.setTicker(text);
            builder.setSmallIcon(R.drawable.cE);
            builder.setOngoing(true);
            builder.setContentTitle(getString(R.string.aJ));
            builder.setContentText(text);
            builder.setContentIntent(pi);
            builder.setContent(buildRemoteViews(false));
            builder.setWhen(Calendar.getInstance().getTimeInMillis());
            notification = builder.build();
            RemoteViews bigNotificationRemoteViews = buildRemoteViews(true);

            try {
                Field f = Notification.class.getField("bigContentView");
                try {
                    f.set(notification, bigNotificationRemoteViews);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    mLog.verboseWithThrowable("MusicService", " NullPointerException: %s", e);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            if (null != currentNotification) {
                // Keeps the when value of the earlier notification, so an update does not change
                // its timestamp.
                notification.when = currentNotification.when;
            }
        }

        return notification;
    }

    /**
     * The large layout also shows the collection name. Both layouts show title and author, album
     * art only when albumArtHolder matches the current song's art path, and a play or pause button
     * chosen from playState. The rewind, skip and stop buttons are wired even when there is no
     * current item.
     */
    private RemoteViews buildRemoteViews(boolean isLarge) {
        RemoteViews remoteViews;
        if (isLarge) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.aK);
            remoteViews.setTextColor(R.id.cl, Color.BLACK);
        } else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.aJ);
        }

        remoteViews.setImageViewBitmap(R.id.dY, defaultAlbumArt);
        remoteViews.setTextColor(R.id.p, Color.BLACK); // reset color
        remoteViews.setTextColor(R.id.A, Color.BLACK); // reset color

        if (null != currentItem) {
            SongDescriptionItem song = currentItem.getSongDescriptionItem();
            remoteViews.setTextViewText(R.id.p, song.getTitle());
            remoteViews.setTextViewText(R.id.A, song.getAuthor());
            if (isLarge) {
                remoteViews.setTextViewText(R.id.cl, song.getCollectionName());
            }

            if (State.Paused == playState) {
                remoteViews.setTextViewText(R.id.gm,
                        getString(R.string.kF, ""));
            }

            if (null != albumArtHolder) {
                if (albumArtHolder.isFor(song.getAlbumArtPath(apiConfigManager))) {
                    remoteViews.setImageViewBitmap(R.id.dY, albumArtHolder.getBitmap());
                }
            }

            // Playing shows the button that sends PAUSE; any other state shows the one that sends
            // PLAY. Both intents come back to this service's onStartCommand.
            if (State.Playing == playState) {
                remoteViews.setImageViewResource(R.id.fI, R.drawable.cq);
                Intent intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PAUSE");
                remoteViews.setOnClickPendingIntent(R.id.fI, PendingIntent.getService(this, 0,
                        intent.setClass(this, MusicService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                remoteViews.setImageViewResource(R.id.fI, R.drawable.cr);
                Intent intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PLAY");
                remoteViews.setOnClickPendingIntent(R.id.fI, PendingIntent.getService(this, 0,
                        intent.setClass(this, MusicService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        Intent intent;

        intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.REWIND");
        remoteViews.setOnClickPendingIntent(R.id.fJ, PendingIntent.getService(this, 0,
                intent.setClass(this, MusicService.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.SKIP");
        remoteViews.setOnClickPendingIntent(R.id.fH, PendingIntent.getService(this, 0,
                intent.setClass(this, MusicService.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        int flags = isLarge ? 0 : PendingIntent.FLAG_UPDATE_CURRENT;
        intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.STOP_FROM_NOTIFICATION");
        remoteViews.setOnClickPendingIntent(R.id.fG, PendingIntent.getService(this, 0,
                intent.setClass(this, MusicService.class),
                flags));

        return remoteViews;
    }

    /**
     * Reapplies focus only while Playing, which restores full volume after ducking.
     */
    @Override
    public final void onGainedAudioFocus() {
        mLog.verboseFormat("MusicService", "onGainedAudioFocus(), state: %s, mCurrentPlayNowDescriptionItem: %s",
                playState, currentItem);
        audioFocus = AudioFocus.Focused;
        // restart media player with new focus settings
        if (State.Playing == playState) {
            applyAudioFocus();
        }
    }

    /**
     * prevState lets the notification change only on a move into Paused caused here. Example:
     * Playing with canDuck false pauses through applyAudioFocus and shows the paused text; canDuck
     * true lowers the volume to 0.1 and leaves the state and notification unchanged.
     */
    @Override
    public final void onLostAudioFocus(final boolean canDuck) {
        mLog.verboseFormat("MusicService", "onLostAudioFocus(%b), state: %s, mCurrentPlayNowDescriptionItem: %s",
                canDuck, playState, currentItem);
        final State prevState = playState;
        audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        // start/restart/pause media player with new focus settings
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            applyAudioFocus();
        }
        // if we were hard paused, because the Focus was gone, we display
        // the pause notification message
        if (null != currentItem && State.Paused == playState && State.Paused != prevState) {
            updateNotification(getString(R.string.kF, mCurrentTitle));
        }
    }

    /**
     * Stopping through setPlayState ends the progress thread. Listeners are cleared and the
     * provider is nulled, so late cache callbacks start no new lookups.
     */
    @Override
    public void onDestroy() {
        // Service destroyed
        setPlayState(State.Stopped);
        releaseResources(true);
        abandonAudioFocus();
        unregisterCastListener();
        // clear listeners
        synchronized (listeners) {
            listeners.clear();
        }
        serviceRunning = false;
        telephonyState.removeListener(this);
        if (permissionController != null) {
            permissionController.clearContext();
            permissionController = null;
        }
        thumbnailCacheManagerProvider = null;
        super.onDestroy();
    }

    public final void unregisterCastListener() {
        castController.removeControllerListener(this);
    }

    public final void registerCastListener() {
        castController.addControllerListener(this);
    }

    /**
     * Listeners are called on the caller's thread while the lock is held.
     */
    private void notifyStateChanged(final State state) {
        synchronized (listeners) {
            for (MusicPlayerListener listener : listeners) {
                listener.onPlayerStateChanged(state);
            }
        }
    }

    public final State getPlayState() {
        return playState;
    }

    /**
     * Each change into Playing sets the shared running flag and starts a new thread running the
     * same observer. Any other state clears the flag, and each thread running the observer ends
     * after its current sleep. Listeners are notified after the thread is started or stopped.
     */
    private void setPlayState(final State playState) {
        this.playState = playState;
        if (State.Playing == this.playState) {
            playbackObserver.setRunning(true);
            new Thread(playbackObserver).start();
        } else {
            playbackObserver.setRunning(false);
        }

        notifyStateChanged(playState);
    }

    /**
     * A listener that is already registered is not added again. A listener added while Playing or
     * Paused with a player gets the current progress and song at once.
     */
    public final void addListener(final MusicPlayerListener listener) {
        synchronized (listeners) {
            // Adding only if not already present
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }

            if (null != currentItem && (State.Playing == playState || State.Paused == playState)) {
                if (null != mediaPlayer) {
                    // set current progress duration
                    listener.onProgressUpdate(currentItem, getCurrentDuration(),
                            mediaPlayer.getCurrentPosition());
                    // set current item
                    listener.onSongChanged(currentItem);
                }
            }
        }
    }

    /**
     * When the last listener leaves, a playing or preparing service schedules a foreground update,
     * which re-posts the notification if playback is active by then. In any other state the
     * service stops itself.
     */
    public final void removeListener(final MusicPlayerListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }

            if (listeners.isEmpty()) {
                if ((State.Playing == playState) || (State.Preparing == playState)) {
                    // need to change notification in case the play status changed
                    scheduleForegroundUpdate(true);
                } else {
                    stopSelf();
                }
            }
        }
    }

    /**
     * shareUid from the latest start intent is passed on to the activity.
     */
    protected final void openPlayerActivity() {
        Intent intent = new Intent(getBaseContext(), PlayNowActivity.class);
        intent.putExtra("showPlayer", true);
        intent.putExtra("share_uid", shareUid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Prefers the player's duration when it is positive; otherwise it parses the song length and
     * returns 0 if that is missing or not a number. Example: the player reports -1 while preparing
     * and the length is "180000", giving 180000. currentItem must be non-null whenever the player
     * has no positive duration.
     */
    private int getCurrentDuration() {
        // first consult the media player, as long as it is alive
        if (null != mediaPlayer) {
            final int duration = mediaPlayer.getDuration();
            if (duration > 0) {
                return duration;
            }
        }
        // otherwise check if there is any
        int duration = 0;
        if (null != currentItem.getSongDescriptionItem()) {
            String lengthString = currentItem.getSongDescriptionItem().getLenghtTime();
            if (null != lengthString) {
                try {
                    duration = Integer.parseInt(lengthString);
                } catch (Exception ignore) {
                    // no assignment allows default value
                }
            }
        }
        return duration;
    }

    /**
     * Turning shuffle on marks the queue for reload and rebuilds it around the current item;
     * turning it off only notifies listeners and shows a toast.
     */
    public final void toggleShuffle() {
        shuffleEnabled = !shuffleEnabled;

        notifyStateChanged(State.ShuffleStatusChanged);

        final int messageId = shuffleEnabled ? R.string.ky : R.string.kx;
        toastFactory.makeText(getString(messageId), Toast.LENGTH_SHORT).show();

        if (shuffleEnabled) {
            pendingQueueReload = true;
            reloadPlayingQueue();
        }

    }

    /**
     * Read by resumeOrFetchQueue, which replays currentItem while loop is on. onError and
     * onAppStatusChanged switch it off.
     */
    public final void toggleLoop() {
        loopEnabled = !loopEnabled;

        notifyStateChanged(State.LoopStatusChanged);

        final int messageId = loopEnabled ? R.string.kw : R.string.kv;
        toastFactory.makeText(getString(messageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * The result is ignored. Because this replaces the current queue request, it also cancels any
     * request still running.
     */
    private void reloadPlayingQueue() {
        AbstractGuiCallback<Object> guiCallback = new AbstractGuiCallback<Object>() {
            @Override
            public void onResult(final Object result) {
                // EMPTY
            }

            @Override
            public boolean onError(final Exception ex) {
                return true;
            }
        };
        cancelPendingTask();
        playNowTask = playNowTaskFactory.create(guiCallback, 9);
        playNowTask.execute(currentItem);
    }

    public final boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public final boolean isLoopEnabled() {
        return loopEnabled;
    }

    /**
     * A call counts as a permanent focus loss, so playback pauses; onCallInactive does not resume
     * it.
     */
    @Override
    public final void onCallActive() {
        // without audio focus, we pause playback
        onLostAudioFocus(false);
    }

    @Override
    public final void onCallInactive() {
        // EMPTY
    }

    @Override
    public final void onRoaming() {
        // EMPTY
    }

    @Override
    public final void onNotRoaming() {
        // EMPTY
    }

    /**
     * cancel(true) allows the running task to be interrupted; the field is cleared even when the
     * task had already finished.
     */
    private void cancelPendingTask() {
        if (null != playNowTask) {
            if (AsyncTask.Status.FINISHED != playNowTask.getStatus()) {
                playNowTask.cancel(true);
            }
            playNowTask = null;
        }
    }

    /**
     * extra is the album art path that onPrepared passed to setExtra.
     */
    @Override
    public final void onValidated(final int type, final DescriptionItem item, final Object extra) {
        onAlbumArtLoaded((String) extra, item.getLocalFilePath());
        localCacheValidator = null;
    }

    /**
     * Ignored when the current song's art path differs, which drops art for a song that has
     * changed since the request. The old bitmap is recycled even when no new one can be made,
     * which leaves the default art.
     */
    private void onAlbumArtLoaded(final String albumArtPath, final String localFilePath) {
        if (null != currentItem && albumArtPath.equals(currentItem
                .getSongDescriptionItem().getAlbumArtPath(apiConfigManager))) {
            if (null != albumArtHolder) {
                albumArtHolder.recycle();
                albumArtHolder = null;
            }
            if (!TextUtils.isEmpty(localFilePath)) {
                // Both requested sizes come from the same dimension resource.
                int reqWidth = getResources().getDimensionPixelSize(R.dimen.w);
                int reqHeight = getResources().getDimensionPixelSize(R.dimen.w);
                Bitmap bitmap = pictureHelper.createPicture(localFilePath, reqHeight, reqWidth, true);
                if (null != bitmap) {
                    albumArtHolder = new AlbumArtHolder(albumArtPath, bitmap);
                    // A null text rebuilds the notification without showing a toast.
                    updateNotification(null);
                }
            }
        }
    }

    /**
     * URLs for which thumbnailRetryHash.containsUrl reports true with 400 are not downloaded
     * again. Otherwise the art is downloaded and delivered through artDownloadCallback.
     */
    @Override
    public final void onInvalid(final int type, final DescriptionItem item, final Object extra) {
        final String albumArtUrl = (String) extra;
        boolean dirty = thumbnailRetryHash.containsUrl(albumArtUrl, 400);
        if (!dirty) {
            Bundle bundle = BundleHelper.createAlbumArtBundle(item, albumArtUrl);
            adHocDownloader.enqueueDownload(bundle, artDownloadCallback);

        } else {
            mLog.verboseFormat("MusicService", "bad url already, %s", albumArtUrl);
        }
        localCacheValidator = null;
    }

    /**
     * The bundle's path is the art URL, which onAlbumArtLoaded matches against the current song. A
     * failure returns false and leaves the current art unchanged.
     */
    private AdHocDownloader.AdHocDownloaderCallback<Path> artDownloadCallback =
            new AdHocDownloader.AdHocDownloaderCallback<Path>() {
        @Override
        public void onDownloaded(final Path urlPath, final Bundle bundle) {
            final String localPath = bundle.getString("localPath");
            final String albumArtUrl = bundle.getString("path");
            onAlbumArtLoaded(albumArtUrl, localPath);
        }

        @Override
        public boolean onFailed(final Bundle bundle) {
            return false;
        }
    };

    /**
     * Plays the downloaded file of a MIDI song queued by downloadIfMidi; a bundle without the song
     * is ignored.
     */
    private AdHocDownloader.AdHocDownloaderCallback<Path> songDownloadCallback =
            new AdHocDownloader.AdHocDownloaderCallback<Path>() {
        @Override
        public void onDownloaded(final Path urlPath, final Bundle bundle) {
            final String localPath = bundle.getString("localPath");
            final SongDescriptionItem song = (SongDescriptionItem) bundle.getSerializable("songDescriptionItem");
            if (null != song) {
                playSong(localPath, song);
            }
        }

        @Override
        public boolean onFailed(final Bundle bundle) {
            return false;
        }
    };

    /**
     * True from onCreate until onDestroy.
     */
    @Override
    public final boolean isListening() {
        return serviceRunning;
    }

    /**
     * On connect with a current item, playback is stopped, loop and shuffle are switched off, and
     * the current item is played again so it loads on the new target. On disconnect, local
     * playback is stopped as well.
     */
    @Override
    public final void onAppStatusChanged(final AppStatus appStatus) {
        if (AppStatus.APP_CONNECTED == appStatus) {
            if (null != currentItem) {
                setPlayState(State.Stopped);
                notifyStateChanged(State.CastLoadStart);
                loopEnabled = false;
                shuffleEnabled = false;
                notifyStateChanged(State.LoopStatusChanged);
                notifyStateChanged(State.ShuffleStatusChanged);

                if (null == currentItem) {
                    startPlayback(true);
                } else {
                    playItem(currentItem);
                }
            }
        } else if (AppStatus.APP_DISCONNECTED == appStatus) {
            onCastDisconnected();
        }
    }

    /**
     * Ignored when no item is current. A URI containing either marker stops local playback, and
     * the switch is then skipped.
     */
    @Override
    public final void onMediaEvent(final MediaEvent event, final Device device) {
        if (null != currentItem) {
            if (event.getUri().contains("thumbnail") || event.getUri().contains("MPEG4w480f20h360AAC")) {
                stopPlayer(true);
                return;
            }

            switch (event.getEventName()) {

                case "loadcomplete":
                    // The load counts as complete only if the URI contains the current item's
                    // content token, so a late event for an earlier item is ignored.
                    if (event.getUri().contains(currentItem.getContentToken())) {
                        notifyStateChanged(State.CastLoadComplete);
                        setCastState(State.Playing);
                        setCastLoading(false);
                    }
                    break;

                case "pause":
                    setCastState(State.Paused);
                    break;

                case "play":
                    setCastState(State.Playing);
                    break;

                case "error":
                    onCastDisconnected();
                    break;

                case "ended":
                    // Runs the normal completion path, which requests the next item, and then sets
                    // Stopped.
                    onCompletion(null);
                    setPlayState(State.Stopped);
                    break;

                case "playing":
                    // For this device type, the first playing event of an item sends one explicit
                    // play; clearing the flag on the item prevents repeats.
                    if (device.getType() == Device.Type.TIZEN && currentItem.initialPlayback) {
                        currentItem.initialPlayback = false;
                        castController.play();
                    }
                    break;

                default:
                    break;

            } // end switch
        }
    }

    @Override
    public final void onError(final com.pelvatix.smartview.event.Error error) {
        // EMPTY
    }

    /**
     * Listeners are told that the load finished, so loading indicators clear, and local playback
     * then stops fully.
     */
    private void onCastDisconnected() {
        notifyStateChanged(State.CastLoadComplete);
        setCastLoading(false);
        stopPlayer(true);
    }

    @Override
    public final void onTvStatusChanged(final TVStatus tvStatus) {
        // EMPTY
    }

    public final void stopCastIfConnected() {
        if (castController.isConnected()) {
            onCastDisconnected();
        }
    }

    /**
     * The player state is updated only while a player exists.
     */
    private void setCastState(final State state) {
        if (null != mediaPlayer) {
            mediaPlayer.setPlayerState(state);
        }
        setPlayState(state);
    }

    // reports whether a cast load is still in progress
    public final synchronized State getCastLoadState() {
        // Returns CastLoadStart while setCastLoading(true) is in effect, and CastLoadComplete
        // otherwise.
        return castLoadStarted ? State.CastLoadStart : State.CastLoadComplete;
    }

    private synchronized void setCastLoading(final boolean loading) {
        this.castLoadStarted = loading;
    }

    /**
     * Clients bound in the same process cast the binder to this class and call getService.
     */
    public class LocalBinder extends Binder {

        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Each pass copies mediaPlayer and currentItem into locals, so the main thread nulling them
     * during a pass does not affect the checks. If the player is reset or released meanwhile, a
     * call to it can throw IllegalStateException; that and NullPointerException are logged and the
     * pass is skipped.
     */
    class MediaPlayerObserver implements Runnable {
        /**
         * Starts as true; setPlayState sets it before each thread start and clears it on leaving
         * Playing.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);

        final void setRunning(final boolean running) {
            this.running.set(running);
        }

        @Override
        public void run() {
            while (running.get()) {
                final CastCompatibleMediaPlayer player = mediaPlayer;
                final PlayNowDescriptionItem item = currentItem;
                if (State.Playing == playState && player != null && item != null) {
                    synchronized (listeners) {
                        try {
                            for (MusicPlayerListener listener : listeners) {
                                listener.onProgressUpdate(item, getCurrentDuration(),
                                        player.getCurrentPosition());
                            }
                        } catch (IllegalStateException | NullPointerException ex) {
                            mLog.verboseWithThrowable("MusicService", "progress update skipped", ex);
                        }
                    }

                    try {
                        Thread.sleep(SLEEP_PLAYER_LISTENER_INTERVAL_FAST);

                    } catch (InterruptedException ex) {
                        // EMPTY
                    }

                } else {
                    try {
                        Thread.sleep(SLEEP_PLAYER_LISTENER_INTERVAL_NORMAL);

                    } catch (InterruptedException ex) {
                        // EMPTY
                    }
                }

                Thread.yield();
            }
        }
    }

    /**
     * With foreground set, an active service re-enters the foreground and refreshes its
     * notification, and an inactive one does nothing. With foreground cleared, the notification is
     * removed.
     */
    protected final Runnable foregroundUpdater = new Runnable() {
        @Override
        public void run() {
            if (foreground) {
                if (isPlaybackActive()) {
                    setUpAsForeground(null);
                    updateNotification(null);
                }
            } else {
                stopForeground(true);
                currentNotification = null;
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
    };

    /**
     * Not simply the negation of isNotPlaying: Stopped with a playing player counts as active here
     * and also as not playing there.
     */
    private boolean isPlaybackActive() {
        return State.Playing == playState || State.Paused == playState || null != mediaPlayer && mediaPlayer.isPlaying();
    }

    /**
     * Receives the cache answer for the song lookup started in playNextSong and decides how the
     * song is played.
     */
    private ThumbnailCacheManager.OnLoadResponseListener thumbnailLoadListener
            = new ThumbnailCacheManager.OnLoadResponseListener() {

        @Override
        public void onLoadUrl(final ThumbnailCacheManager.LoadRequest r, final String url) {
            // A URL naming an existing file plays locally. Otherwise a MIDI song is downloaded
            // first, and any other song streams from a built URL.
            if (null != url && r.getTag() instanceof SongDescriptionItem) {
                final SongDescriptionItem item = (SongDescriptionItem) r.getTag();
                if (new File(url).exists()) {
                    mLog.verboseFormat("MusicService", "native, key: %s, playableURL: %s",
                            r.getKey(), url);
                    playSong(url, item);

                } else if (!downloadIfMidi(item)) {
                    fallbackToPlayableUrl(item);
                }

            } else {
                mLog.error("MusicService", "onLoadResponse, r.key: %s, value: %s", r.getKey(), url);
            }
        }

        @Override
        public void onLoadError(final ThumbnailCacheManager.LoadRequest r, final Throwable t) {
            // On a failed lookup the same choice is made without a local file: download a MIDI
            // song, or stream from a built URL.
            if (r instanceof ThumbnailCacheManagerImpl.ValueLoadRequest && r.getTag() instanceof SongDescriptionItem) {
                final SongDescriptionItem item = (SongDescriptionItem) r.getTag();

                if (!downloadIfMidi(item)) {
                    fallbackToPlayableUrl(item);
                }

            } else {
                mLog.verboseFormat("MusicService", "onLoadError, r.key: %s, r.tag: %s", r.getKey(), r.getTag());
            }
        }

        @Override
        public void onLoaded(final ThumbnailCacheManager.LoadRequest r, final Drawable drawable) {
            // EMPTY
        }

        // Songs without a share uid use buildMp3Url on the content token; shared songs build the
        // URL from the share media address. After playback starts, an IGNORE-mode request with
        // this listener is queued so the song is cached for later.
        private void fallbackToPlayableUrl(final SongDescriptionItem song) {
            String playableUrl = TextUtils.isEmpty(song.getShareUid()) ?
                    playableUrlHelper.buildMp3Url(song.getContentToken(), true) :
                    playableUrlHelper.buildMp3UrlFromBase(song.getContentToken(), song.getShareMediaAddr());

            playSong(playableUrl, song);

            // also proceeding with caching for future use
            ThumbnailCacheManager.LoadRequest r2 = new ThumbnailCacheManagerImpl.ValueLoadRequest(
                    song.getItemUid(), ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.SONG,
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE, null, this);
            if (null != thumbnailCacheManagerProvider) {
                thumbnailCacheManagerProvider.get().preload(r2);
            }
        }

        @Override
        public Drawable transformDrawable(final Drawable drawable, final ThumbnailCacheManager.LoadRequest r) {
            return drawable;
        }
    };

    /**
     * Downloads MIDI songs instead of playing them directly.
     *
     * @return true if a download was started
     */
    private boolean downloadIfMidi(final SongDescriptionItem item) {
        // The extension comparison is case-sensitive, so "mid" and "midi" match but "MID" does
        // not.
        if (null != item && ("mid".equals(item.getExtension()) || "midi".equals(item.getExtension()))) {
            Bundle bundle = bundleHelper.createDescriptionBundle(item);
            bundle.putSerializable("songDescriptionItem", item);
            adHocDownloader.enqueueDownload(bundle, songDownloadCallback);
            return true;
        }
        return false;
    }

}
