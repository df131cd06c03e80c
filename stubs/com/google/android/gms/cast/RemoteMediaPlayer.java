/*
 * Stand-in for Google Play services Cast (not served by any registry): the media channel to the
 * receiver's player on a stand-in Cast TV (standin.tv.StandInTv). Commands go to the TV as JSON
 * messages on the media namespace; the player's state follows each command the TV took, and any
 * MEDIA_STATUS message the receiver sends back replaces it.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaInfo mediaInfo;
    private MediaStatus status;
    private long statusTime;
    private int requestId;

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return status;
    }

    /** The position now, in milliseconds: the last known one plus the time played since. */
    public long getApproximateStreamPosition() {
        if (status == null) {
            return 0;
        }
        long position = status.getStreamPosition();
        if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - statusTime;
        }
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public long getStreamDuration() {
        return mediaInfo != null ? mediaInfo.getStreamDuration() : 0;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return send(client, command("GET_STATUS"), -1, 0, null);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo info, boolean autoplay) {
        JSONObject request = command("LOAD");
        try {
            JSONObject media = new JSONObject();
            media.put("contentId", info.getContentId());
            media.put("contentType", info.getContentType());
            media.put("streamType", info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? "LIVE"
                    : info.getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED ? "BUFFERED" : "NONE");
            if (info.getMetadata() != null) {
                JSONObject metadata = new JSONObject();
                // Only the title goes to the receiver; images are left out, though the SDK sends
                // the whole MediaMetadata.
                metadata.put("title", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
                media.put("metadata", metadata);
            }
            if (info.getCustomData() != null) {
                media.put("customData", info.getCustomData());
            }
            request.put("media", media);
            request.put("autoplay", autoplay);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return send(client, request, autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0, info);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return send(client, command("PLAY"), MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition(), null);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return send(client, command("PAUSE"), MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition(), null);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        JSONObject request = command("SEEK");
        int state = status != null ? status.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
        try {
            request.put("currentTime", position / 1000.0);
            if (resumeState == RESUME_STATE_PLAY) {
                request.put("resumeState", "PLAYBACK_START");
                state = MediaStatus.PLAYER_STATE_PLAYING;
            } else if (resumeState == RESUME_STATE_PAUSE) {
                request.put("resumeState", "PLAYBACK_PAUSE");
                state = MediaStatus.PLAYER_STATE_PAUSED;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return send(client, request, state, position, null);
    }

    private JSONObject command(String type) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", type);
            request.put("requestId", ++requestId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return request;
    }

    /**
     * Sends a command; when the TV took it, the player is in newState at position (newState -1:
     * the state does not change), with newMedia loaded when it is given.
     */
    private PendingResult<MediaChannelResult> send(GoogleApiClient client, JSONObject request, int newState, long position, MediaInfo newMedia) {
        final Status sent = Cast.CastApi.send(client, NAMESPACE, request.toString());
        // In this stub, the state changes as soon as the TV takes the message, without waiting for
        // the receiver's reply. The SDK's RemoteMediaPlayer takes status only from the receiver's
        // MEDIA_STATUS and completes the result on its response.
        if (sent.isSuccess() && newState >= 0) {
            if (newMedia != null) {
                mediaInfo = newMedia;
            }
            if (mediaInfo != null) {
                updateStatus(new MediaStatus(newState, position, mediaInfo), newMedia != null);
            }
        }
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return sent;
            }
        });
    }

    private void updateStatus(MediaStatus newStatus, boolean metadataChanged) {
        status = newStatus;
        statusTime = SystemClock.elapsedRealtime();
        final OnStatusUpdatedListener statusCallback = statusListener;
        final OnMetadataUpdatedListener metadataCallback = metadataChanged ? metadataListener : null;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (metadataCallback != null) {
                    metadataCallback.onMetadataUpdated();
                }
                if (statusCallback != null) {
                    statusCallback.onStatusUpdated();
                }
            }
        });
    }

    /**
     * A MEDIA_STATUS message of the receiver: {"type":"MEDIA_STATUS","status":[{"playerState":
     * "PLAYING","currentTime":12.5,"media":{"duration":30}}]}; an empty status list means nothing is
     * loaded any more.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                return;
            }
            JSONArray list = json.optJSONArray("status");
            if (list == null || list.length() == 0) {
                status = null;
                updateStatus(null, false);
                return;
            }
            JSONObject entry = list.getJSONObject(0);
            JSONObject media = entry.optJSONObject("media");
            boolean metadataChanged = false;
            if (media != null && mediaInfo != null && media.has("duration")) {
                mediaInfo.setStreamDuration((long) (media.getDouble("duration") * 1000));
                metadataChanged = true;
            }
            // Only playerState, currentTime and media.duration are read here; the SDK's status
            // also takes volume, the media session id and the rest of the media entry.
            long position = (long) (entry.optDouble("currentTime", 0) * 1000);
            updateStatus(new MediaStatus(MediaStatus.stateFromName(entry.optString("playerState")), position, mediaInfo), metadataChanged);
        } catch (JSONException e) {
            // not a status this player reads
        }
    }
}
