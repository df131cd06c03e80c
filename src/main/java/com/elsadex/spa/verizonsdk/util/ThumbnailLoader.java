package com.elsadex.spa.verizonsdk.util;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.elsadex.spa.verizonsdk.listeners.ImageThumbnailsListener;
import com.elsadex.spa.verizonsdk.models.ThumbnailContent;
import com.minonia.cloud.sdk.CloudCommunicationService;
import com.minonia.cloud.sdk.MediaProviderInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

/**
 * Queries the media provider for image rows and keeps those whose tokens were requested. It
 * fetches one thumbnail per kept row, then hands the list and the positions to the listeners once.
 */
public class ThumbnailLoader extends CloudInterfaceCallbackStub
		implements Loader.OnLoadCompleteListener {
    /**
     * The sort order: this loader's provider's display-name column, descending.
     */
    private String sortOrder;
    /**
     * These values are bound, in this order, to the three "?" placeholders of the selection built
     * in loadThumbnails.
     */
    private static final String[] extensions = new String[]{"jpeg", "jpg", "png"};

	/**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The loader that has completed its load.
     * @param data 	 The data resulting from the load.
     */
    @Override
	public void onLoadComplete(Loader loader, Object data) {
    	// The loaded cursor with the not processed thumbnails
        final Cursor cursor = (Cursor)data;
        
        // An empty cursor delivers an empty list right away.
        if (cursor.getCount() == 0) {
        	// No thumbnails
        	cursor.close();
        	unregisterCallback();
            deliverThumbnails();
        } else {
        	// Iterate the content and get the attributes 
            cursor.moveToFirst();
            do {
                // The providerInfo getters name the columns read in this loop. The mapping is
                // fixed here: for example, the token comes from the getPreviewUrl() column.
                final String id = cursor.getString(cursor.getColumnIndex(providerInfo.getPreviewUrl()));
                
                // When requestedTokens is null, no row matches and an empty list is delivered.
                // Removing the token means a later row with the same token is skipped, so the
                // first row in sort order is kept.
                if (requestedTokens != null && requestedTokens.contains(id)) {
                	// Mark the thumbnail as not requested
                    requestedTokens.remove(id);
                    // Get the properties of interest and create a class to hold them
                    final String checksum = cursor.getString(cursor.getColumnIndex(providerInfo.getThumbnailUrl()));
                    final int width = cursor.getInt(cursor.getColumnIndex(providerInfo.getContentType()));
                    final int height = cursor.getInt(cursor.getColumnIndex(providerInfo.getMimeType()));
                    final int rotation = cursor.getInt(cursor.getColumnIndex(providerInfo.getDescription()));
                    // A row with a non-positive width or height is only logged; it is still added.
                    if ( width <= 0 || height <=0 )
                    {
                        String uri = cursor.getString(cursor.getColumnIndex(providerInfo.getUploadUrl()));
                        String message = String.format("Invalid image width/height for content token: %s width: %s height: %s extension: %s", id, width, height, uri );
                        Log.e("app.photoservice", message);
                    }
                    final ThumbnailContent content = new ThumbnailContent(id,checksum,width,height,rotation);

                    // Put the element into the map using the id, so latest instance of the cursor
                    // should be the one pointed
                    contents.put(id, content);
                    // Marks the cursor row in the loader's own copy of the positions.
                    positions.put(cursor.getPosition(), true);
                }
            } while (cursor.moveToNext());
            
            cursor.close();

            // None of the requested tokens was found
            if (contents.isEmpty()) {
            	unregisterCallback();
                deliverThumbnails();
            } else {
            	// Invoke the retrieval of the thumbnails
            	this.expectedCount = contents.size();
            	final Set<String> contentIds = contents.keySet();
            	final Iterator<String> contentIdIterator = contentIds.iterator();
            	while (contentIdIterator.hasNext()) {
                    String contentId = contentIdIterator.next();
                    final ThumbnailContent content = contents.get(contentId);
                    // Each response comes back through onThumbnailReceived.
                    service.getThumbnail(content.getContentToken(), content.getChecksum(), useChecksum);
                }
            }
        }
	}

	private Context context;
	private CloudCommunicationService service;
    private SparseBooleanArray positions;


	/**
	 * Keeps listeners from being called more than once, since delivery can be reached from several
	 * paths.
	 */
	private boolean delivered;
	private HashSet<String> requestedTokens;
    private MediaProviderInformation providerInfo;
    private LinkedHashMap<String, ThumbnailContent> contents = new LinkedHashMap<String, ThumbnailContent>();
    private LinkedList<ImageThumbnailsListener> listeners = new LinkedList<ImageThumbnailsListener>();

    private HashSet<String> fetchedTokens = new HashSet<String>();
    private int expectedCount;
	private boolean useChecksum;

	private int loadedCount;

	/**
	 * Create the loader and register it as callback on the communication service
	 *
	 * @param context
	 * 		The Android context used by the cursor loader
	 * @param communicationService
	 * 		The service used to communicate with the cloud API
	 * @param providerInfo
	 * 		The information of the cloud media provider
     * @param originalPositions
     *      Specifies the positions of the media selected in the carousel
	 */
    public ThumbnailLoader(Context context, CloudCommunicationService communicationService, MediaProviderInformation providerInfo, SparseBooleanArray originalPositions) {
        delivered = false;
        this.context = context;
        service = communicationService;
        requestedTokens = null;
        this.providerInfo = providerInfo;
        sortOrder = providerInfo.getDisplayName() +" desc";
        requestedTokens = null;
        useChecksum = false;
        expectedCount = 0;
        // Cloned, so marking rows never changes the caller's array.
        positions = originalPositions.clone();

        service.addCallback(this);
    }

    /**
     * Initial point of the class to bring thumbnails in a list
     * 
     * @param originalRequestedTokens
     * 				The list of content tokens for which the thumbnails are requested 
     * @param useChecksum
     * 				Boolean indicating if the produced thumbnails are to be used with the checksum or not.
     */
    public final void loadThumbnails(final Collection<String> originalRequestedTokens, boolean useChecksum) {
        // A null or empty collection leaves requestedTokens as it was, which is null after
        // construction, so no row matches.
        if (originalRequestedTokens != null && originalRequestedTokens.size() > 0) {
        	requestedTokens = new HashSet<String>(originalRequestedTokens);
        }
        
        this.useChecksum = useChecksum;
        
		// A row passes when its upload-url column, lower-cased, equals one of the three extensions
		// (so "PNG" matches "png") and both the content-type and mime-type columns are positive.
		String permissibleMediaTypes = 
        		"( "
        		+ "(lower(" + providerInfo.getUploadUrl() + ") =?  OR " 
        		+ "lower(" + providerInfo.getUploadUrl() + ") =?  OR "
        		+ "lower(" + providerInfo.getUploadUrl() + ") =? )" 
        		+ " AND " + providerInfo.getContentType() + " > 0"  
        		+ " AND " + providerInfo.getMimeType() + " > 0" 
        		+ ")";
		
		final CursorLoader cursorLoader = new CursorLoader(context,
				Uri.parse(providerInfo.getProviderId()), null,
				permissibleMediaTypes, extensions, sortOrder);

		// onLoadComplete is called on this object when the query finishes.
		cursorLoader.registerListener(17, this);
		cursorLoader.startLoading();
    }

    /**
     * Add a listener for the event when the thumbnail list is published
     * 
     * @param t
     * 			The listener for the event
     */
    public final synchronized void addListener(final ImageThumbnailsListener t) {
        // A listener added after delivery is never called.
        listeners.add(t);
    }

    @Override
    public final synchronized void onThumbnailReceived(String contentToken, String absoluteUrl) {
    	// Repeated or unknown tokens are ignored, so duplicate callbacks cannot push loadedCount
    	// past expectedCount.
    	if (!fetchedTokens.contains(contentToken) && contents.containsKey(contentToken)) {
	        fetchedTokens.add(contentToken);
	        ThumbnailContent content = contents.get(contentToken);
	        content.setThumbnailUrl(absoluteUrl);
	        if (fetchedTokens.contains(contentToken)) {
	        	loadedCount ++;
	        }
	        // With three contents, the third distinct thumbnail triggers delivery. The callback is
	        // removed after delivery.
	        if (loadedCount == expectedCount) {
	        	deliverThumbnails();
	        	unregisterCallback();
	        }
    	}
    }
    
    private void unregisterCallback() {
    	service.removeCallback(this);
    }

    private void deliverThumbnails() {
        if (!delivered) {
            delivered = true;

            final ArrayList<ThumbnailContent> thumbnailContentList =
                    new ArrayList<ThumbnailContent>(contents.values());

	        final Iterator<ImageThumbnailsListener> listenerIterator = listeners.iterator();
	        while (listenerIterator.hasNext()) {
	            listenerIterator.next().onThumbnailsLoaded(thumbnailContentList, positions);
	        }
	        // Listeners receive this array itself, not a copy. The loader then drops its own
	        // reference.
	        positions = null;
        }
    }
}
