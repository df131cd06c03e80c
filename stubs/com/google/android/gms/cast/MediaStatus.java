/* Stand-in for Google Play services Cast (not served by any registry): the state of the receiver's player. */
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final int playerState;
    private final long streamPosition;
    private final MediaInfo mediaInfo;

    MediaStatus(int playerState, long streamPosition, MediaInfo mediaInfo) {
        this.playerState = playerState;
        this.streamPosition = streamPosition;
        this.mediaInfo = mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    /** Milliseconds into the stream when this status was made. */
    public long getStreamPosition() {
        return streamPosition;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    static int stateFromName(String name) {
        if ("IDLE".equals(name)) {
            return PLAYER_STATE_IDLE;
        } else if ("PLAYING".equals(name)) {
            return PLAYER_STATE_PLAYING;
        } else if ("PAUSED".equals(name)) {
            return PLAYER_STATE_PAUSED;
        } else if ("BUFFERING".equals(name)) {
            return PLAYER_STATE_BUFFERING;
        }
        return PLAYER_STATE_UNKNOWN;
    }
}
