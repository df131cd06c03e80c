/*
 * Fetches the total item count of a shared playlist as an AsyncTask and reports it to an
 * AbstractGuiCallback. doInBackground builds a one-item, newest-first request from the share
 * details and reads getTotal from the PlaylistManager response, keeping any ModelException in a
 * field. onPostExecute then calls onError when an exception was kept or the count is null, and
 * onResult otherwise. SharedPlaylistTotalCountTaskFactory supplies the injected constructor
 * arguments.
 */
package com.bridato.syncdrive.android.model.share;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class SharedPlaylistTotalCountTask extends AsyncTask {

    private final PlaylistManager playlistManager;
    private final AbstractGuiCallback<Integer> callback;

    private String server;
    private String shareUid;
    private String shareLocation;
    private String mediaServer;
    /**
     * Written during doInBackground and read in onPostExecute.
     */
    private ModelException exception;

    @Override
    protected Object doInBackground(Object... objects) {
        return fetchTotalCount();
    }

    @Override
    public void onPostExecute(Object object) {
        Integer result = (Integer) object;
        // When getTotal returned null without an exception, onError is called with null.
        if (exception != null || result == null) {
            callback.onError(exception);
        } else {
            callback.onResult(result);
        }
    }

    public SharedPlaylistTotalCountTask(@Provided Log log, @Provided LooperUtils looperUtils,
                                        @Provided PlaylistManager playlistManager,
                                        String server,
                                        String shareUid,
                                        String shareLocation,
                                        String mediaServer,
                                        AbstractGuiCallback<Integer> callback) {
        super(log, looperUtils);
        this.server = server;
        this.shareUid = shareUid;
        this.shareLocation = shareLocation;
        this.mediaServer = mediaServer;
        this.playlistManager = playlistManager;
        this.callback = callback;
    }

    private Integer fetchTotalCount() {
        PlaylistDefinitionParameters param = new PlaylistDefinitionParameters();
        // Start 1 and count 1 ask for just the first item; only the total in the response is used.
        int start = 1;
        int count = 1;
        param.setServer(server);
        param.setShareUid(shareUid);
        param.setShareLocation(shareLocation);
        param.setMediaServer(mediaServer);
        // request 1 item so server will count how many items is in category
        param.setCount(count);
        param.setStart(start);
        SortInfoDto sortInfo = new SortInfoDto();
        // Sorts by versionCreated, newest first; the sort does not affect the total.
        sortInfo.setField("versionCreated");
        sortInfo.setSortType("desc");
        param.setSort(sortInfo);
        Integer totalCount = null;
        try {
            totalCount = playlistManager.getPlaylist(param, true).getTotal();
        } catch (ModelException e) {
            exception = e;
        }
        return totalCount;
    }
}
