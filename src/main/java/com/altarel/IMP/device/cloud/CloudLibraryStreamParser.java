/*
 * Parses one page of a cloud track library streamed through an Android JsonReader and turns each
 * track object into a MediaItem. parseStream walks the top-level object and stores the paging
 * numbers in inherited counters. It writes the expiry and base path to AppConfig, and passes the
 * "results" value to the inherited parseObjectList together with the library state. parseObject
 * reads one track object into local variables, dispatching on field names through the keyLookup
 * map that resetCloudId fills, then builds an item and appends it to the state's deletedItems
 * list. Time spent reading JSON and building items is added to jsonReadMillis and itemParseMillis.
 */
package com.altarel.IMP.device.cloud;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Parser for the track page format; the field-name table it dispatches on is filled by
 * resetCloudId.
 */
public class CloudLibraryStreamParser extends JSONtoValuesStream
{ 
    /**
     * Last base_path value read; it is read back through resetCounts.
     */
    private String basePath;
    /**
     * Stays -1 until an expiry_date key has been read from a page.
     */
    private long expiryDate = -1;
    
    private static final String TAG = "RP-RTACloud";
    
    public CloudLibraryStreamParser(CloudDevice sourceDevice, String CloudLibraryUIDType, int offset)
    {
        // The offset is forwarded to the base constructor; the fourth argument is always -1 here.
        super(sourceDevice, CloudLibraryUIDType, offset, -1);
    }

    /**
     * Catches every exception and only logs it, so a malformed page returns normally with whatever
     * fields and items were read before the error; the reader is closed in every case.
     */
    @Override
    public void parseStream (JsonReader instream,com.altarel.IMP.device.cloud.CloudLibraryState theLibraryState)
    {
        TagLogger.debug("RP-RTACloud", "parsejsonStreamUpperLayer ++");

        long startTime = System.currentTimeMillis();

        try
        {  
            TagLogger.debug("RP-CloudLibRefresh", "performFullRefreshCloudmovies 2 parsejsonStreamUpperLayer ++ " + pageOffset);       

            // Strict mode makes malformed JSON throw instead of being accepted; the throw lands in
            // the catch below.
            instream.setLenient(false);
            // A JSON null body is consumed here, but beginObject then meets the end of the
            // document and throws, so a null page ends in the error log with nothing parsed.
            if (instream.peek() == JsonToken.NULL)
            {
                TagLogger.debug("RP-CloudLibRefresh", "performFullRefreshCloudmovies 2 parsejsonStreamUpperLayer null value 1.3");       
                instream.skipValue();

            }

            instream.beginObject();
            while (instream.hasNext())
            {
                String name = instream.nextName();

                TagLogger.debug("RP-CloudLibRefresh", "performFullRefreshCloudmovies 2 parsejsonStreamUpperLayer 4 name : " + name);       

                // The three paging numbers go into inherited fields as the code shows: total into
                // addedCount, start into failedCount, count into skippedCount.
                if (name.equals("total"))
                {                
                    addedCount = instream.nextInt();
                    TagLogger.debug("RP-CloudLibRefresh", "RP-ANDROID: parsejsonStreamUpperLayer iTotal : " + addedCount);
                }
                else if (name.equals("start"))
                {
                    failedCount = instream.nextInt();
                    TagLogger.debug("RP-CloudLibRefresh", "RP-ANDROID: parsejsonStreamUpperLayer iStart : " + failedCount);
                }
                else if (name.equals("count"))
                {     
                    skippedCount = instream.nextInt();
                    TagLogger.debug("RP-CloudLibRefresh", "RP-ANDROID: parsejsonStreamUpperLayer iCount : " + skippedCount);
                }
                else if (name.equals("expiry_date"))
                {
                    // The expiry value is stored both on this object and in AppConfig before the
                    // renewal date is derived from it.
                    setExpiryDate(instream.nextLong());
                    AppConfig.putLong("featured_track_expiry_date", getExpiryDate());

                    // recommended renewal: midway between now and the expiry date
                    long now = HttpClientBase.getServerTime(); 
                    
                    // Example: expiry 1,000,000 and server time 600,000 give a stored renewal date
                    // of (1,000,000 + 600,000) / 2 = 800,000.
                    AppConfig.putLong("featured_tracks_recommended_renewal_date", (getExpiryDate() + now)/2 );

                    TagLogger.debug("RP-CloudLibRefresh", "RP-ANDROID: parsejsonStreamUpperLayer expiry date : " + getExpiryDate());
                }                   
                else if (name.equals("base_path"))                 
                {                
                    // The value written to AppConfig comes from resetCounts, which returns the
                    // basePath just set.
                    setBasePath(instream.nextString());
                    AppConfig.putString("featured_track_base_path", resetCounts() );
                    TagLogger.debug("RP-CloudLibRefresh", "RP-ANDROID: parsejsonStreamUpperLayer base path : " + resetCounts());
                }                           
                else if(name.equals("results"))
                {
                    // Adds only the time from method entry up to the point "results" is reached;
                    // keys that follow "results" are not counted here.
                    jsonReadMillis += System.currentTimeMillis() - startTime;
                    
                    parseObjectList(instream, theLibraryState);
                    
                    TagLogger.debug("RP-CloudLibRefresh", "performFullRefreshCloudmovies parsejsonStreamUpperLayer AA " + pageOffset + " duration " + (System.currentTimeMillis() - startTime));
                }
                else
                {                   
                    TagLogger.debug("RP-CloudLibRefresh", "performFullRefreshCloudmovies 2 parsejsonStreamUpperLayer OOPS skipping name : " + name); 
                
                    // skipValue discards the whole value, including any nested object or array, so
                    // unknown keys never desynchronise the reader.
                    instream.skipValue();           
                }
            }
            instream.endObject();          
            
        }
        catch(Exception e)
        {           
            // Any failure lands here, for example a non-integer "total" or a malformed results
            // element; counters and AppConfig values set earlier stay as they are.
            TagLogger.error("RP-CloudLibRefresh", "parsejsonUpperLayer JSON exception: " + e.getMessage());
        }
        finally
        {
            try
            {
                // A failure while closing is ignored so that the final timing log still runs.
                instream.close();
                TagLogger.debug("RP-CloudLibRefresh", "performFullRefreshCloudmovies 2 parsejsonStreamUpperLayer 100 closed");  
            
            }catch (IOException e){}

        }       
             
        TagLogger.debug("RP-CloudLibRefresh", "performFullRefreshCloudmovies 2 parsejsonStreamUpperLayer -- " + pageOffset + " duration " + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Reads one track object into locals, then builds and stores an item only if a track_id was
     * seen; it always returns 0, and read or token errors propagate as IOException or runtime
     * exceptions.
     */
    @Override
    public int parseObject(JsonReader theJsonReader, CloudLibraryState library) throws IOException
    {
        TagLogger.verbose(TAG, "retrieveJSONObject ++");
        
        // media item variables
        String hubAssetID = null;
        String title = null;
        String audioFormat= null;
        int bitrate = -1;
        String fileFormat = null;
        String accessToken = null;
        String genre = null;
        String entitlementType= null;
        String path = null;
        String artist = null;
        long publishDate = -1;
        long addDate = -1;
        long modDate = -1;
                
        long fileSize = -1;
        long duration = -1;
        boolean featured = false;
        
        String imageType = null;
        String imagePath = null;
        // Keyed by image type; a later image with the same type replaces the earlier path.
        HashMap<String, String> imagesList = new HashMap<String, String>(3);
         
        long start = SystemClock.elapsedRealtime(); 
        
        theJsonReader.beginObject();
        
        while (theJsonReader.hasNext())
        {
            String name = theJsonReader.nextName();
            
            // Keys missing from keyLookup are skipped whole, so new server fields are tolerated.
            KEYLIST keyID = keyLookup.get(name);
            
            if(keyID == null)
            {
                TagLogger.verbose(TAG, "retrieveJSONObject 33 keyID == null skipping name : " + name);
                theJsonReader.skipValue();
                continue;
            }
         
            // Names such as bitrate, duration, file_size, audio_format, file_format, type, height,
            // width and path are mapped but have no case here, so at top level they fall to
            // default and are skipped; their values are read only inside "profiles".
            switch (keyID)
            {
                case KEY_ALBUM_INT:
                {                                             
                    theJsonReader.beginObject();
                    while(theJsonReader.hasNext())
                    {
                        name = theJsonReader.nextName();
                        if(name.equals("name"))
                        {
                            // The album name is read and discarded; the read just moves the reader
                            // past the value.
                            theJsonReader.nextString();
                        }
                        else
                        {
                            theJsonReader.skipValue();
                        }
                    }
                    theJsonReader.endObject();
                    break;
                }
                case KEY_ARTIST_INT:
                {         
                    theJsonReader.beginObject();
                    while(theJsonReader.hasNext())
                    {
                        name = theJsonReader.nextName();
                        if(name.equals("name"))
                        {
                            artist = theJsonReader.nextString();
                        }
                        else
                        {
                            theJsonReader.skipValue();
                        }
                    }
                    theJsonReader.endObject();                    
                    break;
                }
                case KEY_IMAGES_INT:
                {              
                    theJsonReader.beginArray();
                    // imageType and imagePath are not reset between entries, so an entry lacking
                    // "type" pairs its path with the previous entry's type:
                    // [{type:track,path:a},{path:b}] ends with track mapped to b.
                    while(theJsonReader.hasNext())
                    {
                        theJsonReader.beginObject();
                        while(theJsonReader.hasNext())
                        {
                            name = theJsonReader.nextName();
                            if(name.equals("type"))
                            {
                                imageType = theJsonReader.nextString();
                            }
                            else if(name.equals("path"))
                            {
                                imagePath = theJsonReader.nextString(); // get path
                            }
                            else
                            {
                                theJsonReader.skipValue();
                            }
                        }
                        if(imagePath != null && imageType != null)
                        {
                            imagesList.put(imageType, imagePath);
                        }
                        theJsonReader.endObject();
                    }
                    theJsonReader.endArray();
                    
                    break;
                }        
                
                case KEY_PROFILES_INT:
                {
                    // only the first profile is used
                    boolean firstPath = true;
                  
                    // Fields absent from the first profile keep their defaults, such as bitrate -1
                    // or path null, even if a later profile has them.
                    theJsonReader.beginArray();
                    while(theJsonReader.hasNext())
                    {
                        theJsonReader.beginObject();
                                                   
                        while(theJsonReader.hasNext())
                        {
                            name = theJsonReader.nextName();
                            
                            // After the first profile object, every field of later profiles is
                            // skipped value by value so the reader still reaches endArray.
                            if(firstPath)
                            {           
                                if(name.equals("path"))
                                {
                                    path = theJsonReader.nextString(); // get path
                                }
                                else if(name.equals("file_size"))
                                {                  
                                    fileSize = theJsonReader.nextLong();
                                }
                                else if(name.equals("duration"))
                                {                  
                                    duration = theJsonReader.nextLong();
                                }
                                else if(name.equals("file_format"))
                                {             
                                    fileFormat = theJsonReader.nextString();
                                }
                                else if(name.equals("audio_format"))
                                {                 
                                    audioFormat = theJsonReader.nextString();
                                }
                                else if(name.equals("bitrate"))
                                {                 
                                    bitrate = theJsonReader.nextInt();
                                }
                                else
                                {
                                    theJsonReader.skipValue();
                                }
                            }
                            else
                            {
                                theJsonReader.skipValue();
                            }
                        }
                                      						    
                        theJsonReader.endObject();
                       
                        // Cleared only after the whole first object has been read, so all of its
                        // fields are taken.
                        firstPath = false;
                    }
                    theJsonReader.endArray();                                          
                    break;
                }
                case KEY_ACCESS_TOKEN_INT:
                {                   
                    accessToken = theJsonReader.nextString();
                    break;
                }
                case KEY_ADD_DATE_INT:
                {                       
                    addDate = theJsonReader.nextLong();
                    break;
                }
                case KEY_MOD_DATE_INT:
                {                                       
                    modDate = theJsonReader.nextLong();
                    break;
                }
                case KEY_PUBLISH_DATE_INT:
                {                                             
                    publishDate = theJsonReader.nextLong();
                    break;
                }
                case KEY_FEATURED_INT:
                {                               
                    featured = theJsonReader.nextBoolean();
                    break;
                }
                case KEY_GENRE_LIST_INT:
                {                                  
                    // only the first genre is kept
                    theJsonReader.beginArray();
                    while (theJsonReader.hasNext())
                    {
                        // The first element is kept and the rest are skipped; a JSON null first
                        // element makes nextString throw.
                        if(genre == null)
                        {
                            genre = theJsonReader.nextString();
                        }
                        else
                        {
                            theJsonReader.skipValue();
                        }
                    }
                    theJsonReader.endArray();
                    break;
                }
                case KEY_ENTITLEMENT_TYPE_INT:
                {                 
                    entitlementType = theJsonReader.nextString();
                    break;
                }
                case KEY_TITLE_INT:
                {                         
                    title = theJsonReader.nextString();
                    break;
                }
                case KEY_ID_INT:
                {                       
                    hubAssetID = theJsonReader.nextString();
                    break;
                }
                default:
                {
                    TagLogger.error("RP-CloudLibRefresh", "wrong case for name : " + name);
                    theJsonReader.skipValue();
                    break;
                }
            }
        }
      
        // Closes the track object before any item is built, so the reader is positioned at the
        // next array element.
        theJsonReader.endObject();
        
        long duration2 = SystemClock.elapsedRealtime() - start;
        // Reading time for this object is added to the same total that parseStream adds to before
        // "results".
        jsonReadMillis += duration2;
       
        int mediaItemFlags = 0;
        // Only the exact lowercase string "paid" sets the flag.
        if(entitlementType != null && entitlementType.equals("paid"))
        {
            mediaItemFlags |= 16384; // purchased
        }
        if(featured)
        {
            mediaItemFlags |= 0x8000; // featured
        }

        start = SystemClock.elapsedRealtime(); 
        
        TagLogger.verbose(TAG, "retrieveJSONObject new MI hubAssetID : " + hubAssetID);
        
        MediaItem item = null;
                   
        {   
            // Without track_id the object has already been consumed but no item is built, so the
            // track is dropped with an error log.
            if(hubAssetID != null)
            {    
                item = new MediaItem();
                
                if(audioFormat != null)
                    item.setAudioCodecs(MediaFormats.getAudioCodecId(audioFormat));
                if(fileFormat != null)
                    item.setContainerFileType(MediaFormats.getExactContainerId(fileFormat));
                if(bitrate > 0)
                    item.setContainerBitrate(bitrate*1024 ); // bitrate is given in kilobits

                item.setDeviceID("RTACloud");
               
                TagLogger.verbose(TAG, "track path : " + path);
             
                String stringURL = "rta://RTACloud/" + path + "?Policy=" + accessToken;
               
                URL trackURL = new URL(stringURL);
                
                item.setAssetUrl(trackURL);
                item.setFileName(trackURL.getFileName());         
                item.setMediaType(1);
                item.setPersistentID(hubAssetID);
                // The persistent ID is the bare track_id, while the global ID prefixes it with the
                // same scheme and host as the asset URL.
                item.setGlobalPersistentID("rta://RTACloud/" + hubAssetID);
                item.setTitle(title);                
                // The first genre from genre_list is what is passed to setArtistId.
                item.setArtistId(genre);                
               
                // prefer the track image, fall back to the album image
                String imageURL = imagesList.get("track");
                TagLogger.verbose(TAG, "track image path : " + imagesList.get("track"));
                
                if( imageURL == null )
                {
                    imageURL = imagesList.get("album");
                }
                
                TagLogger.verbose(TAG, "album image path : " + imagesList.get("album"));
                if(imageURL != null)
                {
                    // The artwork URL carries the same access token as the track URL.
                    URL artWorkURL = new URL("rta://RTACloud/" + imageURL + "?Policy=" + accessToken);
                    item.setArtworkUrl(artWorkURL);
                }                               

                // Zero, negative or missing values leave the item's field unset because -1 is the
                // "not read" default.
                if(fileSize > 0)
                {
                    item.setFileSize(fileSize);
                }
                if(addDate > 0)
                {
                    // Dates are passed to the Date constructor, which takes them as milliseconds
                    // since the epoch.
                    item.setLibraryInsertionDate(new Date(addDate));
                }
                if(publishDate > 0)
                {
                    item.setReleaseDate(new Date(publishDate));
                }
                if(modDate > 0)
                {
                    item.setLastModificationDate(new Date(modDate));
                }
                // Milliseconds become seconds: 215,500 gives 215.5; any value up to 1000,
                // including -1, leaves the duration unset.
                if(duration > 1000)
                {
                    item.setPlaybackDuration((double)duration / 1000.0);
                }
                
                item.setFlags(mediaItemFlags);
                
                if( artist != null )
                {
                    item.setArtist(artist);
                }

                TagLogger.verbose(TAG, "[" + item.getTitle() + "]" + item.toString());
                // Each built item is appended to the library state's deletedItems list; nothing
                // here checks for duplicates.
                library.deletedItems.add(item);
            }
            else
            {
                TagLogger.error(TAG, "[RTACloud] Failed to calculate global PID - missing hubAssetID");
            }
        
            
        }
        
        long duration3 = SystemClock.elapsedRealtime() - start;
        // Item-building time goes to itemParseMillis, separate from the JSON reading time.
        itemParseMillis += duration3;
       
        TagLogger.verbose(TAG, "retrieveJSONObject --");   
       
        return 0;
    }

           
   
    /**
     * Replaces keyLookup with a fresh map of JSON field names to KEYLIST values; parseObject
     * relies on this table for dispatch.
     */
    @Override
    protected void resetCloudId()
    {
        keyLookup = new HashMap<String, KEYLIST>();
        
        keyLookup.put("track_id", KEYLIST.KEY_ID_INT);
        keyLookup.put("entitlement_type", KEYLIST.KEY_ENTITLEMENT_TYPE_INT);
        keyLookup.put("title", KEYLIST.KEY_TITLE_INT);
        keyLookup.put("genre_list", KEYLIST.KEY_GENRE_LIST_INT);
        keyLookup.put("featured", KEYLIST.KEY_FEATURED_INT);
        keyLookup.put("publish_date", KEYLIST.KEY_PUBLISH_DATE_INT);
        keyLookup.put("add_date", KEYLIST.KEY_ADD_DATE_INT);
        keyLookup.put("mod_date", KEYLIST.KEY_MOD_DATE_INT);
        keyLookup.put("access_token", KEYLIST.KEY_ACCESS_TOKEN_INT);
        keyLookup.put("profiles", KEYLIST.KEY_PROFILES_INT);
        keyLookup.put("bitrate", KEYLIST.KEY_BITRATE_INT);
        keyLookup.put("duration", KEYLIST.KEY_DUARATION_INT);
        keyLookup.put("file_size",KEYLIST.KEY_FILE_SIZE_INT);
        keyLookup.put("audio_format", KEYLIST.KEY_MEDIA_AUDIO_FORMAT_INT);
        keyLookup.put("file_format", KEYLIST.KEY_FILE_FORMAT_INT);
        keyLookup.put("images", KEYLIST.KEY_IMAGES_INT);
        keyLookup.put("type", KEYLIST.KEY_TYPE_INT);
        keyLookup.put("height", KEYLIST.KEY_HEIGHT_INT);
        keyLookup.put("width",KEYLIST.KEY_WIDTH_INT);
        keyLookup.put("path", KEYLIST.KEY_FILE_PATH_INT);
        keyLookup.put("artist",KEYLIST.KEY_ARTIST_INT);
        keyLookup.put("album",KEYLIST.KEY_ALBUM_INT);
    }
    
    /**
     * Returns the stored base path and changes nothing.
     */
    private String resetCounts()
    {
        return basePath;
    }

    private void setBasePath(String basePath)
    {
        this.basePath = basePath;
    }

    private long getExpiryDate()
    {
        return expiryDate;
    }

    private void setExpiryDate(long expiryDate)
    {
        this.expiryDate = expiryDate;
    }
}
