package com.altarel.IMP.medialibrary;

import android.net.Uri;
import android.text.format.DateFormat;

import com.altarel.IMP.chromecast.Orientation;
import com.altarel.IMP.chromecast.analyzer.metadata.OrientationReader;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.curation.SignatureCache;
import com.altarel.IMP.curation.analysis.AnalysisResult;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.IMP.server.link.MediaUrls;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lombok.SneakyThrows;

/**
 * A single media item, extending {@link MediaEntity}
 * 
 */
public class MediaItem extends MediaEntity
{
     ///////////////////////////////////////////////////////////////////////////////////////
     //
     // Properties
     //
     ///////////////////////////////////////////////////////////////////////////////////////        
     /** {@link MediaItem} media type property */
     public static final MediaProperty mediaType =                     new MediaProperty( "MEDIATYPE",                      0x0000000000002000L );
     /** {@link MediaItem} playback duration property */
     public static final MediaProperty playbackDuration =              new MediaProperty( "PLAYBACKDURATION",               0x0000000000004000L );
     /** {@link MediaItem} artwork url property */
     public static final MediaProperty artworkUrl =                    new MediaProperty( "ARTWORKURL",                     0x0000000000008000L );
     /** {@link MediaItem} artist property */
     public static final MediaProperty artist =                        new MediaProperty( "ARTIST",                         0x0000000000010000L );
     /** {@link MediaItem} artist identifier property */
     public static final MediaProperty artistId =                      new MediaProperty( "ARTIST_ID",                      0x0000000000020000L );
     /** {@link MediaItem} artist artwork url property */
     public static final MediaProperty artistArtworkUrl =              new MediaProperty( "ARTISTARTWORKURL",               0x0000000000040000L );
     /** {@link MediaItem} asset url property */
     public static final MediaProperty assetUrl =                      new MediaProperty( "ASSETURL",                       0x0000000000080000L );
     /** {@link MediaItem} asset source property */
     public static final MediaProperty assetSource =                   new MediaProperty( "ASSETSOURCE",                    0x0000000000100000L );
     /** {@link MediaItem} [local] File name property */
     public static final MediaProperty fileName =                      new MediaProperty( "FILENAME",                       0x0000000000200000L );
     /** {@link MediaItem} [local] File size property */
     public static final MediaProperty fileSize =                      new MediaProperty( "FILESIZE",                       0x0000000000400000L );
     /** {@link MediaItem} [local] File location property */
     public static final MediaProperty localFileLocation =             new MediaProperty( "LOCALFILELOCATION",              0x0000000000800000L );
     /** {@link MediaItem} [local] File origin property */
     public static final MediaProperty localFileOrigin =               new MediaProperty( "LOCALFILEORIGIN",                0x0000000001000000L );
     /** {@link MediaItem} [local] Shared master */
     public static final MediaProperty sharedMaster =                  new MediaProperty( "SHAREDMASTER",                   0x0000000002000000L );
     /** {@link MediaItem} [local] play count */
     public static final MediaProperty playCount =                     new MediaProperty( "PLAYCOUNT",                      0x0000000004000000L );
     /** {@link MediaItem} [local] date of the last play back */
     public static final MediaProperty lastPlayedDate =                new MediaProperty( "LASTPLAYEDDATE",                 0x0000000008000000L );
     /** {@link MediaItem} [local] last played position */
     public static final MediaProperty lastPlayedPosition =            new MediaProperty( "LASTPLAYEDPOSITION",             0x0000000010000000L );
     /** {@link MediaItem} [local] container file type */
     public static final MediaProperty containerFileType =             new MediaProperty( "CONTAINERFILETYPE",              0x0000000020000000L );
     /** {@link MediaItem} [local] supported audio codecs */
     public static final MediaProperty audioCodecs =                   new MediaProperty( "AUDIOCODECS",                    0x0000000000000001L );
     /** {@link MediaItem} [local] supported video codecs */
     public static final MediaProperty videoCodecs =                   new MediaProperty( "VIDEOCODECS",                    0x0000000000000001L );
     /** {@link MediaItem} [local] container file bitrate */
     public static final MediaProperty containerBitrate =              new MediaProperty( "CONTAINERBITRATE",               0x0000000000000001L );
     /** {@link MediaItem} [local] audio file bitrate */
     public static final MediaProperty audioBitrate =                  new MediaProperty( "AUDIOBITRATE",                   0x0000000000000001L );
     /** {@link MediaItem} [local] video file bitrate */
     public static final MediaProperty videoBitrate =                  new MediaProperty( "VIDEOBITRATE",                   0x0000000000000001L );
     /** {@link MediaItem} [local] video file baseline profile */
     public static final MediaProperty videoProfile =                  new MediaProperty( "VIDEOPROFILE",                   0x0000000000000001L );
     /** {@link MediaItem} [local] video file profile level */
     public static final MediaProperty videoProfileLevel =             new MediaProperty( "VIDEOPROFILELEVEL",              0x0000000000000001L );
     /** {@link MediaItem} [local] video file b-frame level */
     public static final MediaProperty videoBFrameLevel =              new MediaProperty( "VIDEOBFRAMELEVEL",               0x0000000000000001L );
     /** {@link MediaItem} [local] video width in pixels */
     public static final MediaProperty videoWidth =                    new MediaProperty( "VIDEOWIDTH",                     0x0000000040000000L );
     /** {@link MediaItem} [local] video height in pixels */
     public static final MediaProperty videoHeight =                   new MediaProperty( "VIDEOHEIGHT",                    0x0000000080000000L );
     /** {@link MediaItem} [local] video frame rate */
     public static final MediaProperty videoFrameRate =                new MediaProperty( "VIDEOFRAMERATE",                 0x0000000000000001L );
     /** {@link MediaItem} [local] audio baseline profile */
     public static final MediaProperty audioProfile =                  new MediaProperty( "AUDIOPROFILE",                   0x0000000000000001L );
     /** {@link MediaItem} [local] audio profile level */
     public static final MediaProperty audioProfileLevel =             new MediaProperty( "AUDIOPROFILELEVEL",              0x0000000000000001L );
     /** {@link MediaItem} [local] number of audio channels in the stream */
     public static final MediaProperty audioChannelCount =             new MediaProperty( "AUDIOCHANNELCOUNT",              0x0000000000000001L );
     /** {@link MediaItem} [local] sample rate of the stream */
     public static final MediaProperty audioSampleRate =               new MediaProperty( "AUDIOSAMPLERATE",                0x0000000000000001L );
     /** {@link MediaItem} [local] sample format of the stream */
     public static final MediaProperty audioSampleFormat =             new MediaProperty( "AUDIOSAMPLEFORMAT",              0x0000000000000001L );
     /** {@link MediaItem} Last item shared from date property */
     public static final MediaProperty lastItemSharedFromDate =        new MediaProperty( "LASTITEMSHAREDFROMDATE",         0x0000000100000000L );
     /** {@link MediaItem} Last item shared to date property */
     public static final MediaProperty lastItemSharedToDate =          new MediaProperty( "LASTSITEMHAREDTODATE",           0x0000000200000000L );
     /** {@link MediaItem} orientation property */
     public static final MediaProperty orientation =                   new MediaProperty( "ORIENTATION",                    0x0000000000000001L );
     ////////////////////////////////////////////////////////////////////////            
     // CURATION 
     ////////////////////////////////////////////////////////////////////////
     /** sharpness */
     public static final MediaProperty sharpness =                     new MediaProperty( "SHARPNESS",                      0x0000000000000001L );
     /** vivacity */
     public static final MediaProperty vivacity =                      new MediaProperty( "VIVACITY",                       0x0000000000000001L );
     /** faces */
     public static final MediaProperty faces =                         new MediaProperty( "FACES",                          0x0000000000000001L );     
     /** curation version */     
     public static final MediaProperty curationVersion =               new MediaProperty( "CURATIONVERSION",                0x0000000000000001L );
     /** external media identifier */
     public static final MediaProperty externalMediaId =               new MediaProperty( "EXTERNALMEDIAID",                0x0000000000000001L );
     /** storage type */
     public static final MediaProperty storageType =                   new MediaProperty( "STORAGETYPE",                    0x0000000000000001L );
     /** the date and time the asset was taken*/
     public static final MediaProperty dateTaken =                     new MediaProperty( "DATETAKEN",                      0x0000000000000001L );
     /** Latitude */
     public static final MediaProperty latitude =                      new MediaProperty( "LATITUDE",                       0x0000000400000000L );
     /** Longitude */
     public static final MediaProperty longitude =                     new MediaProperty( "LONGITUDE",                      0x0000000800000000L );     
     ////////////////////////////////////////////////////////////////////////
     // Denormalized properties
     ////////////////////////////////////////////////////////////////////////
     public static final MediaProperty groupNames =                    new MediaProperty( "GROUPNAMES",                     0x0000000000000001L );
     public static final MediaProperty groupPersonIds =                new MediaProperty( "GROUPPERSIDS",                   0x0000000000000001L );
     public static final MediaProperty groupIds =                      new MediaProperty( "GROUPIDS",                       0x0000000000000001L );
     public static final MediaProperty sharedFromIds =                 new MediaProperty( "SHAREDFROMIDS",                  0x0000000000000001L );
     public static final MediaProperty sharedToIds =                   new MediaProperty( "SHAREDTOIDS",                    0x0000000000000001L );
     public static final MediaProperty sourceType =                    new MediaProperty( "SOURCETYPE",                     0x0000000000000001L );
     /**
      * One Random instance, shared by all items, supplies the sharpness of uncurated photos.
      */
     private static Random random = new Random();
 
     
     ///////////////////////////////////////////////////////////////////////////////////////
     //
     // Private members
     //
     ///////////////////////////////////////////////////////////////////////////////////////    
 
     // Properties compared by contentValuesEquals
     private static HashSet<MediaProperty> comparableProperties = new HashSet<MediaProperty>( 4 );
 
     /**
      * Only these four properties affect contentValuesEquals; changes to any other property are
      * not compared.
      */
     static
     {
         comparableProperties.add( PROPERTY_LAST_MODIFICATION_DATE );
         comparableProperties.add( PROPERTY_LIBRARY_INSERTION_DATE );
         comparableProperties.add( playCount );
         comparableProperties.add( PROPERTY_TITLE_NORMALIZED );
     }
 
     
 
 
     
     ///////////////////////////////////////////////////////////////////////////////////////
     //
     // Entity properties
     //
     ///////////////////////////////////////////////////////////////////////////////////////    
 
 	/**
 	 * The list of MediaItem properties.
 	 */
     private static ArrayList<MediaProperty> itemProperties;
     
     /**
      * 33 is only the initial capacity; the list grows past it. Curation, date taken, external id,
      * storage type and the denormalized properties are not in this list.
      */
     static
     {
         itemProperties = new ArrayList<MediaProperty>( 33 );
         itemProperties.add( PROPERTY_GLOBAL_PERSISTENT_ID );
         itemProperties.add( PROPERTY_PERSISTENT_ID );
         itemProperties.add( PROPERTY_TITLE );
         itemProperties.add( PROPERTY_TITLE_NORMALIZED );
         itemProperties.add( PROPERTY_DEVICE_ID );
         itemProperties.add( PROPERTY_LAST_MODIFICATION_DATE );
         itemProperties.add( PROPERTY_LIBRARY_INSERTION_DATE );
         itemProperties.add( PROPERTY_DESCRIPTION );
         itemProperties.add( mediaType );
         itemProperties.add( playbackDuration );
         itemProperties.add( artworkUrl );
         itemProperties.add( artist );
         itemProperties.add( artistId );
         itemProperties.add( artistArtworkUrl );
         itemProperties.add( PROPERTY_RELEASE_DATE );
         itemProperties.add( assetUrl );
         itemProperties.add( assetSource );
         itemProperties.add( fileName );
         itemProperties.add( fileSize );
         itemProperties.add( localFileLocation );
         itemProperties.add( localFileOrigin );
         itemProperties.add( playCount );
         itemProperties.add( lastPlayedDate );
         itemProperties.add( lastPlayedPosition );
         itemProperties.add( containerFileType );
         itemProperties.add( audioCodecs );
         itemProperties.add( videoCodecs );
         itemProperties.add( containerBitrate );
         itemProperties.add( audioBitrate );
         itemProperties.add( videoBitrate );
         itemProperties.add( videoProfile );
         itemProperties.add( videoProfileLevel );
         itemProperties.add( videoBFrameLevel );
         itemProperties.add( videoWidth );
         itemProperties.add( videoHeight );
         itemProperties.add( videoFrameRate );
         itemProperties.add( audioProfile );
         itemProperties.add( audioProfileLevel );
         itemProperties.add( audioChannelCount );
         itemProperties.add( audioSampleRate );
         itemProperties.add( audioSampleFormat );
         itemProperties.add( sharedMaster );        
         itemProperties.add( PROPERTY_SHARE_STATE );
         itemProperties.add( PROPERTY_FLAGS );
         itemProperties.add( lastItemSharedFromDate );
         itemProperties.add( lastItemSharedToDate );
         
         itemProperties.add( orientation );
 
         itemProperties.add( PROPERTY_LOCATION_NAME );
         itemProperties.add( latitude );
         itemProperties.add( longitude );         
   
 
     }
     
     
     ///////////////////////////////////////////////////////////////////////////////////////
     //
     // Members
     //
     ///////////////////////////////////////////////////////////////////////////////////////
     
     // This item's virtual representation
     private VirtualMediaItem                        virtualItem     = null;
     private boolean                                 virtualFlag     = false;
     private boolean                                 external        = false;
 
     private List<String>                            personIds       = null;
     /**
      * null means not read yet. Filled by loadOrientationFromFile, or by device properties during
      * resolvePlayableAsset.
      */
     private Orientation                             cachedOrientation = null;
     /**
      * Filled by getSignature. setSignature writes to SignatureCache and does not touch this
      * field.
      */
     private Signature                               cachedSignature = null;
     private long                                    versionStamp    = 0L;
 
     
     ///////////////////////////////////////////////////////////////////////////////////////
     //
     // Constructors
     //
     ///////////////////////////////////////////////////////////////////////////////////////     
     public MediaItem()
     {
         super();
     }
     
     public MediaItem( Map<MediaProperty, Object> values, boolean filterProperties )
     {
         super( values, filterProperties );
     }
 
     @Override
     public Object getValueForProperty( MediaProperty prop )
     {
         // Title and last modification date go through their getters. Generic reads therefore get
         // "" instead of null, and the derived modification date instead of the stored one.
         if ( PROPERTY_TITLE.equals( prop ) )
         {
             return getTitle();
         }
         else if ( PROPERTY_LAST_MODIFICATION_DATE.equals( prop ) )
         {
             return getLastModificationDate();
         }
 
         return super.getValueForProperty( prop );
     }
     
     ///////////////////////////////////////////////////////////////////////////////////////
     //
     // Queries
     //
     ///////////////////////////////////////////////////////////////////////////////////////
     
     /**
      * Indicates whether the MediaItem is playable
      * 
      * @return true if either isVideo or isPhoto returns true
      * @see #isVideo
      * @see #isPhoto
      */
     @Override
     public boolean isPlayable()
     {
         // Audio-only items are not playable.
         return this.isVideo() || this.isPhoto();
     }
     
     /**
      * Indicates whether the MediaItem is a custom action
      * 
      * @return true if the media type has the custom action bit (0x1000000)
      */
     @Override
     public final boolean isCustomAction()
     {
         return ( getMediaType() & 0x1000000 ) != 0;
     }
     
     /**
      * Indicates whether the MediaItem is a video
      * 
      * @return true if media type is video
      */
     @Override
     public final boolean isVideo()
     {
         // Any bit in 0xff00 counts as video. The 32768 (0x8000) that fromMediaItemProxy sets for
         // videos falls in this range.
         return ( getMediaType() & 0xff00 ) != 0;
     }
     
     /**
      * Indicates whether the MediaItem is a photo
      * 
      * @return true if the media type is a photo
      */
     @Override
     public final boolean isPhoto()
     {
         // This is the bit value 65536 that fromMediaItemProxy sets for photos and
         // toMediaItemProxy maps back to PHOTO.
         return ( getMediaType() & 0x10000 ) != 0;
     }      
     
     @Override
     public boolean isAudio()
     {
         int type = getMediaType();
         // Bit 0x800 lies inside the video range 0xff00, so type 0x801 is reported as video and
         // not as audio.
         return ((type & 0xff) != 0) && (( type & 0x800 ) == 0);
     }
 
     /**
      * Indicates whether the MediaItem is a RealTimes video
      * 
      * @return true if the media type is video and the local file origin has the RealTimes bit (0x100)
      */
     @Override
     public final boolean isRealTimesVideo()
     {
         // Requires both a bit in the video range and bit 0x100 of the local file origin.
         return (( getMediaType() & 0xff00 ) != 0 ) && (( getLocalFileOrigin() & 0x100 ) != 0);
     }
     
     /**
      * Hidden as defined by the hidden flag (8).
      * 
      * @return true if this is a hidden item.
      */
    public boolean isHidden2()
    {
        return (getFlags() & 8) != 0;
    }
  
    /**
     * Filters out non-local items.
     * 
     * @return This if it is local, null otherwise
     */
    public MediaItem filterLocalDevice()
    {
        MediaItem mi = this;
        // Tests the same 0x8003 bits as isLocal, but on the type of the item's device rather than
        // on getDeviceTypeMask(). An item without a device is filtered out.
        Device device = getDevice();
        if ( device != null )
        {
            int deviceType = device.getType();
            if ( (deviceType & 0x8003 ) == 0 )
            {
                mi = null;
            }
        }
        else
        {
            mi = null;
        }
        
        return mi;
    }    

    /**
     * MediaEntity filter for Cast device type
     * 
     * @return This if it is cast device type, null otherwise
     */
    public MediaItem filterCastDevice()
    {
        MediaItem mi = this;
        Device device = getDevice();
        if ( device != null )
        {
            int deviceType = device.getType();
            // This is an exact comparison, so a device type with 8 plus any other bit is filtered
            // out.
            if ( deviceType != 8 )
            {
                mi = null;
            }
        }
        else
        {
            mi = null;
        }
        
        return mi;
    }
    
    /**
     * MediaEntity filter for particular device.
     * 
     * @return This item as is if it belongs to specified device, null otherwise
     */
    public MediaItem filterByDeviceId(String deviceId)
    {
        MediaItem mi = this;
        String meDeviceId = getDeviceID();

        // An item without a device id never passes, and a null argument never matches because
        // equals(null) is false.
        if ( meDeviceId != null )
        {
            if ( ! meDeviceId.equals(deviceId) )
            {
                mi = null;
            }
        }
        else
        {
            mi = null;
        }
        
        return mi;
    }    
 
    /**
     * MediaEntity filter for shared media items, checks the share state bit 4
     * 
     * @return This if it passes the filter, otherwise null
     */
    public MediaItem filterShared()
    {
    	return ((getShareState() & 4) !=0) ? this : null;
    }
 
    
    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Getters/Setters
    //
    ///////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * MediaEntity title
     * 
     * @return the title string, and empty string if none is set
     */
    @Override
    public String getTitle ()
    {
        String title = super.getTitle ();
        // Never null, so callers can use the result directly.
        return title == null ? "" : title;
    }
    
    /**
     * The augmented media item title is obtained by adding the release date of the item to the regular title. If no title exists 
     * then just return the release date of the items.
     * 
     * @return the augmented title string, the release date string, or an empty string if no release date exists
     */
    @Override
    public String getAugmentedTitle () 
    {
        String title = getTitle (); 
        Date releaseDate = getReleaseDate ();
        String releaseDateString = releaseDate != null ? LocaleDateFormats.getInstance ().getDateTimeFormat ().format (releaseDate) : "";
        boolean hasTitle = false;
        
        if (title != null)
        {   
            // Only plain spaces and no-break spaces count as blank. A title of "  " yields just
            // the release date string, or "" when there is no release date. A title made of tabs
            // still counts as a title.
            for ( int i = 0, sz = title.length(); i < sz; i++)
            {
                char actualChar = title.charAt( i);
                if ( actualChar != ' ' && actualChar != '\u00A0')
                {
                   hasTitle = true;
                   break;
                }              
            }
        }
               
        return  hasTitle?
                String.format(AppContext.getInstance().getResources().getString(R.string.mi_default_format_title), title, releaseDateString) : releaseDateString;
    }
    
    /**
     * Get item Type mask
     * 
     * @return media item type mask
     */
    public int getMediaType()
    {
        return getValueForIntProperty( mediaType );
    }
 
    /**
     * Sets media item type
     * 
     * @param type
     *            media type mask
     */
    public void setMediaType( int type )
    {
        setValueForIntProperty( mediaType, type );
    }
 
    /**
     * MediaEntity playback duration in seconds
     * 
     * @return playback duration in seconds
     */
    public double getPlaybackDuration()
    {
        return getValueForDoubleProperty( playbackDuration );
    }
 
    /**
     * Sets media item playback duration
     * 
     * @param duration
     *            media playback duration in seconds
     */
    public void setPlaybackDuration( double duration )
    {
        setValueForDoubleProperty( playbackDuration, duration );
    }
 
    /**
     * MediaEntity artist name
     * 
     * @return artist name string or null
     */
    public String getArtist()
    {
        return getValueForStringProperty( artist );
    }
 
    /**
     * Asign artist name
     * 
     * @param artist
     *            artist name or null
     */
    public void setArtist( String artist )
    {
        setValueForStringProperty( MediaItem.artist, artist );
    }
 
    /**
     * Return artist persistent ID
     * 
     * @return artist id
     */
    public String getArtistId()
    {
        return getValueForStringProperty( artistId );
    }
 
    /**
     * Set artist persistent ID
     * 
     * @param artistId
     *            artist id
     */
    public void setArtistId( String artistId )
    {
        setValueForStringProperty( this.artistId, artistId );
    }
 
    /**
     * Return media item's artwork URL
     * 
     * @return artwork URL or null
     */
    public URL getArtworkUrl()
    {
        return getValueForURLProperty( artworkUrl );
    }
 
    /**
     * Set artwork URL
     * 
     * @param url
     *            artwork URL or null
     */
    public void setArtworkUrl( URL url )
    {
        setValueForURLProperty( artworkUrl, url );
    }
 
    /**
     * Artist artwork URL
     * 
     * @return artist artwork URL or null
     */
    public URL getArtistArtworkUrl()
    {
        return getValueForURLProperty( artistArtworkUrl );
    }
      
    @Override
    public void setReleaseDate(Date releaseDate)
    {
        // Computed before the super call, which overwrites the old value. Only the first change
        // from no date to a date resets the search flag; changing or clearing an existing date
        // does not.
        boolean needsReset = ((getReleaseDate() == null) && (releaseDate != null));
        super.setReleaseDate(releaseDate);
        if (needsReset)
        {
            resetSearchFlag();
        }
    }

    /**
     * MediaEntity asset url
     * 
     * @return asset url or null
     */
    public URL getAssetUrl()
    {
        return getValueForURLProperty( assetUrl );
    }
 
    /**
     * Sets item asset URL
     * 
     * @param assetUrl
     *            URL pointing to item asset
     */
    public void setAssetUrl( URL assetUrl )
    {
        setValueForURLProperty( MediaItem.assetUrl, assetUrl );
    }
 
    /**
     * MediaEntity asset source
     * 
     * @return asset source or null
     */
    public String getAssetSource()
    {
        return getValueForStringProperty( assetSource );
    }
 
    /**
     * Sets media item asset source
     * 
     * @param assetSource
     *            asset source, might be null
     */
    public void setAssetSource( String assetSource )
    {
        TagLogger.verbose("RP-MediaLibrary", ("setAssetSource: "+assetSource));
        setValueForStringProperty( MediaItem.assetSource, assetSource );
    }
 
    /**
     * Returns file name for the media item file.
     * 
     * @return the file name or null
     */
    public String getFileName()
    {
        return getValueForStringProperty( fileName );
    }
 
    /**
     * sets file name of the media item file
     * 
     * @param fileName
     *            the file name to be set
     */
    public void setFileName( String fileName )
    {
        TagLogger.verbose("RP-MediaLibrary", ("setFileName: "+fileName));
        setValueForStringProperty( MediaItem.fileName, fileName );
    }
 
    /**
     * Returns file size of the media item file in bytes.
     * 
     * @return the size or 0 if unknown.
     */
    public long getFileSize()
    {
        return getValueForLongProperty( fileSize );
    }
 
    /**
     * sets file size of the media item file in bytes
     * 
     * @param fileSize
     *            the file size to be set
     */
    public void setFileSize( long fileSize )
    {
        TagLogger.verbose("RP-MediaLibrary", ("setFileSize: "+fileSize));
        setValueForLongProperty( MediaItem.fileSize, fileSize );
    }
 
    /**
     * MediaEntity local file location code
     * 
     * @return the file location
     */
    public int getLocalFileLocation()
    {
        return getValueForIntProperty( localFileLocation );
    }
 
    /**
     * Sets MediaEntity local file location
     * 
     * @param localFileLocation
     *            storage location code
     */
    public void setLocalFileLocation( int localFileLocation )
    {
        setValueForIntProperty( MediaItem.localFileLocation, localFileLocation );
    }
 
    /**
     * MediaEntity local file origin code
     * 
     * @return the file origin
     */
    public int getLocalFileOrigin()
    {
        return getValueForIntProperty( localFileOrigin );
    }
 
    /**
     * Sets MediaEntity local file origin
     * 
     * @param localFileOrigin
     *            origin code
     */
    public void setLocalFileOrigin( int localFileOrigin )
    {
        TagLogger.verbose("RP-MediaLibrary", ("setLocalFileOrigin: "+localFileOrigin));
        setValueForIntProperty( MediaItem.localFileOrigin, localFileOrigin );
    }
 
    /**
     * MediaEntity play count
     * 
     * @return play count
     */
    public int getPlayCount()
    {
        return getValueForIntProperty( playCount );
    }
 
    /**
     * Sets media item play count
     * 
     * @param playCount
     *            item play count
     */
    public void setPlayCount( int playCount )
    {
        setValueForIntProperty( this.playCount, playCount );
    }
 
    /**
     * MediaEntity last played date
     * 
     * @return last played date
     */
    public Date getLastPlayedDate()
    {
        return getValueForDateProperty( lastPlayedDate );
    }
 
    /**
     * Sets media item last-played date
     * 
     * @param lastPlayedDate
     *            date of the last playback
     */
    public void setLastPlayedDate( Date lastPlayedDate )
    {
        // doNotMoveBackDate's result only decides whether to write; the value stored is the
        // argument itself. A null result leaves the old date in place. setLastItemSharedFromDate,
        // setLastItemSharedToDate and setDateTaken follow the same pattern.
        Date date = doNotMoveBackDate(lastPlayedDate, MediaItem.lastPlayedDate);
        if (date != null)
        {
            setValueForDateProperty( MediaItem.lastPlayedDate, lastPlayedDate );
        }
    }
 
    /**
     * MediaEntity last player position
     * 
     * @return position in seconds, 0 by default
     */
    public double getLastPlayedPosition()
    {
        return getValueForDoubleProperty( lastPlayedPosition );
    }
 
    /**
     * Sets media item last played position.
     * 
     * @param lastPlayedPosition
     *            position in seconds
     */
    public void setLastPlayedPosition( double lastPlayedPosition )
    {
        setValueForDoubleProperty( MediaItem.lastPlayedPosition, lastPlayedPosition );
    }
 
    /**
     * MediaEntity last modification date
     * <p>
     * The later of the last played date and the visible insertion date
     * 
     * @return null if the item has no last modification date
     */
    @Override
    public Date getLastModificationDate()
    {        
        // The stored date only decides whether any date is returned. The value returned is the
        // later of the last played date and the visible insertion date. A hidden item has no
        // visible insertion date, so a hidden item that was never played returns null even when a
        // stored date exists.
        Date lastModifiedDate = super.getLastModificationDate();
        if (null == lastModifiedDate)
        {
            return null;
        }
        
        Date date = getLastPlayedDate();
        Date insertionDate = getVisibleInsertionDate();
        // When both dates are equal the insertion date is returned, because after() is strict.
        if ( date != null && ( insertionDate == null || date.after( insertionDate ) ) )
        {
            return date;
        }
 
        return insertionDate;
    }
 
    /**
     * MediaEntity container file type mask
     * 
     * @return container file type mask or 0 if not defined
     */
    public int getContainerFileType()
    {
        return getValueForIntProperty( containerFileType );
    }
 
    /**
     * Set container file type mask
     * 
     * @param containerFileType
     *            mask code
     */
    public void setContainerFileType( int containerFileType )
    {
        setValueForIntProperty( this.containerFileType, containerFileType );
    }
 
    /**
     * MediaEntity Audio Codec mask
     * 
     * @return audio codec mask or 0 if not defined
     */
    public int getAudioCodecs()
    {
        return getValueForIntProperty( audioCodecs );
    }
 
    /**
     * Set audio codec mask
     * 
     * @param audioCodecMask
     *            audio codec mask
     */
    public void setAudioCodecs( int audioCodecMask )
    {
        setValueForIntProperty( audioCodecs, audioCodecMask );
    }
 
    /**
     * MediaEntity Video Codec mask
     * 
     * @return video codec mask or 0 if not defined
     */
    public int getVideoCodecs()
    {
        return getValueForIntProperty( videoCodecs );
    }
 
    /**
     * Set video codec mask
     * 
     * @param videoCodecMask
     *            video codec mask
     */
    public void setVideoCodecs( int videoCodecMask )
    {
        setValueForIntProperty( videoCodecs, videoCodecMask );
    }
 
    /**
     * MediaEntity container bitrate
     * 
     * @return bitrate in bps or 0 if not defined
     */
    public int getContainerBitrate()
    {
        return getValueForIntProperty( containerBitrate );
    }
 
    /**
     * Set container bit-rate
     * 
     * @param containerBitrate
     *            bit-rate in bps
     */
    public void setContainerBitrate( int containerBitrate )
    {
        setValueForIntProperty( this.containerBitrate, containerBitrate );
    }
 
    /**
     * MediaEntity Audio bitrate
     * 
     * @return bitrate in bps or 0 if not defined
     */
    public int getAudioBitrate()
    {
        return getValueForIntProperty( audioBitrate );
    }
 
    /**
     * MediaEntity Video bitrate
     * 
     * @return bitrate in bps or 0 if not defined
     */
    public int getVideoBitrate()
    {
        return getValueForIntProperty( videoBitrate );
    }
 
    /**
     * MediaEntity Video width in pixels
     * 
     * @return video width in pixels or 0 if not defined
     */
    public int getVideoWidth()
    {
        return getValueForIntProperty( videoWidth );
    }
 
    /**
     * Sets media item video width in pixels
     * 
     * @param videoWidth
     *            video width in pixels
     */
    public void setVideoWidth( int videoWidth )
    {
        setValueForIntProperty( this.videoWidth, videoWidth );
    }
    
    public int getVideoHeight()
    {
        return getValueForIntProperty( videoHeight );
    }
 
    /**
     * Sets video height in pixels
     * 
     * @param videoHeight
     *            video height
     */
    public void setVideoHeight( int videoHeight )
    {
        setValueForIntProperty( this.videoHeight, videoHeight );
    }
    
    public void setLastItemSharedFromDate( Date date) {
    	Date lastShare = doNotMoveBackDate (date, lastItemSharedFromDate);
    	if (lastShare != null) {
    		setValueForDateProperty (lastItemSharedFromDate, date);
    	}
    }
    
    public void setLastItemSharedToDate( Date date) {
    	Date lastShare = doNotMoveBackDate (date, lastItemSharedToDate);
    	if (lastShare != null) {
    		setValueForDateProperty (lastItemSharedToDate, date);
    	}
    }
     
    /**
     * Library insertion date of a hidden item.
     * 
     * @return the insertion date if the item is hidden, null otherwise
     */
    public Date getHiddenInsertionDate()
    {
        return isHidden2() ? getLibraryInsertionDate() : null;
    }
 
    /**
     * Library insertion date of a visible item.
     * 
     * @return the insertion date if the item is not hidden, null otherwise
     */
    public Date getVisibleInsertionDate()
    {
        return isHidden2() ? null : getLibraryInsertionDate();
    }
 
    /**
     * Release date, or insertion date if no release date is set
     * 
     * @return most suitable date representation, returns {@link #getLibraryInsertionDate} if no release date specified
     */
    public Date getReleaseOrInsertionDate()
    {
        Date releaseDate = getReleaseDate();
        return ( releaseDate == null ) ? getLibraryInsertionDate() : releaseDate;
    }
 
    /**
     * Get orientation property
     * 
     * @return orientation value
     */
    public int getOrientation()
    {
        return getValueForIntProperty( orientation );
    }
 
    /**
     * Set item orientation property
     * 
     * @param o orientation value
     */
    public void setOrientation( int o )
    {
        setValueForIntProperty( orientation, o );
    }
 
    /**
     * Generates location aggregated from all available location properties
     * 
     * @return location of this item
     */
    public Location getLocation()
    {        
        return new Location(this);
    }
    
    /**
     * Merges location from given item into this one
     * @param srcMediaItem
     * @param overrideCoords
     */
    public void copyLocationFrom(MediaItem srcMediaItem, boolean overrideCoords)
    {
        // Name, city, region and country are always overwritten, with null when the source has
        // none. Coordinates are copied only when overrideCoords is set.
        this.setLocationName(srcMediaItem.getLocationName());
        this.setLocationCity(srcMediaItem.getLocationCity());
        this.setLocationRegion(srcMediaItem.getLocationRegion());
        this.setLocationCountry(srcMediaItem.getLocationCountry());
                
        if (overrideCoords)
        {
            this.setLatitude(srcMediaItem.getLatitude());
            this.setLongitude(srcMediaItem.getLongitude());            
        }
    }
    
    /**
     * Merges given location into this item
     * @param srcLocation
     * @param overrideCoords
     */
    public void copyLocationFrom(Location srcLocation, boolean overrideCoords)
    {
        this.setLocationName(srcLocation.getLocationName());
        this.setLocationCity(srcLocation.getLocationCity());
        this.setLocationRegion(srcLocation.getLocationRegion());
        this.setLocationCountry(srcLocation.getLocationCountry());
                
        if (overrideCoords)
        {
            this.setLatitude(srcLocation.getLatitude());
            this.setLongitude(srcLocation.getLongitude());            
        }
    }

    
    /**
     * Location Name
     * 
     * @return location name or NULL if not set
     */
    @Override
    public String getLocationName()
    {
        return getValueForStringProperty( PROPERTY_LOCATION_NAME );
    }
 
    /**
     * Sets location city name
     * 
     * @param locationCity
     *            City name
     */
    public void setLocationCity( String locationCity )
    {
        setValueForStringProperty( PROPERTY_LOCATION_CITY, locationCity );
    }
 
    /**
     * Location City
     * 
     * @return location city or NULL if not set
     */
    @Override
    public String getLocationCity()
    {
        return getValueForStringProperty( PROPERTY_LOCATION_CITY );
    }
 
    /**
     * Sets location Region (State)
     * 
     * @param locationRegion
     *            Region name
     */
    public void setLocationRegion( String locationRegion )
    {
        setValueForStringProperty( MediaItem.PROPERTY_LOCATION_REGION, locationRegion );
    }
 
    /**
     * Location Region
     * 
     * @return location region or NULL if not set
     */
    @Override
    public String getLocationRegion()
    {
        return getValueForStringProperty( PROPERTY_LOCATION_REGION );
    }
 
    /**
     * Sets location Country
     * 
     * @param locationCountry
     *            Country name
     */
    public void setLocationCountry( String locationCountry )
    {
        setValueForStringProperty( PROPERTY_LOCATION_COUNTRY, locationCountry );
    }
 
    /**
     * Location Country
     * 
     * @return location country or NULL if not set
     */
    @Override
    public String getLocationCountry()
    {
        return getValueForStringProperty( MediaItem.PROPERTY_LOCATION_COUNTRY );
    }
 
    /**
     * Latitude
     */
    public double getLatitude()
    {
        return getValueForDoubleProperty( latitude );
    }
 
    public void setLatitude( double lat )
    {
        setValueForDoubleProperty( latitude, lat );
    }
 
    /**
     * Longitude
     */
    public double getLongitude()
    {
        return getValueForDoubleProperty( longitude );
    }
 
    public void setLongitude( double lng )
    {
        setValueForDoubleProperty( longitude, lng );
    }
    
    /**
     * Get person's identifier's list
     * 
     * @return list of ids of persons that are associated with the media item
     */
    public List<String> getPersonIds()
    {
        // Created lazily and returned live, so changes by callers change the item. After
        // setPersonIds(null), the next call starts a fresh empty list.
        if ( this.personIds == null )
        {
            this.personIds = new ArrayList<String>( 1 );
        }
        return this.personIds;
    }
 
    public void setPersonIds(List<String> personIds)
    {
        this.personIds = personIds;
    }
    
    public void setVersionStamp(long versionStamp)
    {
        this.versionStamp = versionStamp;
    }
    
    /**
     * Get item which can be played.
     * 
     * @param allowLocal
     *            whether the virtual item's cast device copy may be used
     * @param deviceMask
     *            use only these devices
     * @return original media item or resolved one
     */
    public MediaItem findItemOnDevice( boolean allowLocal, int deviceMask )
    {
        MediaItem result = null;

        // For a virtual item with allowLocal, the virtual item itself wins when it sits on a type
        // 8 device. Otherwise the first member in getMediaItems order whose device type shares a
        // bit with deviceMask is used. A plain item is returned only when its own device type
        // matches the mask. The result is null when nothing matches.
        if( this instanceof VirtualMediaItem )
        {
            VirtualMediaItem mi = (VirtualMediaItem)this;
            result = ( allowLocal && mi.filterCastDevice() != null) ? mi.filterCastDevice() : null;
            if ( result == null )
            {
                for (MediaItem item : mi.loadOrientationFromFile())
                {
                    if  ((item.getDevice().getType() & deviceMask) != 0)
                    {
                        result = item;
                        break;
                    }
                }
            }
        }
        else
        {
            result = ( (getDevice().getType() & deviceMask) != 0) ? this : null;
        }
        TagLogger.info("RP-ChromeCast", "Resolved: " + ((result!=null)?result.getTitle(): null));
        return result;
    }
 
    @Override
    public void setTitle (String title)
    {
        super.setTitle (title);
         
        // Runs after the new title is stored. Every title change resets the search flag, unlike
        // setReleaseDate.
        resetSearchFlag();
    }
 
    public boolean hasCoordinates()
    {
        // Both latitude and longitude must be present; one alone does not count.
        return hasValueForProperty( MediaItem.latitude ) && hasValueForProperty( MediaItem.longitude );
    }
    
    /**
     * Value holder filled by the resolve methods. Fields a resolver does not set keep their
     * defaults of 0 or null.
     */
    public static class ResolvedAsset
    {
        /**
         * URL
         */
        private URL url = null;
        private int requestCode = 0;
        private double lastPlayedPosition = 0;
        private double playbackDuration = 0;
        private int containerFileType;
        private int videoCodecs;
        private int audioCodecs;
        private int videoBitrate = 0;
        
        public URL getUrl()
        {
            return this.url;
        }
 
        public void setUrl( URL url )
        {
            this.url = url;
        }
 
        public int getRequestCode()
        {
            return requestCode;
        }
 
        public void setRequestCode( int requestCode )
        {
            this.requestCode = requestCode;
        }
        
        /**
         * MediaEntity last player position
         * 
         * @return position in seconds, 0 by default
         */
        public double getLastPlayedPosition()
        {
            return this.lastPlayedPosition;
        }
     
        public void setLastPlayedPosition( double lastPlayedPosition )
        {    
            this.lastPlayedPosition = lastPlayedPosition;
        }
        
        /**
         * MediaEntity playback duration in seconds
         * 
         * @return playback duration in seconds
         */
        public double getPlaybackDuration()
        {
            return playbackDuration;
        }
     
        /**
         * Sets media item playback duration
         * 
         * @param duration
         *            media playback duration in seconds
         */
        public void setPlaybackDuration(double duration)
        {
            playbackDuration = duration;
        }
        
        public int getContainerFileType()
        {
            return containerFileType;
        }
     
        public void setContainerFileType( int type)
        {
           containerFileType = type;
        }
        
        public int getVideoCodecs()
        {
            return videoCodecs;
        }
     
        public void setVideoCodecs( int codecs)
        {
            videoCodecs = codecs;
        }
 
        public int getAudioCodecs()
        {
            return audioCodecs;
        }
     
        public void setAudioCodecs( int codecs)
        {
            audioCodecs = codecs;
        }
 
        public int getVideoBitrate()
        {
            return videoBitrate;
        }
     
        public void setVideoBitrate( int bitrate)
        {
            videoBitrate = bitrate;
        }

	}
  
    /**
     * Resolves the playable asset of this item on a device and reports it to the callback
     * 
     * @param reliefBitrate
     *            requested bitrate limit, ignored if not positive
     * @param deviceMask
     *            use only these devices
     * @param allowLocal
     *            whether local items may be served by local URL
     * @param callback
     *            receives the resolved asset or the error
     */
    public void resolvePlayableAsset( int reliefBitrate, int deviceMask, boolean allowLocal, ResolveCallback callback)
    {
        // Orientation is read from the file first, so cachedOrientation is set before any callback
        // runs. The guard matches the one in loadOrientationFromFile, so its exception for
        // non-local items is not reached from here.
        if ( allowLocal && isLocalNotCast())
        {
            loadOrientationFromFile();
        }
        
        // Position and duration are read before the asynchronous fetch. The callback uses them as
        // fallbacks when the device reports none.
        final URL url = getAssetUrl();
        final double position = getLastPlayedPosition();
        final double duration = getPlaybackDuration();
        final ResolvedAsset resolvedAsset = new ResolvedAsset();
        
        // This early failure still passes a non-null, empty ResolvedAsset and names this item.
        // resolvePhotoAsset passes null in the same situation.
        if( url == null )
        {
            callback.mediaItemDidResolvePlayableAsset( this, resolvedAsset, new IllegalArgumentException() );            
            return;
        }
                
        final MediaItem selectedItem = findItemOnDevice( allowLocal, deviceMask );
        if ( selectedItem == null )
        {
        	callback.mediaItemDidResolvePlayableAsset(this, resolvedAsset, new IllegalArgumentException( "No media item on the device filtered by " + deviceMask ));    
            return;
        }        
 
		Device device = selectedItem.getDevice();
		// If the selected device supports resume and is not type 8 (the type filterCastDevice
		// accepts), the first device with flag 8 is used instead, provided it can stream the asset
		// URL. The device chosen here only serves the property fetch and bitrate limit below.
		if ( device.supportsResume() && device.getType() != 8)
		{
		    if ( DeviceManager.getInstance().getFirstDeviceWithFlags(8).isUrlStreamable( url ) )
		    {
		        device = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
		    }
		}
        
		// This starts from the device's own limit, which may be lowered for camera media below. A
		// positive reliefBitrate is then capped by it: relief 1500 with a limit of 1900 gives
		// 1500. Relief 0 or less passes the limit through unchanged.
		int deviceMaxBitrate = device.getMaxBitrate();
		if (allowLocal && device.getType() == 8 )
		{
		    // Holds the selected item's asset source string, not a device id.
		    final String deviceID;
            if ( ( deviceID = selectedItem.getAssetSource() ) != null &&
		          (deviceID.contains("android_camera") || deviceID.contains("ios_camera")  )
		        )
		    {
		        // Camera media on a cast device: limit the bitrate to 95% of the average bitrate above 700 kbps
		        long fileSize;
		        // The value tested here comes from getAverageBitrate(), in bits per second,
		        // despite the variable name. A result of 0 means the size or duration is unknown,
		        // and the device limit is then left untouched.
		        if ( ( fileSize = selectedItem.getAverageBitrate() ) != 0)
		        {
		            // Dividing by 1024 gives kilobits per second. For example, 2,048,000 bps
		            // becomes 2000 kbps, which passes the 700 test and is limited to 1900 kbps
		            // below.
		            int kbps = (int) (fileSize / 1024);
		            if ( kbps > 700 )
		            {
		                // The cast truncates, so 701 kbps gives 665, not 665.95.
		                int limitedKbps = (int) (kbps * 0.95f);
		               
		                // don't rate-limit unnecessarily
		                if ( deviceMaxBitrate == -1 || limitedKbps < deviceMaxBitrate)
		                {
		                    // A deviceMaxBitrate of -1 always takes the computed limit here. Any
		                    // other device limit is replaced only when the computed one is lower.
		                    deviceMaxBitrate = limitedKbps;
		                }
		            }
		        }
		    }
		}
        // In case some relief bitrate is requested
		reliefBitrate = reliefBitrate > 0? ( deviceMaxBitrate == -1 ? reliefBitrate : Math.min(reliefBitrate, deviceMaxBitrate ) ) :  deviceMaxBitrate;
		
		final URL capturedURI;
		// Local items with allowLocal get a URL built by MediaUrls from the selected item; all
		// other items use the stored asset URL. A URL reported by the device can still replace
		// either one in the callback.
		if ( ( selectedItem.getDeviceTypeMask() & 0x8003 ) != 0 && allowLocal)
			capturedURI = new URL( MediaUrls.buildUrl( selectedItem ) );
		else 
			capturedURI = url;
 
    	// The callback runs once per progress report and ignores isFinished. A device that reports
    	// several times therefore causes several callback calls, each with a fresh ResolvedAsset
    	// carrying that report's request code.
    	device.fetchItemProperties( selectedItem, reliefBitrate, allowLocal, new Device.PropertiesProgressCallback()
    	{
    		@Override
			public void onPropertiesProgress( Device device, HashMap<MediaProperty, Object> aProperties, boolean isFinished, int requestCode, Exception e)
			{
                // Orientation from the device is cached, taken as degrees, whether or not the
                // report carries an error.
                Integer orientation = null;
                if ( aProperties != null )
                {
                    orientation = (Integer) aProperties.get( MediaItem.orientation );
                }
 
                if ( orientation != null )
                {                   
                    cachedOrientation = Orientation.fromDegrees( orientation );
                }
                
                ResolvedAsset resolvedAsset = new ResolvedAsset();
                resolvedAsset.setRequestCode( requestCode );
                
				// Errors are reported against the selected item, which for a virtual item is the
				// chosen member rather than this.
				if ( e != null )
				{
					callback.mediaItemDidResolvePlayableAsset( selectedItem, resolvedAsset, e );
				}
				else
				{
					URL url = null;
					if ( aProperties != null )
					{
						url = (URL) aProperties.get( MediaItem.assetUrl );
					}
					// Each field prefers the device's value. Otherwise it falls back to the value
					// captured before the fetch, or to the selected item's own property.
					resolvedAsset.setUrl( url!=null?url:capturedURI );
					
					Double lastPlayedPosition = null;
                    if ( aProperties != null )
                    {
                        lastPlayedPosition = (Double) aProperties.get( MediaItem.lastPlayedPosition );
                    }
                    
                    resolvedAsset.setLastPlayedPosition(lastPlayedPosition!=null?lastPlayedPosition:position);
                    
                    Double playbackDuration = null;
                    if ( aProperties != null )
                    {
                        playbackDuration = (Double) aProperties.get( MediaItem.playbackDuration );
                    }                    
                    resolvedAsset.setPlaybackDuration( playbackDuration!=null?playbackDuration:duration);
                    
                    Integer videoCodecs = null;
                    if ( aProperties != null )
                    {
                        videoCodecs = (Integer) aProperties.get( MediaItem.videoCodecs );                        
                    }
                    resolvedAsset.setVideoCodecs( videoCodecs!=null?videoCodecs:selectedItem.getVideoCodecs());
                    
                    Integer audioCodecs = null;
                    if ( aProperties != null )
                    {
                        audioCodecs = (Integer) aProperties.get( MediaItem.audioCodecs );                        
                    }
                    resolvedAsset.setAudioCodecs( audioCodecs!=null?audioCodecs:selectedItem.getAudioCodecs());
                    
                    Integer containerFileType = null;
                    if ( aProperties != null )
                    {
                        containerFileType = (Integer) aProperties.get( MediaItem.containerFileType );
                    }
                    
                    resolvedAsset.setContainerFileType( containerFileType!=null?containerFileType:selectedItem.getContainerFileType());
                    
                    Integer videoBitrate = null;
                    if ( aProperties != null )
                    {
                        videoBitrate = (Integer) aProperties.get( MediaItem.videoBitrate );
                    }
                    // Video bitrate has no stored fallback, so an absent value is reported as 0.
                    resolvedAsset.setVideoBitrate( videoBitrate!=null? videoBitrate: 0 ) ;                  
                    
                    callback.mediaItemDidResolvePlayableAsset( selectedItem, resolvedAsset, null );
				}									
			}}
        );
    }
 
    public void resolvePhotoAsset(int deviceMask, boolean allowLocal, final int originalWidth, final int originalHeight, final ResolveCallback callback)
    {
        final URL url = getAssetUrl();
        // Non-photos and items without an asset URL fail at once, with a null asset.
        if( url != null && isPhoto() )
        {            
            final MediaItem selectedItem = findItemOnDevice( allowLocal, deviceMask );
            if ( selectedItem == null)
            {
                callback.mediaItemDidResolvePlayableAsset(this, null, new IllegalArgumentException( "No media item on the device filtered by " + deviceMask ));
                return;
            }
            
            // The device chosen here is used only by the remote fetch branch; the local and 0x80
            // branches ignore it.
            Device device = selectedItem.getDevice();
            if ( device.supportsResume() && device.getType() != 8)
            {
                if ( DeviceManager.getInstance().getFirstDeviceWithFlags(8).isUrlStreamable( url ) )
                {
                    device = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
                }
            }
 
            // Local items resolve synchronously, to a built URL when allowLocal is set and to the
            // stored URL otherwise. The 32771 passed further down equals this same 0x8003 mask.
            if ( (selectedItem.getDeviceTypeMask() & 0x8003) != 0 )
            {
                final URL capturedURI = allowLocal? new URL( MediaUrls.buildUrl( selectedItem ) ) : url;
                final ResolvedAsset resolvedAsset = new ResolvedAsset();
                resolvedAsset.setUrl( capturedURI );
                callback.mediaItemDidResolvePlayableAsset( selectedItem, resolvedAsset, null );
            }
            else if ( (selectedItem.getDeviceTypeMask() & 0x80) != 0 )
            {
                // Items whose device type mask has bit 0x80 also resolve synchronously, to the
                // stored URL, without asking the device.
                final ResolvedAsset resolvedAsset = new ResolvedAsset();
                resolvedAsset.setUrl(url);
                 callback.mediaItemDidResolvePlayableAsset( selectedItem, resolvedAsset, null );
            }           
                        
            else
            {
                // Other devices are asked for the asset URL at the given original width and
                // height, passed as the videoWidth and videoHeight properties. A missing URL in
                // the answer falls back to the stored one. An error yields a null asset.
                HashMap<MediaProperty, Object> values = new HashMap<MediaProperty, Object>();
                values.put( MediaItem.videoWidth, (Integer) originalWidth );
                values.put( MediaItem.videoHeight, (Integer) originalHeight );
                device.fetchMediaProperties( selectedItem, 32771, values, false, new Device.PropertiesCallback()
                {                    
                    @Override
                    public void onPropertiesResult( Device device, HashMap<MediaProperty, Object> properties, boolean isFromCache, Exception e )
                    {
                        if ( e == null )
                        {
                            ResolvedAsset resolvedAsset = new ResolvedAsset();
                            URL resolvedUrl = null;
                            if ( properties != null )
                            {
                                resolvedUrl = (URL) properties.get( MediaItem.assetUrl );
                            }
                            resolvedAsset.setUrl( resolvedUrl != null ? resolvedUrl : url );
                            callback.mediaItemDidResolvePlayableAsset( selectedItem, resolvedAsset, null );
                        }
                        else
                        {
                            callback.mediaItemDidResolvePlayableAsset( selectedItem, null, e );
                        }
                    }
                } );
            }
        }
        else
        {
            callback.mediaItemDidResolvePlayableAsset( this, null, new IllegalArgumentException() );
        }
    }
 
    public void resolveAsset( int deviceMask, ResolveCallback callback)
    {        
        // allowLocal is false here, so the virtual-item shortcut in findItemOnDevice is skipped
        // and only members matched by deviceMask count.
        final MediaItem selectedItem = findItemOnDevice( false, deviceMask );
        if ( selectedItem == null)
        {
            callback.mediaItemDidResolvePlayableAsset(this, null, new IllegalArgumentException( "No media item on the device filtered by " + deviceMask ));
            return;
        }
                
        final ResolveCallback fCallback = callback;
        final MediaItem fthis = this; 
                
        // Properties are fetched for this item, not the chosen member, but on the chosen member's
        // device. The bitrate passed is -1 and allowLocal is false.
        selectedItem.getDevice().fetchItemProperties( this, -1, false, new Device.PropertiesProgressCallback() {
            @Override
            public void onPropertiesProgress( Device device, HashMap<MediaProperty, Object> aProperties, boolean isFinished, int aRequestCode, Exception e)
            {
                ResolvedAsset resolvedAsset = new ResolvedAsset();
                resolvedAsset.setRequestCode( aRequestCode );
                URL url = aProperties != null ? (URL) aProperties.get( assetUrl ) : null; 
                resolvedAsset.setUrl(url);
                // Any error is passed through together with the URL, and the callback always names
                // this item.
                fCallback.mediaItemDidResolvePlayableAsset( fthis, resolvedAsset, e );
            }
        });
    }
      
    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Overridden 
    //
    ///////////////////////////////////////////////////////////////////////////////////////   
 
    @Override
    public double getShareDurationLimit()
    {
    	return 0;
    }
    
    @Override
    public boolean mediaEntityContainedItemEqual(Object object)
    {
        // The same object compares true. Otherwise only MediaItems are compared: on person ids,
        // then on shared-from and shared-to participants, stopping at the first difference. null
        // and non-MediaItems give false.
        boolean equalished = false;
        if (object != null)
        {            
            if (object == this)
            {
                equalished = true;
            } else
            //
            // Compare participants for shared items / persons group
            //
            if (object instanceof MediaItem)
            {
                MediaItem otherMediaItem = (MediaItem) object;

                // getPersonIds creates an empty list on whichever item has none, so this
                // comparison allocates and treats a missing list as empty.
                equalished = comareTwoArrays(this.getPersonIds(), otherMediaItem.getPersonIds());
                if (equalished)
                {
                    equalished = comareTwoArrays(this.getSharedFromParticipants(), otherMediaItem.getSharedFromParticipants());
                }

                if (equalished)
                {
                    equalished = comareTwoArrays(this.getSharedToParticipants(), otherMediaItem.getSharedToParticipants());
                }
            }
        }
       
        return equalished;
    }
 
     
    @Override
    protected void updatePropertyChanges(MediaProperty property)
    {
        super.updatePropertyChanges(property);

        // Update virtual item's property changes
        VirtualMediaItem virtualItem = this.getVirtualItem();
        // Each change is repeated on the owning virtual item, so it also sees edits to its
        // members.
        if (virtualItem != null)
        {
          virtualItem.updatePropertyChanges(property);
        }
    }

    protected void setVirtualItem ( VirtualMediaItem virtualItem)
    { 
        this.virtualItem = virtualItem;
    }
    
    public VirtualMediaItem getVirtualItem() 
    { 
        return virtualItem;
    }

    protected void setVirtualFlag ( boolean flag)
    {
         virtualFlag =  flag;
    }    
     
    protected boolean isVirtualFlag() { return virtualFlag;}
    
    /**
     * Indicates whether this is an external item
     */
    @Override
    public boolean isExternal()
    {
        return external;
    }
        
    @Override
    protected long contentValuesEquals(Map<MediaProperty, Object> values, boolean shouldContain)
    {        
        // Only the properties in comparableProperties take part in this comparison.
        return contentValuesEquals(values, comparableProperties, shouldContain);
    }
    
    /**
     * Returns the average bit-rate of the video file 
     * <br>
     * Note: There might be a loss of precision as playback duration is truncated to whole seconds
     * <br>
     * 
     * @return an average bit-rate, calculated as file_size * 8 / video_duration or 0 if video duration or file size is undefined
     */
    public long getAverageBitrate()
    {
    	long result = 0;
    	
    	long fs = getFileSize();
    	if( fs != 0)
    	{
        	// Duration is truncated to whole seconds. For example, 10,000,000 bytes over 40.9 s
        	// gives 80,000,000 / 40 = 2,000,000 bps. Any duration under one second yields 0.
        	long duration = (long)getPlaybackDuration();
        	if( duration != 0)
                {
                    result = (fs * 8L) / duration;
                }
    	}
		
		return result;
    }
    
    /**
     * Indicates whether the media item is attached exclusively to local devices
     * @see #isLocalNotCast
     * @see #isLocal
     */
    public boolean isOnlyLocalDevice()
    {
        boolean isLocal =  (getDeviceTypeMask() & 0x8003) != 0;
        // True only when at least one bit of 0x8003 is set and no other bit is. A mask of 0x8001
        // passes; 0x8009 fails.
        boolean isNotLocal = (getDeviceTypeMask() & ~0x8003) != 0;
        return isLocal && !isNotLocal;
    }
    
    public boolean isLocalNotCast()
    {
        boolean isLocal =  (getDeviceTypeMask() & 0x8003) != 0;
        // This is the same local test as isLocal, with the extra rule that bit 8 of the item's
        // device type mask must be clear.
        boolean isNotCast = (getDeviceTypeMask() & 8) == 0;
        return isLocal && isNotCast;
    }
    
    public boolean isLocal()
    {
        return (getDeviceTypeMask() & 0x8003) != 0;
    }
    
    /**
     * Indicates the orientation of the item, parsed at runtime.
     * 
     * @return Orientation, {@link Orientation#UNDEFINED} if it cannot be read
     */
    public Orientation detectOrientation()
    {
        // While the cache holds a value the file is not read again. Any failure, including the
        // exception for non-local items, leaves UNDEFINED cached.
        if (cachedOrientation == null)
        {
            try
            {
                loadOrientationFromFile();
            }
            catch (Exception e)
            {
                cachedOrientation = Orientation.UNDEFINED;
            }
        }

        return cachedOrientation;
    }
        
    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Private
    //
    ///////////////////////////////////////////////////////////////////////////////////////
 
    @Override
    public void prepareForSave()
    {
        // Fills the normalized title before the item is saved, whenever none exists yet.
        updateNormalizedTitle();
    }
     
    //
    // Reads the orientation of a local non-photo item from its file; photos get UNDEFINED
    //
    @SneakyThrows
    private void loadOrientationFromFile()
    {
        // Accepts only local, non-cast items. @SneakyThrows on this method lets a checked
        // exception escape without a throws clause.
        if (!isLocalNotCast())
        {
        	// The cache is set before throwing, so a caller that catches the exception finds
        	// UNDEFINED rather than null.
        	cachedOrientation = Orientation.UNDEFINED;
            throw new IllegalArgumentException("Can only get the orientation of local item");
        }
 
        // This is the same bit isPhoto tests; photos are never read from the file.
        if ((getMediaType() & 0x10000) != 0)
        {
            cachedOrientation = Orientation.UNDEFINED;
            return;
        }

        URL assetUrl = getAssetUrl();
        File file = assetUrl != null ? assetUrl.getFile() : null;
        if (file == null)
        {
            cachedOrientation = Orientation.UNDEFINED;
            return;
        }

        // Reader failures become UNDEFINED. The reader is closed in finally whether or not reading
        // succeeded.
        OrientationReader orientationReader = null;
        try
        {
            orientationReader = new OrientationReader(file);
            cachedOrientation = orientationReader.getOrientation();
        }
        catch (Exception e)
        {
            cachedOrientation = Orientation.UNDEFINED;
        }
        finally
        {
            if (orientationReader != null)
            {
            	orientationReader.close();
            }
        }
    }
    
    //
    // Builds the normalized title from title, location name and release date if none is set yet
    //
    protected final void updateNormalizedTitle()
    {
        // Only an absent or empty normalized title is rebuilt. Once it is set, later changes to
        // title, location or release date do not refresh it here.
        String title = getValueForStringProperty( PROPERTY_TITLE_NORMALIZED );
 
        // If no default title set, create it
        if( title == null || title.isEmpty() )
        {
            String itemTitle = IMPUtil.toLowerAndStripAccents( getTitle() );
            String locationTitle = IMPUtil.toLowerAndStripAccents( getLocationName() );
            StringBuilder sb = new StringBuilder();

            if ((itemTitle != null) && (!itemTitle.isEmpty()))
            {
                // Every part is prefixed by a space, so the result looks like " <title> <location>
                // <date>". When no part exists the empty string is stored, and the next call
                // builds it again.
                sb.append( ' ' );
                sb.append( itemTitle );
            }
            
            if ((locationTitle != null) && (!locationTitle.isEmpty()))
            {
                sb.append( ' ' );
                sb.append( locationTitle );
            }
 
            // Include date as well
            Date assetDate = getReleaseDate();
            if ( assetDate != null )
            {
                sb.append( ' ' );

                // Long date format, without time
                java.text.DateFormat df = DateFormat.getLongDateFormat( AppContext.getInstance().getApplicationContext() );

                String tmpStr = df.format( assetDate );
                sb.append( IMPUtil.toLowerAndStripAccents( tmpStr ) );
            }

            setValueForStringProperty( PROPERTY_TITLE_NORMALIZED, sb.toString() );
 
        }
    }
    
        
    @Override
    public ShareEvent createNewShareToMeEvent()
    {
        return new ShareItemFromEvent();
    }

    @Override
    public ShareEvent createNewShareByMeEvent()
    {
        return new ShareItemToEvent();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Photo Curation extension
    //
    ///////////////////////////////////////////////////////////////////////////////////////
 
    /**
     * Set Curation Information as calculated by photo analysis
     * 
     * @param result
     *            the analysis result
     */
    public void applyCurationInfo(AnalysisResult result)
    {

        // The check throws before any flag or property is changed.
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }
 
        int flags = getFlags();
 
        // has faces flag
        if (result.hasFaces())
        {
            // The faces bit is only ever added here. An item that already had it keeps it even if
            // the new result finds no faces.
            flags |= 0x20000;
        }
        // curated flag
        flags |= 0x1000;

        // Copy
        setFlags(flags);
        setSharpness(result.getSharpness());
        setVivacity(result.getScore());
        setFaces(result.getFaceProbability());
        setSignature(result.getSignature());
        setCurationVersion(result.getTypeCode());
    }
 
    public boolean isCurated()
    {
        return (getFlags() & FLAGS_ANALYSED) != 0;
    }
 
    public float getVivacity()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        // Uncurated photos report 0 even when a value is stored.
        return isCurated() ? getValueForFloatProperty(vivacity) : 0.0f;
    }
 
    public float getFaces()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        // Uncurated photos report 0 even when a value is stored.
        return isCurated() ? getValueForFloatProperty(faces) : 0.0f;
    }
    
    private void setVivacity(float vivacity)
    {
        setValueForFloatProperty(MediaItem.vivacity, vivacity);
    }

    private void setFaces(float faces)
    {
        setValueForFloatProperty(MediaItem.faces, faces);
    }

    public String getCurationVersion()
    {
        return getValueForStringProperty(MediaItem.curationVersion);
    }

    private void setCurationVersion(String curationVersion)
    {
        setValueForStringProperty(MediaItem.curationVersion, curationVersion);
    }
    public float getSharpness()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        float result = 0;

        // A stored value is returned for curated photos and for any photo that already has one.
        if (isCurated() || hasValueForProperty(MediaItem.sharpness))
        {
            result = getValueForFloatProperty(MediaItem.sharpness);
        }
        else
        {
            // pseudo-random sharpness in [-0.1, 0.1) for uncurated photos
            result = -0.1f + random.nextFloat() * 0.2f;
            // The drawn value is stored, so later calls return the same number instead of a new
            // draw.
            setValueForFloatProperty(MediaItem.sharpness, result);
        }

        return result;
    }

    private void setSharpness(float sharpness)
    {
        setValueForFloatProperty(MediaItem.sharpness, sharpness);
    }

    public Signature getSignature()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        // Uncurated photos always return null.
        Signature result = null;
        if (isCurated())
        {
            try
            {
                // The signature is loaded once from SignatureCache and kept. A failed load is
                // logged and null is returned, and the cache field stays null so the next call
                // tries again.
                if (cachedSignature == null)
                {
                    cachedSignature = SignatureCache.getInstance().load(this);
                }

                result = cachedSignature;

            } catch (Exception e)
            {
                TagLogger.error("RP-PhotoCuration", "Failed to retreive photo signature! ", e);
            }
        }

        return result;
    }

    private void setSignature(Signature signature)
    {
        try
        {
            // Failures are logged and swallowed, so the caller continues even when saving the
            // signature fails.
            SignatureCache.getInstance().save(this, signature);
        } catch (Exception e)
        {
            TagLogger.error("RP-PhotoCuration", "There was a problem with saving the signature", e);
        }

    }
    
    public void setExternalMediaId(String value)
    {
        this.setValueForStringProperty(externalMediaId, value);
    }
    
    public void setStorageType(String backup_storage_type)
    {
        this.setValueForStringProperty(storageType, backup_storage_type);
    }

    public void setDateTaken(Date date) 
    {
         Date d = doNotMoveBackDate(date, dateTaken);
         if( d != null) 
         {
             this.setValueForDateProperty(dateTaken, date);
         }
    }

    public static MediaItem fromMediaItemProxy(com.altarel.realtimes.sdksupport.MediaItemProxy proxy)
    {
        MediaItem mediaItem = null;

        // Without a usable asset URI, null is returned and nothing else is read from the proxy.
        URL uri = MediaItem.parseAssetUri(proxy.getAssetUri());
        if (uri == null)
        {
            return mediaItem;
        }

        URL thumbUri = MediaItem.parseAssetUri(proxy.getThumbnailUri());

        mediaItem = new MediaItem();

        // The global id is an "ext" URL built from the asset scheme and the proxy identifier;
        // toMediaItemProxy strips it again.
        String globalId = new URL("ext", uri.getScheme(), proxy.getIdentifier()).toString();
        mediaItem.setPersistentID(globalId);

        // Non-file assets become external items set up by ConfigManager2. Media types other than
        // photo and video leave the media type unset.
        if (!uri.getScheme().equals("file"))
        {
            AppConfig cm = ConfigManager2.getConfig();
            cm.onMediaItemUrls(mediaItem, uri, thumbUri);
 
            // determine media type.
            if (proxy.getMediaType().getValue() == com.altarel.realtimes.MediaType.PHOTO)
            {
                mediaItem.setMediaType(65536);
            } else if (proxy.getMediaType().getValue()==com.altarel.realtimes.MediaType.VIDEO)
            {
                mediaItem.setMediaType(32768);
            } 
        } else {
            // File assets are rebuilt from the path by MediaItemFactory, replacing the item
            // created above. The persistent id set on that item is therefore dropped, and the
            // factory receives the global id instead.
            mediaItem = MediaItemFactory.fromPathWithGlobalId(uri.getPath(), null, globalId); 
        }
        
        // Set after the branch, so both kinds of item carry the same global id.
        mediaItem.setGlobalPersistentID(globalId);

        mediaItem.setTitle(proxy.getTitle());
        mediaItem.setReleaseDate(proxy.getCreationDate());

        // The proxy duration is in milliseconds, so 12,500 becomes 12.5 seconds.
        mediaItem.setPlaybackDuration(proxy.getDuration() / 1000.0);
 
        // Only photos with curation info are marked curated. Unlike applyCurationInfo, the faces
        // bit 0x20000 is not set here.
        if (proxy.getMediaType().getValue()==com.altarel.realtimes.MediaType.PHOTO && proxy.getCurationInfo() != null)
        {
            CurationInfoProxy cip = proxy.getCurationInfo();
            mediaItem.setVivacity(cip.getScore());
            mediaItem.setSharpness(cip.getSharpness());
            mediaItem.setFaces(cip.getFacesScore());
            mediaItem.setSignature(Signature.fromProxy(cip.getSignature()));
            mediaItem.setCurationVersion(cip.getVersion());
 
            // curated flag
            mediaItem.setFlags(mediaItem.getFlags() | FLAGS_ANALYSED);
        }

        return mediaItem;
    }

    public MediaItemProxy toMediaItemProxy()
    {
        MediaItemProxy proxy = null;

        // Strip the "ext" scheme from the identifier
        String identifier = this.getGlobalPersistentID();
        try
        {
            URL itemUrl = new URL(this.getGlobalPersistentID());
            // For "ext" ids, substring(1) drops the first character of the path and the rest
            // becomes the identifier. Other schemes, or an id that fails to parse, keep the full
            // global id.
            if (itemUrl.getScheme().equals("ext"))
            {
                identifier = itemUrl.getPath().substring(1);
            }
        }
        catch (Exception e)
        {
            TagLogger.error("RP-Application", "Error resolving item identifier: " + this.getGlobalPersistentID());
        }

        MediaType mediaType = MediaType.VIDEO;
        // This is an exact comparison: only a type of exactly 65536 maps to PHOTO, so 0x10001 maps
        // to VIDEO.
        if (this.getMediaType() == 65536)
        {
            mediaType = MediaType.PHOTO;
        }

        long duration = 0;
        if (mediaType == MediaType.VIDEO)
        {
            // Seconds become milliseconds, so 12.5 s becomes 12500. Photos keep 0.
            duration = (long)(this.getPlaybackDuration()*1000.0);
        }
 
        Uri assetUri = null;

        URL assetUrl = this.getAssetUrl();
        if( assetUrl != null )
        {
            // URLs with the "vzw" or "gendev" scheme are unwrapped by their device class before
            // being decoded and parsed. The artwork URL below is handled the same way.
            if("vzw".equals( assetUrl.getScheme() ) )
            {
                assetUrl = VerizonDevice.unwrapUrl( assetUrl );
            }
            else if("gendev".equals( assetUrl.getScheme() ) )
            {
                assetUrl = GenericRemoteDevice.unwrapUrl(assetUrl);
            }
            assetUri = Uri.parse( UrlDecoder.decode(assetUrl.toString()));
        }
 
        Uri artworkUri = null;

        URL artworkUrl = this.getArtworkUrl();
        if( artworkUrl != null )
        {
            if("vzw".equals( artworkUrl.getScheme() ) )
            {
                artworkUrl = VerizonDevice.unwrapUrl( artworkUrl );
            }
            else if("gendev".equals( artworkUrl.getScheme() ) )
            {
                artworkUrl = GenericRemoteDevice.unwrapUrl( artworkUrl );
            }
            artworkUri = Uri.parse( UrlDecoder.decode(artworkUrl.toString()));
        }
 
        proxy = new com.altarel.realtimes.sdksupport.MediaItemProxy( identifier, this.getTitle(), assetUri, artworkUri,
                this.getReleaseDate(), null, new com.altarel.realtimes.sdksupport.MediaTypeProxy(mediaType), null, duration);

        return proxy;
    }

    private static URL parseAssetUri(Uri uri)
    {
        URL url = null;

        if (uri != null)
        {
            try
            {
                // Only IllegalArgumentException is caught. An unparseable URI is logged and yields
                // null, as does a null URI.
                url = new URL(uri.toString());
            }
            catch (IllegalArgumentException e)
            {
                TagLogger.warn("RP-MediaLibrary", "SDK media item assetUri cannot be parsed to URL: " + uri.toString());
            }            
        }

        return url;
    }

    public interface ResolveCallback
    {
        /**
         * item is this or, for a virtual item, the chosen member. asset is null for some failures
         * in resolvePhotoAsset and never null in resolvePlayableAsset.
         */
        void mediaItemDidResolvePlayableAsset(MediaItem item, ResolvedAsset asset, Exception error);
    }

    /** where the cloud says the item came from (CloudTypeFlags.sourceToFlag) */
    public void setSourceType( int type )
    {
        setValueForIntProperty( sourceType, type );
    }

    /** the copy of the media that is a file on this device (the item itself when its asset is one), or null */
    public MediaItem getLinkedItem()
    {
        URL asset = getAssetUrl();
        return asset != null && "file".equals(asset.getScheme()) ? this : null;
    }

    /** the version stamp of the item's content, null while none is known */
    public String getVersion()
    {
        return versionStamp != 0L ? String.valueOf(versionStamp) : null;
    }

    /** true when the item has coordinates */
    public boolean hasLocation()
    {
        return getLocation().hasGeoLocation();
    }

    /** the key the item's image is cached under: its artwork URL, else its persistent id */
    public String getImageKey()
    {
        URL artwork = getArtworkUrl();
        return artwork != null ? artwork.toString() : getPersistentID();
    }

    /** the names of the people a transfer of this item goes to, while it is under way */
    private transient List<String> recipients;

    public void setRecipients( List<String> recipients )
    {
        this.recipients = recipients;
    }
}
