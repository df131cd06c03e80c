package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

import java.util.ArrayList;

/**
 * Fixes T to DescriptionItem and adds operations that address items by node id or path.
 */
public interface RemoteDataEndPoint extends DataEndPoint<DescriptionItem> {
    
    void getPath(QueryDto query, GuiCallback<Path> callback);
    
    /**
     * lastTimeKnown is a boxed Long, so callers may pass null.
     */
    void checkAvailableSpaceRemotely(long nodeId, GuiCallback<Boolean> callback, boolean isFolder,
            Long lastTimeKnown);
    
    /**
     * All playlist definitions go in one call, and a single Boolean reports the outcome.
     */
    void createPlaylists(ArrayList<PlaylistDefinitionParameters> pDP, GuiCallback<Boolean> callback);
}
