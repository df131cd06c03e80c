/*
 * Builds artwork URLs from cloud media metadata and later resolves one into an ImageBucket for a
 * requested size. Both build methods put each image file under its parent folder name into the
 * parameters of a URL, together with "base" and an optional owner "o" (or, from JSON only, a
 * policy "t"). That URL has scheme "cloud" or "clouds" and the media type as its host. If this
 * cannot be done, they fall back to a single "default" parameter holding a full image URL.
 * getImageBucketForTargetSize reads these parameters back: device type 8 picks a file and may add
 * a policy token, and type 64 moves the URL onto the media server.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageBucket;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudArtwork {

	/**
	 * Returns null for null JSON. Otherwise it first tries the metadata form from
	 * "image_base_path" and "image_files" and only then falls back to "image_url". An owner id
	 * takes precedence over a policy when both are given. The scheme comes from the JSON
	 * "media_type", while the mediaType argument becomes the host.
	 */
	public static URL buildArtworkUrl(JSONObject json, String mediaType, String optionalOwnerId, String optionalPolicy) {
		if (json == null) {
			return null;
		}

		String cloudType = "cloud";
		// A case-insensitive "photo" selects scheme "clouds", which is the only scheme for which
		// getResolvedCloudImageURL attaches a policy token.
		if (CloudMediaParser.optNonEmptyString(json, "media_type").equalsIgnoreCase("photo")) {
			cloudType = "clouds";
		}

		URL artworkUrl = null;

		{
			/*
			 * Try to build URL from meta data (image bucket stuff)
			 */

			String basePath = null;
			String[] availFiles = null;

			// JSON errors are only printed and whatever was read before them is kept. If reading a
			// file entry fails partway, the remaining slots stay null and are skipped below.
			try {
				if (!json.isNull("image_base_path")) {
					basePath = json.getString("image_base_path");
				}

				if (!json.isNull("image_files")) {
					JSONArray files = json.getJSONArray("image_files");
					int count = files.length();
					availFiles = new String[count];

					for (int i = 0; i < count; i++) {
						// JSON nulls leave a null slot rather than shortening the array.
						if (!files.isNull(i)) {
							availFiles[i] = files.getString(i);
						}
					}
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}

			if (basePath != null && availFiles != null && availFiles.length > 0) {
				/*
				 * Create map of available images
				 */

				HashMap<String, String> imageMap = new HashMap<String, String>(availFiles.length);
				// Files are keyed by the folder right before the file name, so "p/1024/x.jpg" is
				// stored under "1024". A later file in the same folder replaces an earlier one.
				// Numeric keys like this are what collectSizedImages later treats as image sizes.
				for (int i=0; i<availFiles.length; ++i) {
					if (availFiles[i] != null) {
						String key = extractKeyFromPath(availFiles[i]);
						if (key != null) {
							imageMap.put(key, availFiles[i]);
						}
					}
				}

				// If no file produced a key, nothing is built here and the "image_url" fallback
				// runs instead.
				if (imageMap.size() > 0) {
					/*
					 * imageMap has entries, we can continue with creating the URL with meta data
					 */

					// Add base to map
					imageMap.put("base", basePath);

					// add owner ID or policy
					if(optionalOwnerId != null && !optionalOwnerId.isEmpty())
					{
						imageMap.put("o", optionalOwnerId);
					}
					else if(optionalPolicy != null && !optionalPolicy.isEmpty())
					{
						// A policy is stored only when there is no owner id.
						// getResolvedCloudImageURL uses "t" directly and asks the cloud device for
						// a token by owner only when "t" is absent.
						imageMap.put("t", optionalPolicy);
					}

					try {
						// A failure here is caught so that artworkUrl stays null, which sends
						// control to the fallback below.
						artworkUrl = new URL(cloudType, mediaType, -1, "artwork", imageMap, null);
						TagLogger.debug("RP-URLTokenRetriever", "URLMine : " + artworkUrl.toString());
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

		}

		if (artworkUrl == null) {
			/*
			 * If URL is still null, try to create it based on 'image_url'
			 */

			String imageUrl = null;

			try {
				if (!json.isNull("image_url")) {
					imageUrl = json.getString("image_url");
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}

			if (imageUrl != null) {
				// The fallback URL carries the whole image URL as "default", which
				// getResolvedCloudImageURL returns as it is, with only a policy appended.
				if(optionalOwnerId != null && !optionalOwnerId.isEmpty()) //if optionalOwnerId is set
					artworkUrl = new URL(cloudType, mediaType, -1, "artwork", "default", imageUrl, "o", optionalOwnerId);
				else if(optionalPolicy != null && !optionalPolicy.isEmpty()) //if optionalPolicy is set
					artworkUrl = new URL(cloudType, mediaType, -1, "artwork", "default", imageUrl, "t", optionalPolicy);
				else
					artworkUrl = new URL(cloudType, mediaType, -1, "artwork", "default", imageUrl);
				TagLogger.debug("RP-URLTokenRetriever", "URLToReturn : " + artworkUrl.toString());
			}
		}

		return artworkUrl;
	}
	
	/**
	 * Same scheme as buildArtworkUrl, but the parts arrive as separate arguments. Here cloudType
	 * is the media type string that picks "cloud" or "clouds", mediaType becomes the host, and no
	 * policy parameter is ever stored.
	 */
	public static URL buildArtworkUrlFromList(String basePath, ArrayList<String> availFiles, String imageUrl,  String cloudType, String mediaType, String optionalOwnerId) 
	{
		String mediaTypeStr = "cloud";
		if(cloudType != null && cloudType.equalsIgnoreCase("photo"))
			mediaTypeStr = "clouds";
		
		URL urlToReturn = null;
		// An empty base path counts as missing here, whereas buildArtworkUrl accepts any non-null
		// one.
		if(basePath != null && !basePath.isEmpty() && availFiles != null && availFiles.size() > 0)
		{
			HashMap<String, String> imageMap = new HashMap<String, String>(availFiles.size());
			for (int i=0; i<availFiles.size(); ++i) {
				String item = availFiles.get(i);
				if (item != null) {
					String key = extractKeyFromPath(item);
					if (key != null) {
						imageMap.put(key, item);
					}
				}
			}

			if (imageMap.size() > 0) {
				/*
				 * imageMap has entries, we can continue with creating the URL with meta data
				 */

				// Add base to map
				imageMap.put("base", basePath);
				// add owner ID
				if(optionalOwnerId != null && !optionalOwnerId.isEmpty())
				{
					imageMap.put("o", optionalOwnerId);
				}
				try {
					urlToReturn = new URL(mediaTypeStr, mediaType, -1, "artwork", imageMap, null);
					TagLogger.debug("RP-URLTokenRetriever", "URLMine : " + urlToReturn.toString());
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (urlToReturn == null) {
			/*
			 * If URL is still null, try to create it based on the base path and the image URL
			 */

			String artworkUrl = null;

			// The fallback needs both parts and joins them with no separator, e.g. "b/" and
			// "x.jpg" give "b/x.jpg". Unlike buildArtworkUrl, an image URL without a base path
			// yields null.
			if ((basePath!=null && !basePath.isEmpty()) && (imageUrl!=null && !imageUrl.isEmpty())) {
				artworkUrl = basePath + imageUrl;
			}
			if (artworkUrl != null) {
				if(optionalOwnerId != null && !optionalOwnerId.isEmpty()) //if optionalOwnerId is set
					urlToReturn = new URL(mediaTypeStr, mediaType, -1, "artwork", "default", artworkUrl, "o", optionalOwnerId);
				else 
					urlToReturn = new URL(mediaTypeStr, mediaType, -1, "artwork", "default", artworkUrl);
				TagLogger.debug("RP-URLTokenRetriever", "URLToReturn : " + urlToReturn.toString());
			}
		}

		return urlToReturn;
	}


	/*
	 * Helper method to get the key from a given image path
	 * (the path segment in front of the last slash)
	 */
	private static String extractKeyFromPath(String imagePath) 
	{
		// Worked cases: "p/1024/x.jpg" has end 6 and begin 2, giving "1024". "1024/x.jpg" finds no
		// earlier slash, so begin is 0 and the key is again "1024". "p//x.jpg" gives an empty key
		// and so null.
		int end = imagePath.lastIndexOf('/');
		// A path with no slash (-1) or only a leading slash (0) has no folder and returns null.
		if (end > 0) {
			int begin = imagePath.lastIndexOf('/', end - 1);
			if (begin == -1)
				begin = 0; // there is no slash
			else 
				begin += 1; // skip slash

			String key = imagePath.substring(begin, end);
			if (key.length() > 0) {
				return key;
			}
		}

		return null;
	}

	/**
	 * A null URL returns null whatever the device type. Otherwise any device type other than 8 or
	 * 64 throws IllegalArgumentException.
	 */
	public static ImageBucket getImageBucketForTargetSize(URL url, int width, int height, boolean preferOriginal, String mediaId, int deviceType, String ownerId, boolean skipPolicy) {
		ImageBucket bucket;
		if (url != null) {
			// 8 resolves through the cloud device, 64 through the RTA server
			switch (deviceType) {
			case 8:
				bucket = getResolvedCloudImageURL(url, width, height, preferOriginal, mediaId, skipPolicy);
				break;
			case 64:
				bucket = getImageBucketForTargetSizeRta(url, width, height, mediaId, ownerId);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		else {
			bucket = null;
		}
		TagLogger.debug("RP-Photo", "getImageBucketForTargetSize(" + url + ", " + width + ", " + height + ", " + preferOriginal + ") ->" + bucket);
		return bucket;
	}

	/**
	 * Keeps the artwork URL's path, parameters and fragment but takes scheme, host and port from
	 * the current environment's media URL. The bucket gets size 0 and flag true, the same pair the
	 * cloud resolver uses when no sized variant was chosen.
	 */
	private static ImageBucket getImageBucketForTargetSizeRta(URL url, int width, int height, String mediaId, String ownerId) {
		String serverUrl = CloudEnvironment.getCurrent().getMediaUrl();
		URL serverBase = new URL(serverUrl);
		// take scheme, host and port from the server, the rest from the artwork URL
		URL artworkUrl = new URL(serverBase.getScheme(), serverBase.getHost(), serverBase.getPort(), url.getPath(), url.getParameters(), url.getFragment());
		TagLogger.debug("RP-RTACloud", "getImageBucketForTargetSize_RTA -- artworkUrl : " + artworkUrl.toString());
		return new ImageBucket(artworkUrl, 0, true);
	}

	/**
	 * Order of choice: the "default" URL first. With both dimensions positive, it then takes the
	 * closest sized variant, else the original/src path. Without a target size, it takes the
	 * original/src path, then the largest variant, else null. Any policy is appended to whichever
	 * path is chosen.
	 */
	private static ImageBucket getResolvedCloudImageURL(URL url, int width, int height, boolean preferOriginal, String mediaId, boolean skipPolicy) {
		TagLogger.debug("RP-Photo", "getResolvedCloudImageURL ++ artworkUrl : " + url.toString() + "\n width : " + width + "\n height : " + height
				+ "\n preferOriginal: " + preferOriginal);
		Map<String, String> params = url.getParameters();
		// The larger dimension is the target, so 800x600 looks for the variant nearest 800.
		int targetSize = Math.max(width, height);
		ArrayList<ImageVariant> variants = collectSizedImages(params);
		int count = variants.size();
		String basePath = params.get("base");
		String defaultUrl = params.get("default");
		String policy = "";

		// Only "clouds" URLs get a policy, and only when skipPolicy is false. An explicit "t" is
		// used first; otherwise the token is fetched from the first device with flag 8 for the
		// URL's owner.
		if (!skipPolicy && url.getScheme().equals("clouds")) {
			Device device = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
			String token = params.get("t");
			if (token == null || token.isEmpty()) {
				String ownerId = getOwnerId(url);
				token = ((CloudDevice) device).getPolicyToken(ownerId);
			}
			if (token != null && !token.isEmpty()) {
				// The token is appended to the chosen path or default URL as a "?Policy=" query
				// string.
				policy = "?Policy=" + token;
			}
		}

		String src = params.get("src");
		String imagePath = params.get("original");
		// "original" is used only when the caller prefers it and it exists; otherwise "src" is
		// used, which may be null.
		if (!preferOriginal || imagePath == null) {
			imagePath = src;
		}

		ImageBucket bucket;
		// A "default" URL overrides every size choice and yields size 0.
		if (defaultUrl != null) {
			URL imageUrl = new URL(defaultUrl + policy);
			bucket = new ImageBucket(imageUrl, 0, true);
		}
		else if (width > 0 && height > 0) {
			// pick the variant whose size is closest to the target size
			ImageVariant best = null;
			int bestDiff = Integer.MAX_VALUE;
			for (int i = 0; i < count; i++) {
				ImageVariant variant = variants.get(i);
				int diff = Math.abs(variant.size - targetSize);
				// Because the comparison is <=, a later variant at equal distance wins. For a
				// target of 800 with variants 600 and 1000, the pick depends on the parameter
				// map's iteration order.
				if (diff <= bestDiff) {
					best = variant;
					bestDiff = diff;
				}
			}

			int bucketSize;
			// With no sized variants, the original/src path is kept and the size is 0.
			if (best == null) {
				bucketSize = 0;
			}
			else {
				imagePath = best.path;
				bucketSize = best.size;
			}

			if (imagePath == null) {
				bucket = null;
			}
			else {
				URL imageUrl = concatUrl(basePath, imagePath + policy);
				// The flag is true exactly when no sized variant was chosen.
				bucket = new ImageBucket(imageUrl, bucketSize, bucketSize == 0);
			}
		}
		else if (imagePath != null) {
			// Without a positive target size, the original/src path wins over any sized variant.
			URL imageUrl = concatUrl(basePath, imagePath + policy);
			bucket = new ImageBucket(imageUrl, 0, true);
		}
		else if (count > 0) {
			// no target size: take the largest variant
			ImageVariant largest = variants.get(0);
			// The largest size wins; on equal sizes the earlier variant is kept.
			for (ImageVariant variant : variants) {
				if (variant.size > largest.size) {
					largest = variant;
				}
			}
			URL imageUrl = concatUrl(basePath, largest.path + policy);
			// Unlike the other branches, the flag is false here because a concrete sized variant
			// was chosen.
			bucket = new ImageBucket(imageUrl, largest.size, false);
		}
		else {
			bucket = null;
		}

		return bucket;
	}

	/**
	 * An explicit "o" wins. Otherwise the persistent id in "m" is looked up in the media library,
	 * and with neither the result is null.
	 */
	public static String getOwnerId(URL url) {
		Map<String, String> params = url.getParameters();
		String ownerId = params.get("o");
		if (ownerId == null) {
			String mediaId = params.get("m");
			if (mediaId != null) {
				ownerId = getMediaItemOwnerId(mediaId);
			}
		}
		return ownerId;
	}

	/**
	 * Queries the media library for the single persistent id and takes the owner of the first item
	 * found. If no item matches, it logs an error and returns null.
	 */
	private static String getMediaItemOwnerId(String mediaId) {
		String ownerId = null;
		if (mediaId != null) {
			TagLogger.info("RP-Photo", "getMediaItemOwnerID mediaID : " + mediaId);
			List<String> ids = new ArrayList<String>(1);
			ids.add(mediaId);
			MediaQuery query = MediaQuery.forPersistentIds(ids, null);
			List items = MediaLibrary.getInstance().queryItems(query);
			if (items != null && items.size() > 0) {
				ownerId = ((MediaItem) items.get(0)).getOwnerID();
				TagLogger.info("RP-Photo", "getMediaItemOwnerID V2 : ownerID : " + ownerId);
			}
			else {
				TagLogger.error("RP-Photo", "getMediaItemOwnerID : item not found with PID : " + mediaId);
			}
		}
		TagLogger.debug("RP-Photo", "getMediaItemOwnerID -- ownerID : " + ownerId);
		return ownerId;
	}

	/*
	 * Collects all entries whose key is a numeric image size
	 */
	private static ArrayList<ImageVariant> collectSizedImages(Map<String, String> params) {
		// Only keys that parse as integers become variants, e.g. "1024" maps to size 1024, while
		// "base", "src" and "o" are skipped. A key of "-1" is dropped as well, since -1 marks a
		// failed parse.
		ArrayList<ImageVariant> variants = new ArrayList<ImageVariant>(params.size());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			int size = -1;
			try {
				size = Integer.valueOf(key);
			}
			catch (NumberFormatException ex) {
				// key is not a size
			}
			if (size != -1) {
				variants.add(new ImageVariant(size, value));
			}
		}
		return variants;
	}

	/**
	 * The two strings are joined as they are, and any exception from the URL constructor yields
	 * null.
	 */
	private static URL concatUrl(String base, String path) {
		URL url = null;
		try {
			url = new URL(base + path);
		}
		catch (Exception ex) {
			// invalid URL, return null
		}
		return url;
	}

	/**
	 * Pairs a numeric size key with the file path stored under it.
	 */
	private static final class ImageVariant {
		public int size;
		public String path;

		public ImageVariant(int size, String path) {
			this.size = size;
			this.path = path;
		}
	}
}
