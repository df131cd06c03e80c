/*
 * Parses a cloud media listing from a JSON HTTP response and turns each element of its "results"
 * array into an album group, an event group or a media item added to a CloudLibraryState.
 * fromEntity opens the entity as UTF-8 text and hands a JsonReader to parseStream, which walks the
 * top-level object and passes the results array to parseObjectList, which calls parseObject once
 * per element. parseObject maps every field name through keyLookup, which resetCloudId fills from
 * the constructor, collects the values in locals, and then uses "type" and "status" to choose what
 * to build. requestType2 decides the share state of built items and groups on type 8 devices.
 * jsonReadMillis and itemParseMillis add up reading and building time across all calls on one
 * instance.
 */
package com.altarel.IMP.device.cloud;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.MediaIdHelper;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.IMPUtil;
import com.altarel.util.ScreenshotDetector;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * <p>The media parser subclass responsible for parsing the media
 * information answer when using json encoded format.</p>
 */

public class JSONtoValuesStream extends CloudMediaParser {

    /**
     * Request type fixed at construction: on type 8 devices 0 yields share state 1, 1 yields share
     * state 4, and any other value logs an error and leaves the share state at 0.
     */
    private int requestType2 = -1;
    protected int pageOffset = 0;
    /**
     * Running total in milliseconds of the time spent turning collected fields into groups and
     * items, summed over every parsed object; nothing in this class resets it.
     */
    protected long itemParseMillis = 0;
    /**
     * Running total in milliseconds of the time spent reading JSON: parseStream adds the time up
     * to the "results" key and parseObject adds the time each object takes to read.
     */
    protected long jsonReadMillis = 0;

    public JSONtoValuesStream(CloudDevice cDevice, String cloudID, int osVer, int type) {
        super(cDevice, cloudID, osVer);
        requestType2 = type;
        // Must run before any parsing, since parseObject looks up every field name in keyLookup,
        // which stays null until this call.
        resetCloudId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CloudLibraryState fromEntity(HttpEntity entity) {
        InputStream is = null;

        // Any exception from opening or parsing is only logged, so the caller always gets the
        // shared listing back with whatever entries were added before the failure.
        try {
            is = entity.getContent();
            InputStreamReader inputerStreamReader = new InputStreamReader(is, "UTF-8");
            JsonReader jsonReader = new JsonReader(inputerStreamReader);
            // parseStream closes the reader, and with it the entity stream, before the finally
            // block below consumes the entity.
            parseStream(jsonReader,listing);
        }
        catch(Exception ex) {
            TagLogger.error("RP-CloudLibRefresh", "parseMediaInfoAnswer 1 Exception : ", ex);
        }

        finally {
            // Ensure the connection is released back to the manager
            try {
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (Exception e) {
                TagLogger.error("RP-CloudLibRefresh", "parseMediaInfoAnswer 2 Exception : could not consume content : ", e);
            }
        }

        return listing;
    }

    public void parseStream(JsonReader reader, CloudLibraryState listingTemp) {
        TagLogger.debug("RP-JSONtoValuesStream", "parsejsonStreamUpperLayer ++");
        // Start of the read-time measurement that is added to jsonReadMillis when the "results"
        // key is reached.
        long start = System.currentTimeMillis();
        try {

            try {
                reader.setLenient(false);
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                }

                // The top-level value must be a JSON object; a structural error here or anywhere
                // below that is not absorbed by parseObjectList jumps to the catch, which logs and
                // abandons the rest of the response.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("total")) {
                        addedCount = reader.nextInt();
                    } else if (name.equals("start")) {
                        failedCount = reader.nextInt();
                    } else if (name.equals("count")) {
                        skippedCount = reader.nextInt();
                    } else if (name.equals("results")) {
                        // Only the time up to the results array is added here; the time inside
                        // each element is measured by parseObject, so time spent building items is
                        // not counted twice.
                        jsonReadMillis += System.currentTimeMillis() - start;
                        parseObjectList(reader, listingTemp);
                    } else {
                        reader.skipValue();         // just igore any other data
                    }
                }
                reader.endObject();
            } catch (Exception e) {
                TagLogger.error("RP-CloudLibRefresh", "parsejsonUpperLayer JSON exception: ", e);
            }
        } finally {
            try {
                // A failure while closing is ignored, since the parse result has already been
                // stored in the listing.
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The body must be a JSON array. An exception from one element is logged and the loop
     * continues with the next element when the reader stands at one; otherwise the exception is
     * rethrown. Always returns 0.
     */
    public int parseObjectList(JsonReader reader, CloudLibraryState myListing) throws IOException {
        TagLogger.verbose("RP-CloudDevice", "retrieveJSONObjectList ++");


        reader.beginArray();

        while (reader.hasNext()) {
            try {
                parseObject(reader,myListing);
            } catch (Exception e) {
                TagLogger.error("RP-CloudDevice", "retrieveJSONObjectList errror", e);
                // Peeking after a failure shows where the reader stands. An exception thrown after
                // parseObject has consumed the whole element, such as Double.valueOf rejecting a
                // non-numeric "lat" string, leaves it at the next object or at the end of the
                // array, so only that element is lost. An exception in the middle of an object
                // leaves it at a name or a value, and then the exception is passed up and the rest
                // of the array is not read.
                JsonToken next = reader.peek();
                if (next != JsonToken.BEGIN_OBJECT && next != JsonToken.END_ARRAY)
                    throw e;
            }
        }
        reader.endArray();
        return 0;
    }

    public int parseObject(JsonReader reader, CloudLibraryState myListing) throws IOException {

        TagLogger.verbose("RP-CloudDevice", "retrieveJSONObject ++");
        // Local copy of the device, used only to build the asset URL.
        CloudDevice mDevice = cloudDevice;
        boolean isDefaultItem = false;
        List<String> collectionIds = null;
        // Read-time clock for this object, stopped once the closing brace is consumed.
        long start = SystemClock.elapsedRealtime();

        reader.beginObject();

        String mediaType = null;
        ArrayList<String> imageFiles = null;
        String source = null;
        String status = null;


        String place = null;
        String title = null;
        String imageUrl = null;
        String imageBasePath = null;
        String containerFormatTemp = null;
        String fileName = null;
        String fileFormat = null;
        String type = null;
        String longitude = null;
        String latitude = null;
        String country = null;
        String region = null;
        String externalMediaId = null;

        String ownerId = null;
        String city = null;
        String globalPersistentId = null;
        String audioCodec = null;
        // Stays -1 when the field is absent and is then passed to setVersionStamp unchanged.
        long displayCreateDate = -1L;
        // Numeric fields default to -1 as "absent"; the checks further down use "> 0", so a value
        // of 0 from the server is treated as absent too.
        long fileSize = -1;
        long addDate = -1;
        long createDate = -1;
        long duration = -1;
        long resumeOffset = -1;
        long lastPlayDate = -1;
        long modificationDate = -1;
        // Boxed so that null can mark a dimension the object did not send; width and height are
        // applied only as a pair.
        Integer height = null;
        Integer width = null;
        CloudPhotoAnalysis photoAnalysis = null;
        String persistentID = null;
        boolean autoUploadFlag = false;
        boolean storageNotUsed = false;

        Integer bitRate = null;
        Integer rotation = null;
        
        boolean isPhoto = false;

        while (reader.hasNext()) {
            String name = reader.nextName();
            // Names with no entry in keyLookup are skipped whole, nested objects and arrays
            // included, so unknown fields never break the read.
            KEYLIST keyList = keyLookup.get(name);
            if ( keyList == null)
            {
                reader.skipValue();
            }
            else {
                switch (keyList) {
                    case KEY_DUARATION_INT:
                        duration = reader.nextLong();
                        break;
                    case KEY_HEIGHT_INT:
                        height = reader.nextInt();
                        break;
                    case KEY_WIDTH_INT:
                        width = reader.nextInt();
                        break;
                    case KEY_SOURCE_INT:
                        source = reader.nextString();
                        break;
                    case KEY_STATUS_INT:
                        status = reader.nextString();
                        break;
                    case KEY_TITLE_INT:
                        title = reader.nextString();
                        break;
                    case KEY_TYPE_INT:
                        type = reader.nextString();
                        break;
                    case KEY_BITRATE_INT:
                        bitRate = reader.nextInt();
                        break;
                    case KEY_ROTATION_INT:
                        rotation = reader.nextInt();
                        break;
                    case KEY_ACCESS_DATE_INT:
                        lastPlayDate = reader.nextLong();
                        break;
                    case KEY_ADD_DATE_INT:
                        addDate = reader.nextLong();
                        break;
                    case KEY_DISPLAY_CREATE_DATE_INT:
                        displayCreateDate = reader.nextLong();
                        break;
                    case KEY_COLLECTION_IDS_INT:
                        // Expects an array of strings; a non-string element makes nextString throw
                        // while the reader is inside the object, which parseObjectList cannot
                        // recover from.
                        reader.beginArray();
                        if (collectionIds == null) {
                            collectionIds = new ArrayList<>();
                        }
                        while (reader.hasNext()) {
                            collectionIds.add(reader.nextString());
                        }
                        reader.endArray();
                        break;
                    case KEY_MEDIA_AUDIO_FORMAT_INT:
                        audioCodec = reader.nextString();
                        break;
                    case KEY_CREATE_DATE_INT:
                        createDate = reader.nextLong();
                        break;
                    case KEY_FILE_NAME_INT:
                        fileName = reader.nextString();
                        break;
                    case KEY_FILE_SIZE_INT:
                        fileSize = reader.nextLong();
                        break;
                    case KEY_FILE_FORMAT_INT:
                        fileFormat = reader.nextString();
                        break;
                    case KEY_IMAGE_BASE_PATH_INT:
                        imageBasePath = reader.nextString();
                        break;
                    case KEY_IMAGE_FILES_INT:
                        reader.beginArray();
                        if (imageFiles == null) {
                            imageFiles = new ArrayList<>();
                        }
                        while (reader.hasNext()) {
                            String ding = reader.nextString();
                            imageFiles.add(ding);
                        }
                        reader.endArray();

                        break;
                    case KEY_MEDIA_GEO_LOCATION_INT:
                        reader.beginObject();
                        while (reader.hasNext()) {
                            // Reuses the outer name variable while walking the nested location
                            // object; only "lat" and "long" are kept, both as strings.
                            name = reader.nextName();
                            if (name.equals("lat")) {
                                latitude = reader.nextString();
                            } else if (name.equals("long")) {
                                longitude = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        break;
                    case KEY_MEDIA_ID_INT:
                    // "media_id" and "id" both write persistentID, so when an object carries both,
                    // the one that appears later wins.
                    case KEY_ID_INT:
                        persistentID = reader.nextString();
                        break;
                    case KEY_MEDIA_TYPE_INT:
                        mediaType = reader.nextString();
                        break;
                    case KEY_MOD_DATE_INT:
                        modificationDate = reader.nextLong();
                        break;
                    case KEY_PLACE_INT:
                        place = reader.nextString();
                        break;
                    case KEY_RESUME_OFFSET_INT:
                        resumeOffset = reader.nextLong();
                        break;
                    case KEY_SOURCE_ID_INT:
                        globalPersistentId = reader.nextString();
                        break;
                    case KEY_MEDIA_OWNER_ID_INT:
                        ownerId = reader.nextString();
                        break;
                    case KEY_MEDIA_VIDEO_FORMAT_INT:
                        containerFormatTemp = reader.nextString();
                        break;
                    case KEY_AUTO_UPLOAD_INT:
                        autoUploadFlag = reader.nextBoolean();
                        break;
                    case KEY_DEFAULT_ITEM_INT:
                        isDefaultItem = reader.nextBoolean();
                        break;
                    case KEY_IMAGE_URL_INT:
                        imageUrl = reader.nextString();
                        break;
                    case KEY_MEDIA_PLACE_DATA_INT:
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("city")) {
                                city = reader.nextString();
                            } else if (name.equals("region")) {
                                region = reader.nextString();
                            }
                            else if (name.equals("country")) {
                                country = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        break;
                    case KEY_FILE_PATH_INT:
                        // The value is read and discarded only to move the reader past it;
                        // "storage_type" below is handled the same way.
                        reader.nextString();
                        break;
                    case KEY_IMAGE_ANALYSIS_INT:
                        reader.beginObject();
                        // The reader is placed inside the nested object before the constructor
                        // runs and endObject is called after it, so the constructor must leave the
                        // reader at the object's closing brace. The new analysis also replaces any
                        // one built earlier in this object from "metrics" or "faces_info".
                        photoAnalysis = new CloudPhotoAnalysis(reader);
                        reader.endObject();
                        break;
                    case KEY_METRICS_INT:
                        // Created on demand so that metrics and faces info can be stored even when
                        // the object has no "image_analysis" entry.
                        if (photoAnalysis == null)
                            photoAnalysis = new CloudPhotoAnalysis();
                        photoAnalysis.readMetrics(reader);
                        break;
                    case KEY_FACES_INFO_INT:
                        if (photoAnalysis == null)
                            photoAnalysis = new CloudPhotoAnalysis();
                        photoAnalysis.readFacesInfo(reader);
                        break;
                    case KEY_EXTERNAL_MEDIA_ID_INT:
                        externalMediaId = reader.nextString();
                        break;
                    case KEY_STORAGE_TYPE_INT:
                        reader.nextString();
                         break;
                    case KEY_USE_STORAGE_INT:
                        // the flag is raised when the item does not use storage
                        storageNotUsed = !reader.nextBoolean();
                        break;
                    // Logs and skips the value so the reader stays aligned with the next name.
                    default:
                        TagLogger.error("RP-CloudLibRefresh", "wrong case for name : " + name);
                        reader.skipValue();
                }
            }
        };
        reader.endObject();
        // Stops the read clock before any objects are built, so building time goes to
        // itemParseMillis only.
        jsonReadMillis += SystemClock.elapsedRealtime() - start;

        // flags shared by groups and items: 0x20 default item, 0x8 auto upload, 0x200000 storage not used
        int flags = 0;
        // The flag bits combine, so a default item that was also auto-uploaded ends with 0x28.
        if (isDefaultItem) {
            flags |= 0x20;
        }
        if (autoUploadFlag) {
            flags |= 0x8;
        }
        if (storageNotUsed) {
            flags |= 0x200000;
        }
        long itemParseStart = SystemClock.elapsedRealtime();
        String dID = cloudDevice.getIdentifier();

        // A "collection" type gives an AlbumGroup, "vcollection" gives an EventGroup, and any
        // other type, including a missing one, gives a MediaItem. An object whose status is
        // "deleted" only carries its persistent ID, while any other status is filled in
        // completely.
        if ((type != null) && type.equals("collection")) {
            MediaItemGroup alb = new AlbumGroup();
            if ( status != null && status.equals("deleted") )
            {
                alb.setPersistentID(persistentID);
                myListing.groups.add(alb);
            }
            else {
                // For groups, the collected collection_ids become the parent group IDs inside
                // createMediaItemGroup.
                createMediaItemGroup( alb, flags, persistentID, title, collectionIds, addDate, modificationDate, createDate, 1, cloudDevice, requestType2);
                myListing.deletedGroups.add(alb);
            }

        } else if ((type != null) && type.equals("vcollection")) {  //special type of collection, just for events
            MediaItemGroup event = new EventGroup();
            if ( status != null && status.equals("deleted") )
            {
                event.setPersistentID(persistentID);
                myListing.groups.add(event);
            }
            else {
                createMediaItemGroup( event, flags, persistentID, title, collectionIds, addDate, modificationDate, createDate, 2, cloudDevice, requestType2);
                myListing.deletedGroups.add(event);
            }

        } else {
            MediaItem mediaItem = new MediaItem();
            if ( status != null && status.equals("deleted") )
            {
                mediaItem.setPersistentID(persistentID);
                myListing.items.add(mediaItem);
            }
            else {

                // When source_id is missing, the global ID is built from the file name and size,
                // and that only works with a name and a positive size.
                if (globalPersistentId == null) {
                    if ( fileName != null && fileSize > 0 )
                        globalPersistentId  = MediaIdHelper.buildGpid( fileName , String.valueOf(fileSize) );
                    else
                        globalPersistentId = null;
                }

                // Without both IDs the item is logged and never added to the listing, so the
                // element produces no entry.
                if (globalPersistentId == null || globalPersistentId.isEmpty() || persistentID == null || persistentID.isEmpty() ) {
                    TagLogger.error("RP-JSONtoValuesStream", "[" + cloudDevice.getIdentifier() + "] Failed to calculate global PID - missing filename or filesize with name : " + fileName);
                } else {
                    // On type 8 devices the collection_ids of an item are stored as person IDs,
                    // not as parent groups.
                    if (getDeviceType() == 8 && collectionIds != null && collectionIds.size() > 0)
                        mediaItem.setPersonIds(collectionIds);


                    if (containerFormatTemp != null)
                        mediaItem.setVideoCodecs(MediaFormats.getVideoCodecId(containerFormatTemp));
                    if (audioCodec != null)
                        mediaItem.setAudioCodecs(MediaFormats.getAudioCodecId(audioCodec));
                    // An explicit file_format takes priority; otherwise the text after the last
                    // dot is used, so "clip.final.mp4" gives "mp4", and a name without a dot sets
                    // no container type.
                    if (fileFormat != null) {
                        mediaItem.setContainerFileType(MediaFormats.getContainerId(fileFormat));
                    } else if (fileName != null && fileName.contains("."))
                        mediaItem.setContainerFileType(MediaFormats.getExactContainerId(fileName.substring(fileName.lastIndexOf('.') + 1)));
                    if (city != null) {
                        mediaItem.setLocationCity(city);
                    }
                    if (country != null) {
                        mediaItem.setLocationCountry(country);
                    }
                    if (region != null) {
                        mediaItem.setLocationRegion(region);
                    }

                    // The reported value is scaled by 1024, so a bitrate of 500 is stored as
                    // 512000.
                    if (bitRate != null)
                        mediaItem.setContainerBitrate(bitRate * 1024);  //for some reason cloud reports in kbit/second
                    if (width != null && height != null)
                    {
                        mediaItem.setVideoWidth(width);
                        mediaItem.setVideoHeight(height);
                    }

                    mediaItem.setPersistentID(persistentID);
                    if (externalMediaId != null)
                        mediaItem.setExternalMediaId(externalMediaId);

                    if (!IMPUtil.isAutoGeneratedTitle(title))
                        mediaItem.setTitle(title);

                    mediaItem.setMediaType(CloudTypeFlags.mediaTypeToFlag(mediaType));


                    if (place != null) {
                        mediaItem.setLocationName(place);
                        // Logs when the object has coordinates but no city, region or country in
                        // its place data.
                        if (latitude != null && city == null && region == null && country == null)
                            TagLogger.info("RP-JSONtoValuesStream", "JSON getplaces EMPTY data for");
                    }

                    if (latitude != null) {
                        // Double.valueOf throws on a non-numeric string. The object has already
                        // been fully read at this point, so parseObjectList logs the exception,
                        // drops this item and carries on with the next one.
                        mediaItem.setLatitude(Double.valueOf(latitude));
                    }
                    if (longitude != null) {
                        mediaItem.setLongitude(Double.valueOf(longitude));
                    }
                    // rotation angles map to orientation values; values 1..8 are taken as an orientation already
                    int orientation = 1;
                    // Rotation 90 gives 6, 180 gives 3 and 270 gives 8. Values from 1 to 8 other
                    // than those pass through unchanged, so 6 stays 6, while 45 or -90 leave the
                    // default of 1.
                    if (rotation != null)
                        switch (rotation) {
                            case 0:
                                orientation = 1;
                                break;
                            case 90:
                                orientation = 6;
                                break;
                            case 180:
                                orientation = 3;
                                break;
                            case 270:
                                orientation = 8;
                                break;
                            default:
                                if (rotation > 0 && rotation <= 8)
                                    orientation = rotation;
                        }
                    mediaItem.setOrientation(orientation);


                    if (source != null) {
                        // The source string is stored both as a flag through CloudTypeFlags and as
                        // raw text.
                        mediaItem.setLocalFileOrigin(CloudTypeFlags.sourceToFlag(source));
                        mediaItem.setAssetSource(source);
                    }


                    mediaItem.setGlobalPersistentID(globalPersistentId);
                    if (ownerId != null)
                        mediaItem.setOwnerID(ownerId);

                    // Same share-state rule as in createMediaItemGroup: request type 0 sets bit 1
                    // and request type 1 sets bit 4.
                    if (cloudDevice.getType() == 8) {
                        int shareState = 0;
                        if (requestType2 == 0) {
                            shareState |= 1;
                        } else if (requestType2 == 1) {
                            shareState |= 4;
                        } else {
                            TagLogger.error("RP-CloudLibRefresh", "defineShareState has a wrong request type");
                        }
                        mediaItem.setShareState(shareState);
                    }

                    // The device identifier is stored as both the storage type and the device ID.
                    mediaItem.setStorageType(dID);
                    mediaItem.setDeviceID(cloudDevice.getIdentifier());
                    // buildCloudUrl returns null for devices other than type 8, so those items get
                    // a null asset URL.
                    mediaItem.setAssetUrl(buildCloudUrl(persistentID, mediaType, mDevice));
                    // Artwork needs an image URL and a non-null type. Only type 8 photos, matched
                    // without regard to case, pass the owner ID to the artwork builder; everything
                    // else passes null.
                    if (imageUrl != null && type != null && !type.equals("collection")) {
                        if (getDeviceTypeOf(cloudDevice) == 8 && "photo".equalsIgnoreCase(mediaType)) {
                            mediaItem.setArtworkUrl(CloudArtwork.buildArtworkUrlFromList(imageBasePath, imageFiles, imageUrl, mediaType, cloudDevice.getIdentifier(), ownerId));
                        } else {
                            mediaItem.setArtworkUrl(CloudArtwork.buildArtworkUrlFromList(imageBasePath, imageFiles, imageUrl, mediaType, cloudDevice.getIdentifier(), null));
                        }
                    }


                    if (fileName != null) {
                        mediaItem.setFileName(fileName);
                    }
                    if (fileSize > 0) {
                        mediaItem.setFileSize(fileSize);
                    }
                    // Dates apply only when add_date is positive. The release date prefers
                    // create_date and falls back to add_date, so add 1000 with create -1 gives
                    // release 1000 and insertion 1000.
                    if (addDate > 0) {
                        Date xDate = new Date(addDate);
                        // Some Medias missing createdDate(-1), using addDate as new release date
                        if (createDate > 0) {
                            mediaItem.setReleaseDate(new Date(createDate));
                        } else {
                            mediaItem.setReleaseDate(xDate);
                        }
                        mediaItem.setLibraryInsertionDate(xDate);
                    }
                    // Uses display_create_date as is, which means -1 when the field was absent.
                    mediaItem.setVersionStamp(displayCreateDate);
                    // True only when share bit 4 is set and bit 1 is clear. On a type 8 device
                    // with requestType2 of 1 the share state is 4, so this holds, and the
                    // modification date, play date and resume position are then left unset.
                    final boolean isFromUSer = ((mediaItem.getShareState() & 4) != 0)
                            && ((mediaItem.getShareState() & 1) == 0);


                    // The modification date is stored only for type 8 items that are neither from
                    // the user nor auto-uploaded.
                    if (modificationDate > 0 && getDeviceTypeOf(cloudDevice) == 8 && !isFromUSer && !autoUploadFlag) {
                        mediaItem.setLastModificationDate(new Date(modificationDate));
                    }

                    if (lastPlayDate > 0) {
                        // A play date is kept only when both add and create dates are positive and
                        // differ from it. For example, add 1000, create 2000 and access 1000 is
                        // rejected and only logged.
                        boolean validDates = (addDate > 0 && addDate != lastPlayDate) && (createDate > 0 && createDate != lastPlayDate);
                        if (validDates) {
                            if (!isFromUSer)
                                mediaItem.setLastPlayedDate(new Date(lastPlayDate));
                        } else
                            TagLogger.verbose("RP-CloudLibRefresh", " Cloud is sending us wrong playe date, once you do not see this message the workaroud code can be removed. ");
                    }

                    // Milliseconds become seconds only above one second, so 2500 becomes 2.5 while
                    // 1000 or less is dropped; duration follows the same rule, so 90000 becomes
                    // 90.0.
                    if (resumeOffset > 1000 && !isFromUSer) {
                        mediaItem.setLastPlayedPosition(resumeOffset / 1000.0);
                    }
                    if (duration > 1000) {
                        mediaItem.setPlaybackDuration(duration / 1000.0);
                    }

                    // Runs after the name, size, dates and other fields are set on the item, so
                    // the detector sees them before 0x100 is added to the flags.
                    if (ScreenshotDetector.isScreenshot(mediaItem)) {
                        flags |= 0x100;
                    }
                    mediaItem.setFlags(flags);
                    // This match is case-sensitive, unlike the case-insensitive photo test used
                    // for artwork, so curation info applies only to a media type of exactly
                    // "photo".
                    isPhoto = "photo".equals(mediaType);
                    if (photoAnalysis != null && isPhoto) {
                        mediaItem.applyCurationInfo(photoAnalysis);
                    }
                    myListing.deletedItems.add(mediaItem);
                }
            }
        }
        // Building time is added even when the item was not added to the listing.
        itemParseMillis += SystemClock.elapsedRealtime() - itemParseStart;
        TagLogger.verbose("RP-CloudDevice", "retrieveJSONObject --");
        return 0;
    }

    /**
     * Fills a group from parsed fields: share state on type 8 devices, device and persistent IDs,
     * title, parent groups, dates and flags. Any exception inside is logged and swallowed, so the
     * caller still adds a group that may be only partly filled. The type argument is not read
     * here.
     */
    public static void createMediaItemGroup(MediaItemGroup albBcp0,  int flags,  String albName,  String title, List<String> parentGroups, Long addDt, Long modDt, Long createDt, int type,   CloudDevice cDevice , int requestType) {
        TagLogger.debug("RP-CloudLibRefresh","createMediaItemGroup ++");
        try {
            if ( cDevice.getType() == 8) {
                int shareState = 0;
                if (requestType == 0)
                    shareState |= 1;
                else if (requestType == 1)
                    shareState |= 4;
                else
                    TagLogger.error("RP-CloudLibRefresh", "defineShareState has a wrong request type");
                albBcp0.setShareState(shareState);
            }
            albBcp0.setDeviceID(cDevice.getIdentifier());
            albBcp0.setPersistentID(albName);
            albBcp0.setTitle(title);
            // An empty parent list is treated like null, and the group's parent IDs are left
            // untouched.
            if (parentGroups != null && parentGroups.size() > 0)
                albBcp0.setParentGroupPersistentIDs(parentGroups);

            // Same date rule as for items: nothing is set unless the add date is positive, and the
            // release date prefers the create date.
            if (addDt != null && addDt > 0) {
                Date xDate = new Date(addDt);
                if (createDt > 0) {
                    albBcp0.setReleaseDate(new Date(createDt));
                } else {
                    albBcp0.setReleaseDate(xDate);
                }
                albBcp0.setLibraryInsertionDate(xDate);
            }

            if (modDt != null && modDt > 0) {
                albBcp0.setLastModificationDate(new Date(modDt));
            }

            // The switch has only a default branch, so the flags are set whatever the device type.
            int tempType = getDeviceTypeOf(cDevice);
            switch (tempType) {
                default:
                    albBcp0.setFlags( flags );
            }

        } catch (Exception ex) {
            TagLogger.error("RP-CloudLibRefresh", "createMediaItemGroup exc : " , ex);
        }
        TagLogger.debug("RP-CloudLibRefresh", "createMediaItemGroup --");
    }


    /**
     * Builds the asset URL only for type 8 devices, from "cloud", the device identifier, -1 and
     * the path "/<type>/<encoded id>"; every other device type gets null.
     */
    private static URL buildCloudUrl(String pid, String type, Device dev) {
        String cloudId = dev.getIdentifier();
        String itemId = UrlEncoder.encode(pid);

        URL url = null;
        switch (dev.getType()) {
            case 8:
                url = new URL("cloud", cloudId, -1, "/" + type + "/" + itemId, null, null);
                break;
            default:
                break;
        }
        return url;
    }

    @Override
    public int getDeviceType() {
        // Delegates to the static helper so that instance code and the static createMediaItemGroup
        // read the type the same way.
        return getDeviceTypeOf(cloudDevice);
    }

    public static int getDeviceTypeOf(CloudDevice dev) {
        return dev.getType();
    }

    /**
     * Maps JSON field names to KEYLIST constants; it stays null until resetCloudId runs.
     */
    HashMap<String, KEYLIST> keyLookup = null;


        /**
         * Field kinds that parseObject switches on. The constants from KEY_ENTITLEMENT_TYPE_INT
         * through KEY_ALBUM_INT have no name in the table, so a lookup never produces them.
         */
        public enum KEYLIST {
            KEY_DUARATION_INT,
            KEY_HEIGHT_INT,
            KEY_WIDTH_INT,
            KEY_SOURCE_INT,
            KEY_STATUS_INT,
            KEY_TITLE_INT,
            KEY_TYPE_INT,
            KEY_BITRATE_INT,
            KEY_ROTATION_INT,
            KEY_ACCESS_DATE_INT,
            KEY_ADD_DATE_INT,
            KEY_COLLECTION_IDS_INT,
            KEY_MEDIA_AUDIO_FORMAT_INT,
            KEY_CREATE_DATE_INT,
            KEY_FILE_NAME_INT,
            KEY_FILE_SIZE_INT,
            KEY_FILE_FORMAT_INT,
            KEY_IMAGE_BASE_PATH_INT,
            KEY_IMAGE_FILES_INT,
            KEY_MEDIA_GEO_LOCATION_INT,
            KEY_MEDIA_ID_INT,
            KEY_MEDIA_TYPE_INT,
            KEY_MOD_DATE_INT,
            KEY_PLACE_INT,
            KEY_RESUME_OFFSET_INT,
            KEY_SOURCE_ID_INT,
            KEY_MEDIA_OWNER_ID_INT,
            KEY_MEDIA_VIDEO_FORMAT_INT,
            KEY_AUTO_UPLOAD_INT,
            KEY_DEFAULT_ITEM_INT,
            KEY_IMAGE_URL_INT,
            KEY_MEDIA_PLACE_DATA_INT,
            KEY_FILE_PATH_INT,
            KEY_ID_INT           ,
            KEY_ENTITLEMENT_TYPE_INT,
            KEY_GENRE_LIST_INT,
            KEY_FEATURED_INT,
            KEY_PUBLISH_DATE_INT,
            KEY_ACCESS_TOKEN_INT,
            KEY_PROFILES_INT,
            KEY_IMAGES_INT,
            KEY_ARTIST_INT,
            KEY_ALBUM_INT,
            KEY_IMAGE_ANALYSIS_INT,
            KEY_METRICS_INT,
            KEY_FACES_INFO_INT,
            KEY_STORAGE_TYPE_INT,
            KEY_EXTERNAL_MEDIA_ID_INT,
            KEY_USE_STORAGE_INT,
            KEY_DISPLAY_CREATE_DATE_INT
        }


    /**
     * Rebuilds the table from scratch each time it is called. Some names differ from their
     * constants: "default_video" sets the default-item flag, "location" is the nested latitude and
     * longitude object, and "source_id" becomes the global persistent ID.
     */
    protected void resetCloudId() {
        keyLookup = new HashMap<String, KEYLIST>();

        keyLookup.put("duration", KEYLIST.KEY_DUARATION_INT);
        keyLookup.put("height", KEYLIST.KEY_HEIGHT_INT);
        keyLookup.put("width", KEYLIST.KEY_WIDTH_INT);
        keyLookup.put("source", KEYLIST.KEY_SOURCE_INT);
        keyLookup.put("status", KEYLIST.KEY_STATUS_INT);
        keyLookup.put("title", KEYLIST.KEY_TITLE_INT);
        keyLookup.put("type", KEYLIST.KEY_TYPE_INT);
        keyLookup.put("bitrate" , KEYLIST.KEY_BITRATE_INT);
        keyLookup.put("rotation" , KEYLIST.KEY_ROTATION_INT);
        keyLookup.put("access_date" , KEYLIST.KEY_ACCESS_DATE_INT);
        keyLookup.put("add_date" , KEYLIST.KEY_ADD_DATE_INT);
        keyLookup.put("collection_ids" , KEYLIST.KEY_COLLECTION_IDS_INT);
        keyLookup.put("audio_format" , KEYLIST.KEY_MEDIA_AUDIO_FORMAT_INT);
        keyLookup.put("create_date" , KEYLIST.KEY_CREATE_DATE_INT);
        keyLookup.put("file_name" , KEYLIST.KEY_FILE_NAME_INT);
        keyLookup.put("file_size" , KEYLIST.KEY_FILE_SIZE_INT);
        keyLookup.put("file_format" , KEYLIST.KEY_FILE_FORMAT_INT);
        keyLookup.put("image_base_path" , KEYLIST.KEY_IMAGE_BASE_PATH_INT);
        keyLookup.put("image_files" , KEYLIST.KEY_IMAGE_FILES_INT);
        keyLookup.put("location" , KEYLIST.KEY_MEDIA_GEO_LOCATION_INT);
        keyLookup.put("media_id" , KEYLIST.KEY_MEDIA_ID_INT);
        keyLookup.put("media_type" , KEYLIST.KEY_MEDIA_TYPE_INT);
        keyLookup.put("mod_date" , KEYLIST.KEY_MOD_DATE_INT);
        keyLookup.put("place" , KEYLIST.KEY_PLACE_INT);
        keyLookup.put("resume_offset" , KEYLIST.KEY_RESUME_OFFSET_INT);
        keyLookup.put("source_id" , KEYLIST.KEY_SOURCE_ID_INT);
        keyLookup.put("media_owner_id" , KEYLIST.KEY_MEDIA_OWNER_ID_INT);
        keyLookup.put("video_format" , KEYLIST.KEY_MEDIA_VIDEO_FORMAT_INT);
        keyLookup.put("auto_upload" , KEYLIST.KEY_AUTO_UPLOAD_INT);
        keyLookup.put("default_video" , KEYLIST.KEY_DEFAULT_ITEM_INT);
        keyLookup.put("image_url" , KEYLIST.KEY_IMAGE_URL_INT);
        keyLookup.put("place_data" , KEYLIST.KEY_MEDIA_PLACE_DATA_INT);
        keyLookup.put("file_path" , KEYLIST.KEY_FILE_PATH_INT);
        keyLookup.put("id" , KEYLIST.KEY_ID_INT);
        keyLookup.put("image_analysis" , KEYLIST.KEY_IMAGE_ANALYSIS_INT);
        keyLookup.put("metrics" , KEYLIST.KEY_METRICS_INT);
        keyLookup.put("faces_info" , KEYLIST.KEY_FACES_INFO_INT);
        keyLookup.put("storage_type" , KEYLIST.KEY_STORAGE_TYPE_INT);
        keyLookup.put("external_media_id" , KEYLIST.KEY_EXTERNAL_MEDIA_ID_INT);
        keyLookup.put("use_storage" , KEYLIST.KEY_USE_STORAGE_INT);
        keyLookup.put("display_create_date", KEYLIST.KEY_DISPLAY_CREATE_DATE_INT);
    }
}
