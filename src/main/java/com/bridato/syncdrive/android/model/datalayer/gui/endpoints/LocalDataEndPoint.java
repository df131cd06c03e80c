/*
 * Declares the local endpoint's queries over DescriptionItem, on top of what DataEndPoint already
 * provides. No query returns its answer directly. Each hands it to a callback: a GuiCallback for
 * one item's Path or for a Bundle, and a ListGuiCallback carrying a DescriptionContainer for every
 * list. Besides the queries, the endpoint offers a count of requests run outside its queue, a way
 * to write items to a private file, and calls to release, cancel and reset its work.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import android.content.Context;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.util.ArrayList;
import java.util.List;

/**
 * The handset's own items: the play-now list, and the lists of the last upload and download kept
 * in the app's files.
 */
public interface LocalDataEndPoint extends DataEndPoint<DescriptionItem> {

    /**
     * The number of requests running outside the endpoint's queue, or -1 when not counted.
     */
    int getExternalRunningCount();

    /**
     * Writes the items to the app's private file of that name (serialized).
     */
    void writeListToFile(Context context, List<DescriptionItem> items, String fileName);

    /**
     * These three lifecycle calls take no arguments and return nothing, so whatever they stop or
     * clear is the implementation's own state. The interface sets no order in which they must be
     * called.
     */
    void release();

    void cancelAll();

    void reset();


    /**
     * Answers with the Path of the single item the query names, through a plain GuiCallback rather
     * than a list callback.
     */
    void getItemPath(ItemQueryDto query, GuiCallback<Path> callback);

    /**
     * Takes several item queries in one call and answers with a single Android Bundle for the
     * whole batch. The parameter is declared as ArrayList, so callers must pass that type and not
     * just any List.
     */
    void getItemsBundle(ArrayList<ItemQueryDto> params, GuiCallback<Bundle> callback);

    /**
     * Every list query from here down has the same shape: a ListQueryDto goes in, and the answer
     * arrives in a ListGuiCallback as a DescriptionContainer of DescriptionItem. Callers must wait
     * on the callback for the result.
     */
    void getRecentItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getFavoriteItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getSharedItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getDeletedItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getPlayNowItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getOfflineItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getChildItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    void getAlbumItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    void getPeopleItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);


    /**
     * Get placesItems items
     */
    void getPlacesItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * Get eventItems items
     */
    void getEventItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * Get trips
     */
    void getTrips(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * Get categories
     */
    void getCategories(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * Get tags
     */
    void getTags(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get Documents
     */
    void getDocuments(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * Photos are listed with the same query and callback shape as the video, audio and document
     * lists beside it.
     */
    void getPhotos(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get video items
     */
    void getVideos(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get Audio items
     */
    void getAudio(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get contacts
     */
    void getContacts(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get calendarItems
     */
    void getCalendars(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get notes
     */
    void getNotes(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get spaces
     */
    void getSpaces(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get trash
     */
    void getTrash(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get shares
     */
    void getShares(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * Get links
     */
    void getLinks(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get devices
     */
    void getDevices(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get backups
     */
    void getBackups(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    /**
     * Get history
     */
    void getHistory(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * Get search results
     */
    void getSearchResults(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    /**
     * The explicit public modifier changes nothing, since every interface method is public;
     * implementations must still declare these two methods public.
     */
    public void getSuggestions(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
    
    public void getRecommendations(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);
}
