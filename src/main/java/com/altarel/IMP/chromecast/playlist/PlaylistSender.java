/*
 * Sends a presentation's items to a cast receiver as JSON messages over a ChromecastSession. load
 * sends a LOAD message with a fresh id, the start position, the item count and, for a logged-in
 * cloud user, the tokens. It then preloads the start item and sends the pages of up to 30 items
 * around it. jump sends JUMP plus only the pages that the new window adds, tracking the current
 * page in pageIndex. unload sends UNLOAD and clears all state including the channel; renewTokens
 * resends fresh tokens.
 */
package com.altarel.IMP.chromecast.playlist;

import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.chromecast.ChromecastSession;
import com.altarel.IMP.chromecast.UncastableItemException;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudArtwork;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.server.link.MediaUrls;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSender
{
    /**
     * Millisecond timestamp taken in load and sent as id in the LOAD and PAGE messages.
     */
    private long loadId;
    private MediaPresentationInfo presentation;
    /**
     * Index of the current item; jump compares against it to ignore repeated positions.
     */
    private int position;
    private ChromecastSession channel;
    /**
     * Page holding position; the pages next to it have already been sent.
     */
    private int pageIndex;
    /**
     * Null until load runs for a logged-in cloud user or renewTokens runs.
     */
    private CloudTokens tokens;

    private static int previewWidth = 64;
    private static int previewHeight = 64;

    private static int sourceWidth = 1080;
    private static int sourceHeight = 720;

    /**
     * Items per PAGE message, and the divisor in pageOf and getPageCount.
     */
    private static int pageSize = 30;
    
    public PlaylistSender(ChromecastSession channel)
    {
        this.channel = channel;
    }

    public void load(final int index, final MediaPresentationInfo presentation) throws Exception
    {
        TagLogger.info("RP-ChromeCast", "Load playlist called!");
        this.presentation = presentation;
        this.loadId = System.currentTimeMillis();
    	this.position = index;

        boolean isCloudUserLoggedIn = DeviceHelper.isCloudUserLoggedIn();
        if (isCloudUserLoggedIn) {
            tokens = new CloudTokens();
        }

        JSONObject msg = new JSONObject();
        msg.put("type", "LOAD");
        msg.put("id", loadId);
        msg.put("start_position", index);
        msg.put("length", this.presentation.getMediaEntities().size());
        if (isCloudUserLoggedIn) {
            msg.put("tokens", tokens.toJson());
        }

        channel.sendMessage(msg);

        preloadItem(index);

        // For start index 35 the page is 1, so pages 0 and 1 are sent, and page 2 as well when
        // there are more than 60 items.
        int positionPage = pageOf(this.position);
        pageIndex = positionPage;
        if (positionPage > 0) {
            sendPage(positionPage - 1);
        }
        sendPage(positionPage);
        if (positionPage < getPageCount()) {
            sendPage(positionPage + 1);
        }
    }

    public long getLoadId()
    {
        // 0 means nothing is loaded, as after unload.
        return presentation != null ? loadId : 0;
    }

    private int getPageCount() {
        // Returns the index of the last page: 60 items give 1, 61 give 2, and an empty list gives
        // -1, so page < getPageCount() means a following page exists.
        return presentation.getMediaEntities().size() % pageSize == 0 ? presentation.getMediaEntities().size()/pageSize - 1 : presentation.getMediaEntities().size()/pageSize;
    }

    private int pageOf(int index) {
        return index / pageSize;
    }

    private void sendPage(final int page) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("type", "PAGE");
        msg.put("index", page);
        msg.put("id", loadId);
        msg.put("items", buildItems(page));
        channel.sendMessage(msg);
    }

    private JSONArray buildItems(int page) throws Exception {
        JSONArray json = new JSONArray();

        Iterator<MediaEntity> iterator = presentation.getMediaEntities().iterator();
        // Skips earlier pages' entities; the page must not start past the end, or next() throws.
        for (int index = 0; index < pageSize * page; index++) {
            iterator.next();
        }
        while (iterator.hasNext() && json.length() < pageSize) {
            MediaEntity entity = iterator.next();
            json.put(entityToJson(entity));
        }
        return json;
    }

    private JSONObject entityToJson(MediaEntity entity) throws Exception {
    	if (!(entity instanceof MediaItem))
    	{
    		// The exception leaves sendPage, so one entity that is not a MediaItem stops the whole
    		// page.
    		throw new UnsupportedOperationException();
    	}
        return itemToJson((MediaItem) entity);
    }

    private JSONObject itemToJson(final MediaItem item) throws Exception
    {
        MediaItem mi = item.findItemOnDevice(true, -1);

        JSONObject json = new JSONObject();
        json.put("type", mi.isVideo() ? "video" : "photo");
        json.put("title", mi.getTitle());
        json.put("device_id", mi.getDeviceID());
        
        // Type, title and device_id are always present. A failure inside this block is logged, and
        // the item is still sent with whatever fields were added before it.
        try
        {
        	final URL previewUrl = selectUrl(mi, true);
        	json.put("preview_url", previewUrl.getSpec());

        	final URL sourceUrl = selectUrl(mi, false);
        	json.put("source_url", sourceUrl.getSpec());

        	if ("RPCLOUD".equals(mi.getDeviceID()))
        	{
        		final String ownerId = CloudArtwork.getOwnerId(mi.getArtworkUrl());
        		// Reads the share state of the entity that was passed in, not of the item found on
        		// the device.
        		final boolean shareFlagClear = (item.getShareState() & 1) == 0;
        		
        		// The owner id is sent only when it is known and share bit 0 is clear; otherwise
        		// the user is "me".
        		if (ownerId == null || !shareFlagClear)
        		{
        			json.put("user", "me");
        		}
        		else
        		{
        			json.put("user", ownerId);
        		}
        	}

        	String scheme = mi.getArtworkUrl().getScheme();
        	// Any other scheme, including a null one, marks the item secure.
        	if ("cloud".equals(scheme) || "dbx".equals(scheme))
        	{
        		json.put("is_secure", false);        		
        	}
        	else
        	{
        		json.put("is_secure", true);        		        		
        	}
        }
        catch (Exception ex)
        {
        	TagLogger.error("RP-ChromeCast", "Failed to create item's json", ex);
        }
        
        return json;
    }

    private URL selectUrl(final MediaItem item, boolean thumbnail)
    {
    	int value = item.getDeviceTypeMask();
    	// Any bit of 0x8003 routes the item through the local MediaUrls builder; otherwise the
    	// device owning the artwork builds the request.
    	value &= 0x8003;
    	
        return value != 0 ? localUrl(item, thumbnail) : deviceUrl(item, thumbnail);
    }

    private URL localUrl(MediaItem item, boolean thumbnail)
    {
        // Thumbnails use 64x64 and sources use 1080x720; these statics are not final.
        return thumbnail ? MediaUrls.buildImageUrl(item, previewWidth, previewHeight) : MediaUrls.buildImageUrl(item, sourceWidth, sourceHeight);
    }

    private URL deviceUrl(MediaItem item, boolean thumbnail)
    {
    	final URL url = item.getArtworkUrl();
    	// Falls back to the item's own device when no registered device matches the artwork URL.
    	Device device = DeviceManager.getInstance().findDeviceForUrl(url);
    	
    	if (device == null) 
        {
            device = item.getDevice();
        }

        return (thumbnail ? 
        		device.createThumbnailRequest(url, previewWidth, previewHeight, false) : device.createThumbnailRequest(url, sourceWidth, sourceHeight, false)).getUrl();
    }

    public void unload() throws Exception
    {
        JSONObject msg = new JSONObject();
        msg.put("type", "UNLOAD");
        channel.sendMessage(msg);

        // Runs after sending, because reset sets the channel to null.
        reset();
    }

    public void renewTokens() throws Exception
    {
        // Builds new tokens without checking login state, unlike load.
        tokens = new CloudTokens();

        JSONObject msg = new JSONObject();
        msg.put("type", "TOKEN_RENEW");
        msg.put("tokens", tokens.toJson());
        channel.sendMessage(msg);
    }

    private void reset()
    {
        // With presentation null, getLoadId returns 0 and preloadItem does nothing.
        presentation = null;
        channel = null;
        position = 0;
        loadId = 0;
        pageIndex = 0;
    }

    /**
     * Does nothing when the position is unchanged. Moving into another page sends that page and
     * its neighbours, except those the previous page's window already sent. For example, from
     * page 0 a jump to 35 sets pageIndex 1 and sends page 2 if it exists.
     */
    public void jump(int position) throws Exception
    {
        TagLogger.info("RP-ChromeCast", "Jump to position: " + position + " called!");

        if (this.position != position) {
            this.position = position;

            JSONObject msg = new JSONObject();
            msg.put("type", "JUMP");
            msg.put("position", this.position);
            channel.sendMessage(msg);

            preloadItem(position);

            // Moving forward: the old window already covered pages up to oldPage + 1, so sending
            // starts after them. From page 0 to page 5 the loop sends 4 and 5, then 6 if it
            // exists.
            if (pageOf(position) > pageIndex) {
                int oldPage = pageIndex;
                pageIndex = pageOf(position);
                for (int page = Math.max(oldPage + 2, pageIndex - 1); page <= pageIndex; page++) {
                    sendPage(page);
                }
                if (pageIndex < getPageCount()) {
                    sendPage(pageIndex + 1);
                }
            }
            else if (pageOf(position) < pageIndex) {
                int oldPage = pageIndex;
                pageIndex = pageOf(position);
                for (int page = Math.min(oldPage - 2, pageIndex + 1); page >= pageIndex; page--) {
                    sendPage(page);
                }
                if (pageIndex > 0) {
                    sendPage(pageIndex - 1);
                }
            }
        }
    }

    private void preloadItem(int position) throws UncastableItemException
    {
        if (presentation != null) {
            // An UncastableItemException from setCastItem reaches load or jump after their message
            // has already been sent.
            ChromeController.getInstance().setCastItem((MediaItem) presentation.getItemAtIndex(position), true);
        }
    }
}
