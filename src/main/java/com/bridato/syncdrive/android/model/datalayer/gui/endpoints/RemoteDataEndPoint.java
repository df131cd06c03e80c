/*
 * Fixes the data endpoint to DescriptionItem and adds the remote-side operations a screen can
 * request. These are many named list lookups, three delete forms, a remote space check and
 * playlist deletion. Every list lookup takes a ListQueryDto and answers through a list callback
 * with a container of items. Every method returns void, so each result reaches the caller only
 * through its callback. The onStart, onStop and onDestroy methods are part of the same contract.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

import java.util.ArrayList;

/**
 * Fixes T to DescriptionItem: the cloud's lists (each a named query over the same queue), deletes,
 * the space check before an upload and playlist deletion.
 */
public interface RemoteDataEndPoint extends DataEndPoint<DescriptionItem> {

    /**
     * Drops the work the endpoint's cached task still holds.
     */
    void cancel();

    /**
     * onStart, onStop and onDestroy take no arguments and return nothing, so any state they set up
     * or release is held inside the implementation.
     */
    void onStart();

    void onStop();

    void onDestroy();

    /**
     * Every list method from here through queueDescriptions has the same signature: a ListQueryDto
     * describing the page, and a list callback that receives a DescriptionContainer of
     * DescriptionItem. The method name alone selects which listing is produced.
     */
    void getDefaultList(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getAllArtists(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getAllAlbums(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getAllCollections(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getAllPictureAlbums(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getGalleryAlbums(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getAllGenres(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getPicturesTimeline(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getGalleryTimeline(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getVideosTimeline(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getAllPlaylists(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getSongsFromAlbum(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getSongsFromGenre(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getSongsFromArtist(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getDefaultSortedList(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMyGallery(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMyGalleryFavorites(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getSortedList(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getUnloggedSortedList(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getUnloggedList(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getSortedCollection(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getGalleryList(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMyMovie(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMyMovieFavorites(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMySongs(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMySongFavorites(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMyPicture(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMyPictureFavorites(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getMyPictureFromPlaylist(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getUnsupported(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void queueDescriptions(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * The single-item delete answers with a Path through its callback, and the overload below
     * takes the broader QueryDto type with the same Path result.
     */
    void delete(ItemQueryDto query, GuiCallback<Path> callback);

    void delete(QueryDto query, GuiCallback<Path> callback);

    /**
     * The batch delete takes a list of item queries and answers with one Bundle for the whole
     * batch rather than a Path per item. It needs an ArrayList, not just any List.
     */
    void delete(ArrayList<ItemQueryDto> query, GuiCallback<Bundle> callback);

    /**
     * Answers true or false through the callback on whether the remote side has room for the node
     * given by nodeId. isFolder marks that node as a folder, and lastTimeKnown is a boxed Long, so
     * its type admits null.
     */
    void checkAvailableSpaceRemotely(long nodeId, GuiCallback<Boolean> callback, boolean isFolder,
            Long lastTimeKnown);

    /**
     * Deletes the playlists described by each parameter object in the list and reports a single
     * Boolean for the whole batch.
     */
    void deletePlaylist(ArrayList<PlaylistDefinitionParameters> playlistIdList, GuiCallback<Boolean> callback);
}
