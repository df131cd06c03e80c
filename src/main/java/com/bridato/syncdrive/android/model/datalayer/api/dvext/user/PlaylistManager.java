/*
 * Declares the playlist operations the app calls: create a playlist, change its name and type,
 * replace its repository paths, and read its contents as a PlaylistNode, each able to fail with
 * ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;

public interface PlaylistManager {

    /**
     * In PlaylistManagerImpl, name and type must be non-empty, and paths may be null or empty only
     * when isCreatePlaylistLite is true.
     */
    PlaylistDefinition createPlaylist(String name, String type, String[] paths, boolean isCreatePlaylistLite) throws ModelException;

    void updatePlaylist(String name, String id, String type) throws ModelException;

    void updatePlaylistPaths(String name, String playlistId, String type,
            String[] paths) throws ModelException;

    PlaylistNode getPlaylist(PlaylistDefinitionParameters playlistDefinitionParameters, boolean showPlaylistDeletedItems) throws ModelException;

}
