/*
 * Holds enough about one media item for a cast receiver to find and show it: its origin (device
 * type mask and source device id), content id, orientation, delivery type, artwork, playlist and
 * title parts. fromMediaItem builds an instance from a library item, toJson writes the message
 * form and fromJson reads it back. Both map the source_device_type strings mobile, cloud and
 * facebook to and from mask bits. findMediaItem resolves the content id back to a library item and
 * caches the first hit.
 */
package com.altarel.IMP.chromecast;

import android.net.Uri;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.server.link.MediaUrls;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that holds finite set of data about particular media item.
 * It's primary use is to keep chrome cast receiver provided with enough information for playback
 */
public final class ChromeContentInfo {
	
	/**
	 * A bit set tested against 0x8003, 8 and 0x200. It decides the source type string, the content
	 * id form and the lookup path in findMediaItem.
	 */
	private int deviceTypeMask;
	private String sourceDeviceId;
	private String contentId;
	private Orientation orientation;
	/**
	 * Filled lazily by findMediaItem; it takes no part in equals or hashCode.
	 */
	private MediaItem cachedMediaItem = null;
	private ChromeDeliveryType deliveryType;
	private Uri artworkUri;
	private long playlistId;
	private ChromeTitleInfo titleInfo;

	private ChromeContentInfo(int deviceTypeMask, String sourceDeviceId, String contentId, Orientation orientation, ChromeDeliveryType deliveryType,
			Uri artworkUri, long playlistId, ChromeTitleInfo titleInfo) {
		super();
		this.deviceTypeMask = deviceTypeMask;
		this.sourceDeviceId = sourceDeviceId;
		this.contentId = contentId;
		this.orientation = orientation;
		this.deliveryType = deliveryType;
		this.artworkUri = artworkUri;
		this.playlistId = playlistId;
		this.titleInfo = titleInfo;
	}

	/**
	 * Delivery codes other than 1 and 2 become UNKNOWN through fromCode.
	 */
	public static ChromeContentInfo fromMediaItem(MediaItem item, int deliveryTypeCode, long playlistId) {
		Orientation orientation = item.detectOrientation();
		return new ChromeContentInfo(item.getDeviceTypeMask(), sourceDeviceIdOf(item), contentIdOf(item), orientation, 
				ChromeDeliveryType.fromCode(deliveryTypeCode), artworkUriOf(item), playlistId, buildTitleInfo(item));
	}

	public static ChromeContentInfo fromJson(JSONObject json) throws JSONException {

		// Any failure, such as a missing source_device_type, source_device_id or content_id, is
		// logged and gives null instead of an exception.
		try {
			if (json != null) {
				int deviceTypeMask = 0;
				String sourceType = json.getString("source_device_type");
				String sourceDeviceId = json.getString("source_device_id");
				String contentId = json.getString("content_id");
				
				// cloud forces mask 8 and the id RPCLOUD. mobile sets 0x8003 only when the id is
				// this device's own; a mobile entry from another device keeps mask 0 and its own
				// id, so findMediaItem looks it up by content and device id.
				if ("cloud".equals(sourceType)) {
					// When media item is in cloud we should ignore source device id and use "RPCLOUD" as source device id.
					deviceTypeMask = 8;
					sourceDeviceId = "RPCLOUD";
				} else if ("mobile".equals(sourceType)) {
					if (sourceDeviceId != null && sourceDeviceId.equals(com.altarel.IMP.mediaserver.DeviceInfo2.getDeviceId())) {
						deviceTypeMask = 0x8003;
					}
				} else if ("facebook".equals(sourceType)) {
					deviceTypeMask = 0x200;
				}

				Orientation orientation;
				try {
					// A missing or unreadable orientation becomes UNDEFINED, and so does an
					// unknown code.
					orientation = json.has("orientation") ? Orientation.fromChromeCastCode(json.getInt("orientation")) : Orientation.UNDEFINED;
				} catch (Exception e) {
					orientation = Orientation.UNDEFINED;
				}

				ChromeDeliveryType deliveryType = ChromeDeliveryType.UNKNOWN;
				
				if (json.has("format")) {
					// Format names other than hls and progressive_download become UNKNOWN.
					deliveryType = ChromeDeliveryType.fromName(json.getString("format"));
				}

				Uri artworkUri = null;
				if (json.has("artwork_url")) {
					try {
						artworkUri = Uri.parse(json.getString("artwork_url"));
					} catch (Exception e) {
						artworkUri = null;
					}
				} 
				
				long playlistId = 0;
				
				if (json.has("playlist_id")) {
					playlistId = json.getLong("playlist_id");
				}
				
				ChromeTitleInfo titleInfo = null;
				
				if (json.has("title_components")) {
					JSONObject tiJson = json.getJSONObject("title_components");
					// Missing title parts become empty strings, not null.
					String title = tiJson.has("title") ? tiJson.getString("title") : "";
					String location = tiJson.has("location") ? tiJson.getString("location") : "";
					String date = tiJson.has("date") ? tiJson.getString("date") : "";
					
					titleInfo = new ChromeTitleInfo(title, location, date);
				} 
				
				return new ChromeContentInfo(deviceTypeMask, sourceDeviceId, contentId, orientation, deliveryType, artworkUri, playlistId, titleInfo);
			} else {
				return null;
			}
		} catch (Exception e ){
			TagLogger.error("RP-ChromeCast", e.getMessage());
			return null;
		}
	}

	private static String contentIdOf(MediaItem item) {
		// Items with isRealTimesVideo true or the 0x200 bit use the global persistent id; all
		// others use their persistent id.
		if (item.isRealTimesVideo() || (item.getDeviceTypeMask() & 0x200) != 0) {
			return item.getGlobalPersistentID();
		} else {
			return item.getPersistentID();
		}
	}

	private static String sourceDeviceIdOf(MediaItem item) {
		// An item with any of the 0x8003 bits is credited to this device's id, not to its own
		// device id.
		return ((item.getDeviceTypeMask() & 0x8003) != 0) ? com.altarel.IMP.mediaserver.DeviceInfo2.getDeviceId()
				: item.getDeviceID();
	}

	public final JSONObject toJson() {
		try {
			final JSONObject json = new JSONObject();
			
			json.put("source_device_id", sourceDeviceId);
			json.put("content_id", contentId);
			
			// The checks run in order, so mobile wins: a mask of 0x8008 writes mobile. A mask with
			// none of these bits writes no source_device_type.
			if ((deviceTypeMask & 0x8003) != 0) {
				json.put("source_device_type", "mobile");
			} else if ((deviceTypeMask & 8) != 0) {
				json.put("source_device_type", "cloud");
			} else if ((deviceTypeMask & 0x200) != 0) {
				json.put("source_device_type", "facebook");
			}
			json.put("orientation",  orientation.getChromeCastCode());
			json.put("format",  deliveryType);
			
			if (artworkUri != null) {
				json.put("artwork_url", artworkUri);
			}
			
			// A playlist id of 0 is left out, and fromJson reads a missing id back as 0.
			if (playlistId != 0) {
				json.put("playlist_id", playlistId);
			}
			
			if (titleInfo != null) {
				JSONObject json2 = new JSONObject();
				json2.put("title", titleInfo.getTitle());
				json2.put("location", titleInfo.getLocation());
				json2.put("date", titleInfo.getDate());
				json.put("title_components", json2);
			}
			
			return json;
		} catch (Exception e) {
			TagLogger.error("RP-ChromeCast", "Error serializing ChromeContentInfo to json", e);
			return null;
		}
	}

	/**
	 * Three lookup paths: 0x200 items by persistent id alone, items from this device through
	 * MediaItemFinder, and all others by persistent id plus source device id. Only a non-null
	 * first hit stays cached, so a miss is retried on the next call.
	 */
	public final MediaItem findMediaItem() {
		if (cachedMediaItem != null) {
			return cachedMediaItem;
		}
		
		List result;
		if ((deviceTypeMask & 0x200) != 0) {
			MediaQuery query = MediaQuery.forPersistentId(contentId);
			result = MediaLibrary.getInstance().executeBlockingQuery(query);
		} else if (sourceDeviceId != null && sourceDeviceId.equals(com.altarel.IMP.mediaserver.DeviceInfo2.getDeviceId())) {
			result = new ArrayList<>();
			// A null from the finder still makes a one-element list; get(0) then yields null and
			// nothing is cached.
			result.add(com.altarel.IMP.mediaserver.MediaItemFinder.getInstance().findItemByPersistentId(contentId));
		} else {
			MediaQuery query = MediaQuery.forPersistentAndDeviceId(contentId, sourceDeviceId);
			result = MediaLibrary.getInstance().executeBlockingQuery(query);
		}

		if (result == null || result.isEmpty()) {
			return null;
		}

		cachedMediaItem = (MediaItem) result.get(0);
		return cachedMediaItem;
	}

	private static Uri artworkUriOf(MediaItem item) {
		// Local non-cast items get a 70 by 70 image URL; other items ask their device for a
		// thumbnail request with zero sizes.
		if (item.isLocalNotCast()) {
			return Uri.parse(MediaUrls.buildImageUrl(item, 70, 70).getUrlString());
		}
		return Uri.parse(item.getDevice().createThumbnailRequest(item.getArtworkUrl(), 0, 0, true).getUrl().getUrlString());
	}
	
	private static ChromeTitleInfo buildTitleInfo(MediaItem item) {
		return new ChromeTitleInfo(item.getTitle(), item.getLocationName(),	LocaleDateFormats.getInstance().getDateWithYearFormat().format(item.getReleaseDate()));
	}

	public final boolean matches(MediaItem mediaItem) {
		// Compares only content ids, computed the same way as in fromMediaItem.
		return (contentId != null && mediaItem != null) && contentId.equals(contentIdOf(mediaItem));
	}

	/**
	 * Uses the same four fields as equals; orientation, delivery type, artwork and title are
	 * ignored. The cast of playlistId keeps only the low 32 bits, so equal ids still hash equally.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contentId == null) ? 0 : contentId.hashCode());
		result = prime * result + deviceTypeMask;
		result = prime * result + ((sourceDeviceId == null) ? 0 : sourceDeviceId.hashCode());
		result = prime * result + (int)playlistId;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChromeContentInfo other = (ChromeContentInfo) obj;
		if (contentId == null) {
			if (other.contentId != null)
				return false;
		} else if (!contentId.equals(other.contentId))
			return false;
		if (deviceTypeMask != other.deviceTypeMask)
			return false;
		if (sourceDeviceId == null) {
			if (other.sourceDeviceId != null)
				return false;
		} else if (!sourceDeviceId.equals(other.sourceDeviceId))
			return false;
		if (playlistId != other.playlistId) {
			return false;
		}
		
		return true;
	}

	@Override
	public final String toString() {
		return "ChromeContentInfo [deviceTypeMask=" + deviceTypeMask + ", sourceDeviceId=" + sourceDeviceId + ", contentId=" + contentId + ", orientation="
				+ orientation.name() + "]";
	}

}
