/*
 * Contract for fetching playlist definitions and deleting a playlist; both operations take the
 * same PlaylistDefinitionParameters type and report failure as ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;

/**
 * Reads and deletes the user's playlists on the storage server.
 */
public interface PlaylistDefinitionManager {

    PlaylistDefinitions fetchPlaylistDefinitions(PlaylistDefinitionParameters playlistDefinitionParameters) throws ModelException;

    /**
     * Returns nothing, so success is known only by the absence of an exception.
     */
    void deletePlaylist(PlaylistDefinitionParameters playlistDefinitionParameters) throws ModelException;
}
