/*
 * Turns rows of the vault "file" table into MediaItem objects for story generation. A cursor
 * queried with mediaColumns is read by the fixed positions in CursorIndexes. buildMediaItem and
 * buildMediaItemFromCursor each derive an encoded id and map the numeric media type. They then
 * pass the row through fillMediaItem or the manual branch for date, curation info and size checks,
 * and applyLocation adds coordinates and reverse-geo details. buildMediaItem can also attach asset
 * and thumbnail URIs, preferring a locally cached thumbnail and otherwise a remote link carrying a
 * short-lived token. Rows dropped for a negative manual-path date are tallied in skippedCount
 * until resetSkippedCount clears it.
 */
package com.bridato.syncdrive.android.model.stories;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.stories.utils.CurationInfoBuilder;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.Location;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.net.UriUtils;
import com.minonia.mockable.java.net.UrlFactory;
import com.minonia.mockable.org.json.JSONObjectFactory;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class MediaItemBuilder {

    /**
     * Projection shared with VaultCursorBuilder. Rows are read by position, so each entry's index
     * must match its CursorIndexes constant; for example "name" sits at 13 and is read as
     * FILENAME.
     */
    public static final String[] mediaColumns = new String[] {
            "_id", "latitude", "longitude",
            "reverseGeo", "mediaType", "checksum",
            "contentToken", "timelineDate", "duration",
            "imageInfo", "said", "repository",
            "parentPath", "name", "size"
    };
    private final JSONObjectFactory jsonObjectFactory;

    private final StoryThumbNailBuilder thumbNailBuilder;
    private final Log log;
    private final CurationInfoBuilder curationInfoBuilder;
    private final AuthenticationManager authenticationManager;
    private final ApiConfigManager apiConfigManager;
    private final UrlFactory urlFactory;
    private final UriUtils uriUtils;
    /**
     * Counts rows dropped in the manual branch of buildMediaItem for a negative timelineDate. It
     * keeps growing across calls on this singleton until resetSkippedCount sets it back to zero.
     */
    private int skippedCount;

    /**
     * Column positions in mediaColumns; reordering either one without the other makes every getter
     * read the wrong column.
     */
    interface CursorIndexes {
        int ID = 0;

        int LATITUDE = 1;

        int LONGITUDE = 2;

        int REVERSEGEO = 3;

        int MEDIATYPE = 4;

        int CHECKSUM = 5;

        int CONTENTTOKEN = 6;

        int TIMELINEDATE = 7;

        int DURATION = 8;

        int IMAGEINFO = 9;

        int SAID = 10;

        int REPOSITORY = 11;

        int PARENTPATH = 12;

        int FILENAME = 13;

        int SIZE = 14;
    }

    @Inject
    public MediaItemBuilder(StoryThumbNailBuilder thumbNailBuilder, UriUtils uriUtils,
            JSONObjectFactory jsonObjectFactory, Log log, CurationInfoBuilder curationInfoBuilder,
            AuthenticationManager authenticationManager, ApiConfigManager apiConfigMangaer,
            UrlFactory urlFactory) {

        this.thumbNailBuilder = thumbNailBuilder;
        this.uriUtils = uriUtils;
        this.jsonObjectFactory = jsonObjectFactory;
        this.log = log;
        this.curationInfoBuilder = curationInfoBuilder;
        this.authenticationManager = authenticationManager;
        this.apiConfigManager = apiConfigMangaer;
        this.urlFactory = urlFactory;
    }

    /**
     * Returns null when the row has a said value outside the manual case, when its id cannot be
     * encoded, or when a date, curation-info or size check rejects it. The non-manual path also
     * requires imageInfo to be present, while the manual path accepts a null imageInfo. With
     * isRealtimeApi set, no asset or thumbnail URI is attached; location and, for videos, duration
     * are added in both cases.
     */
    public final MediaItem buildMediaItem(Cursor cursor, boolean isRealtimeApi, boolean isManualDriven) {

        // Items that already carry a said value are only built in the manual case
        MediaItem mediaItem = null;
        String said = cursor.getString(CursorIndexes.SAID);
        if (isManualDriven || (said == null)) {
            String mediaId = buildMediaId(cursor);
            if (mediaId != null) {
                // Raw 1 maps to PHOTO and 3 to VIDEO. Any other value leaves mediaType null, which
                // still builds an item but stores no duration and passes a null
                // ThumbnailLinkBuilder type.
                int type = cursor.getInt(CursorIndexes.MEDIATYPE);
                MediaType mediaType = toMediaType(type);
                mediaItem = new MediaItem(mediaType, mediaId);

                // Passing false makes fillMediaItem run the size limit check.
                if (!isManualDriven) {
                    mediaItem = fillMediaItem(mediaItem, cursor, false);
                } else {
                    long creationDate = cursor.getLong(CursorIndexes.TIMELINEDATE);
                    // A zero date is accepted; only negative values are counted as skipped.
                    if (0 <= creationDate) {
                        log.verboseFormat(
                                "MediaItemBuilder",
                                "The creation date For ManualDriven is " + creationDate,
                                new Object[] {});

                        mediaItem.setCreationDate(new Date(creationDate));
                        // Curation info is optional here: a null or unparseable imageInfo leaves
                        // the item without it instead of dropping it.
                        applyCurationInfo(cursor.getString(CursorIndexes.IMAGEINFO), mediaItem);
                        if (!isSizeAllowed(cursor)) {
                            mediaItem = null;
                        }
                    } else {
                        // for the case when time-stamps are invalid
                        skippedCount++;
                        mediaItem = null;
                    }

                }

                if (mediaItem != null) {
                    String checksum = cursor.getString(CursorIndexes.CHECKSUM);
                    String contentToken = cursor.getString(CursorIndexes.CONTENTTOKEN);

                    ThumbnailLinkBuilder.MediaType mediaUrlType = null;
                    if (MediaType.PHOTO.equals(mediaType)) {
                        mediaUrlType = ThumbnailLinkBuilder.MediaType.PHOTO;
                    } else if (MediaType.VIDEO.equals(mediaType)) {
                        mediaUrlType = ThumbnailLinkBuilder.MediaType.VIDEO;
                    }

                    if (!isRealtimeApi) { // URLs are not generated for the realtime API
                        // Photo preview paths get the token after "&", video paths after "?"; the
                        // thumbnail link below always uses "&".
                        String paramDelimiter = "&NWB=";
                        if (MediaType.VIDEO.equals(mediaType)) {
                            paramDelimiter = "?NWB=";
                        }
                        // A thumbnail found in the local cache by checksum is used as a file URI
                        // with no token. Only when it is absent is the remote preview link built.
                        String mediaUrlPath = thumbNailBuilder.getCachedThumbnailPath(checksum, mediaType);
                        if (mediaUrlPath != null) {
                            mediaItem.setAssetUri(UriUtils.parseUri("file://localhost"
                                    + mediaUrlPath));
                        } else {
                            mediaUrlPath = thumbNailBuilder.getPreviewPath(contentToken, mediaUrlType);
                            mediaItem.setAssetUri(UriUtils.parseUri(mediaUrlPath + paramDelimiter
                                    + authenticationManager.getShortLivedToken()));
                        }

                        String previewUrlPath = thumbNailBuilder.getThumbnailLinkPath(contentToken, mediaType);
                        mediaItem.setThumbnailUri(UriUtils.parseUri(previewUrlPath + "&NWB="
                                + authenticationManager.getShortLivedToken()));

                    }
                    applyLocation(cursor, mediaItem);
                    // Duration is read for every row but only stored for videos.
                    long duration = cursor.getLong(CursorIndexes.DURATION);
                    if (MediaType.VIDEO.equals(mediaType)) {
                        mediaItem.setDuration(duration);
                    }
                }
            }
        }
        return mediaItem;
    }

    public final int getSkippedCount() {
        return skippedCount;
    }

    @Nullable
    private MediaItem fillMediaItem(MediaItem mediaItem, Cursor cursor, boolean isSizeAllowed) {
        long creationDate = cursor.getLong(CursorIndexes.TIMELINEDATE);
        if (0 <= creationDate) {
            mediaItem.setCreationDate(new Date(creationDate));
            String imageInfoText = cursor.getString(CursorIndexes.IMAGEINFO);
            if (imageInfoText != null) {
                applyCurationInfo(imageInfoText, mediaItem);
                if (!isSizeAllowed && !isSizeAllowed(cursor)) {
                    mediaItem = null;
                }
            } else {
                mediaItem = null;
            }
        } else {
            mediaItem = null;
        }
        return mediaItem;
    }

    private boolean isSizeAllowed(Cursor cursor) {
        boolean result = false;
        long fileSize = cursor.getLong(CursorIndexes.SIZE);
        // the configured limit is given in kilobytes
        if (fileSize <= (apiConfigManager.getConfigIntQ() * 1024)) {
            result = true;
        }
        return result;
    }

    /**
     * Builds "repository:parentPath:name" from the encoded parts. Returns null only when encoding
     * throws.
     */
    private String buildMediaId(Cursor cursor) {
        String mediaId = null;
        String fileName = cursor.getString(CursorIndexes.FILENAME);
        String itemRepository = cursor.getString(CursorIndexes.REPOSITORY);
        String itemPath = cursor.getString(CursorIndexes.PARENTPATH);

        try {
            mediaId = UrlFactory.encode(itemRepository) + ":" + UrlFactory.encode(itemPath) + ":"
                    + UrlFactory.encode(fileName);
        } catch (UnsupportedEncodingException e) {
            log.verboseWithThrowable("MediaItemBuilder",
                    "Encoding exception while encoding the Media Id", e, new Object[] {});
        }
        return mediaId;
    }

    /**
     * Any exception from the curation builder is logged and swallowed, leaving the item's curation
     * info unchanged; a null JSON string is ignored.
     */
    private void applyCurationInfo(String imageInfoJson, MediaItem mediaItem) {
        if (imageInfoJson != null) {
            CurationInfo curationInfo = null;
            try {
                curationInfo = curationInfoBuilder.buildCurationInfo(imageInfoJson, mediaItem);
            } catch (Exception e) {
                log.verboseWithThrowable("MediaItemBuilder",
                        "Exception in buildCurationInfoFromJson", e, new Object[] {});

            }
            if (curationInfo != null) {
                mediaItem.setCurationInfo(curationInfo);
            }

        }
    }

    /**
     * Coordinates of exactly 0.0, 0.0 are treated as no location, and so is a pair the Location
     * constructor rejects.
     */
    private void applyLocation(Cursor cursor, MediaItem mediaItem) {
        double latitude = cursor.getDouble(CursorIndexes.LATITUDE);
        double longitude = cursor.getDouble(CursorIndexes.LONGITUDE);

        // The Location constructor takes longitude first.
        Location location = createLocation(latitude, longitude);

        if (!(0.0 == latitude && 0.0 == longitude) && (location != null)) {
           mediaItem.setLocation(applyGeoDetails(cursor, location));
        }
    }

    @Nullable
    private Location applyGeoDetails(Cursor cursor, Location location) {
        String reverseGeo = cursor.getString(CursorIndexes.REVERSEGEO);
        // Null text or an empty JSON object means there is no reverse-geo data.
        if (reverseGeo != null && !"{}".equals(reverseGeo)) {
            try {
                JSONObject rgeo = JSONObjectFactory.createJSONObject(reverseGeo);
                if (rgeo.has("country")) {
                    location.setCountry(rgeo.getString("country"));
                }
                if (rgeo.has("geo_location")) {
                    String placeName = null;
                    // geo_location holds a nested JSON string whose rnpn value becomes the place
                    // name. The setter is called even when parsing yields null.
                    String geoLocation = rgeo.getString("geo_location");
                    placeName = parsePlaceName(geoLocation);
                    location.setPlacename(placeName);
                }
                if (rgeo.has("city")) {
                    location.setCity(rgeo.getString("city"));
                }
            } catch (JSONException e) {
                log.verboseWithThrowable("MediaItemBuilder",
                        "Exception while parsing Location", e,
                        new Object[] {});
            }
        }
        return location;
    }

    @Nullable
    private Location createLocation(double latitude, double longitude) {
        Location location = null;
        try {
            location = new Location(longitude, latitude);
        } catch (IllegalArgumentException e) {
            log.verboseWithThrowable("MediaItemBuilder",
                    "The latitude and logitude must stay with in the Range ", e,
                    new Object[] {});
        }
        return location;
    }

    /**
     * Returns null when the text is not valid JSON or lacks rnpn.
     */
    private String parsePlaceName(String geoLocation) {
        String placeName = null;
        try {
            JSONObject geoJsonObject = JSONObjectFactory.createJSONObject(geoLocation);
            if (geoJsonObject.has("rnpn")) {
                String rnpn = geoJsonObject.getString("rnpn");
                placeName = rnpn;
            }
        } catch (JSONException e) {
            log.verboseWithThrowable("MediaItemBuilder", "Json Exception while parsing the Place for Location", e, new Object[] {});

        }
        return placeName;
    }

    private static MediaType toMediaType(final int rawType) {
        MediaType type = null;
        if (1 == rawType) {
            type = MediaType.PHOTO;
        } else if (3 == rawType) {
            type = MediaType.VIDEO;
        }
        return type;
    }

    @Nullable
    public final MediaItem buildMediaItemFromCursor(Cursor cursor) {
        String mediaId = buildMediaId(cursor);
        MediaItem mediaItem = null;
        if (mediaId != null) {
            int type = cursor.getInt(CursorIndexes.MEDIATYPE);
            MediaType mediaType = toMediaType(type);
            final MediaItem item = new MediaItem(mediaType, mediaId);
            mediaItem = fillMediaItem(item, cursor, true);

            if (mediaItem != null) {
                applyLocation(cursor, mediaItem);
            }
        }
        return mediaItem;
    }

    /**
     * Call this before a pass whose skipped rows should be counted apart from earlier passes.
     */
    public final void resetSkippedCount() {
        skippedCount = 0;
    }
}
