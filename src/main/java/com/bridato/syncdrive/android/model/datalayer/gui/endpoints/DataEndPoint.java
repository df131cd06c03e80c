package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.util.ArrayList;

/**
 * Base contract for endpoints that load GUI items. Each query method returns nothing and hands its
 * result to the callback it is given.
 */
public interface DataEndPoint<T extends AbstractDescriptionItem> extends EndPoint<T> {

    void release();

    void cancelAll();

    void reset();

    /**
     * List queries take a ListQueryDto and answer with a container of T. Single-item queries take
     * an ItemQueryDto and a plain GuiCallback.
     */
    void getItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    void getItemPath(ItemQueryDto query, GuiCallback<Path> callback);

    /**
     * Takes several item queries at once and answers with a single Bundle for all of them.
     */
    void getItemsBundle(ArrayList<ItemQueryDto> params, GuiCallback<Bundle> callback);

    void getRecentItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    void getFavoriteItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    void getSharedItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    void getDeletedItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Unlike the other list queries, this one always yields DescriptionItem containers, whatever T
     * is.
     */
    void getPlayNowItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<DescriptionItem>> callback);

    void getOfflineItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    void getChildItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    void getAlbumItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    void getPeopleItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Detail results are DetailDescriptionItem, not T, so any endpoint can serve them.
     */
    void getItemDetail(ItemQueryDto query, GuiCallback<DetailDescriptionItem> callback);

    /**
     * Get placesItems items
     */
    void getPlacesItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Get eventItems items
     */
    void getEventItems(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Get trips
     */
    void getTrips(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Get categories
     */
    void getCategories(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Get tags
     */
    void getTags(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get Documents
     */
    void getDocuments(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    void getPhotos(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get video items
     */
    void getVideos(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get Audio items
     */
    void getAudio(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get contacts
     */
    void getContacts(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get calendarItems
     */
    void getCalendars(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get notes
     */
    void getNotes(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get spaces
     */
    void getSpaces(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get trash
     */
    void getTrash(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get shares
     */
    void getShares(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Get links
     */
    void getLinks(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get devices
     */
    void getDevices(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get backups
     */
    void getBackups(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    /**
     * Get history
     */
    void getHistory(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Get search results
     */
    void getSearchResults(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Same shape as the other list queries. Implementations may refuse it, as the local endpoint
     * does.
     */
    public void getSuggestions(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
    
    public void getRecommendations(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
}
