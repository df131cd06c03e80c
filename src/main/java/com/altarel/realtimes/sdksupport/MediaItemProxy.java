package com.altarel.realtimes.sdksupport;

import android.net.Uri;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Entity for a local media item.
 */
public class MediaItemProxy implements Serializable
{
	private static final long serialVersionUID = 1;
	
	/**
	 * Constructor.
	 * @param identifier identifier
	 * @param title title
	 * @param assetUri asset path
	 * @param thumbnailUri thumbnail path
	 * @param creationDate creation date
	 * @param location location
	 * @param mediaType media type
	 * @param curationInfo curation info
	 * @param duration video duration
	 */
	public MediaItemProxy(String identifier, String title, Uri assetUri, Uri thumbnailUri,
		Date creationDate, LocationProxy location, MediaTypeProxy mediaType, 
		CurationInfoProxy curationInfo, long duration) {

		mIdentifier = identifier;
		mTitle = title;
		mAssetUri = assetUri;
		mThumbnailUri = thumbnailUri;
		mCreationDate = creationDate;
		mLocation = location;
		mMediaType = mediaType;
        mCurationInfo = curationInfo;
        mDuration = duration;
        
        // Only the constructor replaces null URIs with Uri.EMPTY. A deserialized item holds null
        // URIs when the stream stored a null.
        if (mAssetUri == null) {
        	mAssetUri = Uri.EMPTY;
        }

        if (mThumbnailUri == null) {
        	mThumbnailUri = Uri.EMPTY;
        }
	}
	
	/**
	 * Gets the identifier.
	 * @return identifier
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Gets the title.
	 * @return title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Gets the asset path.
	 * @return asset path
	 */
	public Uri getAssetUri() {
		return mAssetUri;
	}

	/**
	 * Gets the thumbnail path.
	 * @return thumbnail path
	 */
	public Uri getThumbnailUri() {
		return mThumbnailUri;
	}

	/**
	 * Gets the creation date.
	 * @return creation date
	 */
	public Date getCreationDate() {
		return mCreationDate;
	}

	/**
	 * Gets the location.
	 * @return location
	 */
	public LocationProxy getLocation() {
		return mLocation;
	}

	/**
	 * Gets the media type property.
	 * @return the media type
	 */
	public MediaTypeProxy getMediaType() {
		return mMediaType;
	}

	/**
	 * Gets the curation info.
	 * @return curation info object
	 */
	public CurationInfoProxy getCurationInfo() {
		return mCurationInfo;
	}

	/**
	 * Gets the duration.
	 * @return the video duration
	 */
	public long getDuration() {
		return mDuration;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// MediaItemProxy - serialization
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Custom read for object.
	 * @param input input stream
	 */
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		// Unknown versions are read as form 2. Form 1 has no title, so mTitle stays null.
		int version = input.readInt();
		
		switch (version) {
		default:
		case 2:
			readLatestFields(input);
			break;
		
		case 1:
			readBaseFields(input);
			break;
		}
	}
	
	/**
	 * Custom read for latest fields.
	 * @param input input stream
	 */
	private void readLatestFields(ObjectInputStream input) 
		throws IOException, ClassNotFoundException {

		// original fields
		readBaseFields(input);
		
		// added in serial form 2
		mTitle = StreamCodec.readNullableString(input);
	}
	
	/**
	 * Custom read for base fields.
	 * @param input input stream
	 */
	private void readBaseFields(ObjectInputStream input) 
		throws IOException, ClassNotFoundException {

		// original fields
		mIdentifier = input.readUTF();

        // A stored null becomes a null Uri, not Uri.EMPTY.
        String uri = StreamCodec.readNullableString(input);
		mAssetUri = (uri != null) ? Uri.parse(uri) : null;

        uri = StreamCodec.readNullableString(input);
		mThumbnailUri = (uri != null) ? Uri.parse(uri) : null;

        // The remaining fields are read in exactly the order writeBaseFields writes them.
        mCreationDate = (Date)input.readObject();
        mLocation = (LocationProxy)input.readObject();
        mMediaType = (MediaTypeProxy)input.readObject();
        mCurationInfo = (CurationInfoProxy)input.readObject();
        mDuration = input.readLong();
	}
	
	/**
	 * Custom write for object.
	 * @param output output stream
	 */
	private void writeObject(ObjectOutputStream output)
		throws IOException {
		
		// always save out the latest serial form
		output.writeInt(2);
		
		// Form 2 is form 1 with the title added at the end, so readBaseFields serves both forms.
		writeLatestFields(output);
	}
	
	/**
	 * Custom write for latest fields.
	 * @param output output stream
	 */
	private void writeLatestFields(ObjectOutputStream output) 
		throws IOException {
		
		// write base fields
		writeBaseFields(output);
		
		// added in serial form 2
        StreamCodec.writeNullableString(output, mTitle);
	}

	/**
	 * Custom write for base fields.
	 * @param output output stream
	 */
	private void writeBaseFields(ObjectOutputStream output) 
		throws IOException {

		// original fields
		output.writeUTF(mIdentifier);
        
        // The identifier above goes through writeUTF, which rejects null. The URIs go through the
        // null marker instead.
        StreamCodec.writeNullableString(output, (mAssetUri != null) ? 
        	mAssetUri.toString() : null);

        StreamCodec.writeNullableString(output, (mThumbnailUri != null) ? 
        	mThumbnailUri.toString() : null);

        output.writeObject(mCreationDate);
        output.writeObject(mLocation);
        output.writeObject(mMediaType);
        output.writeObject(mCurationInfo);
        // Duration is the last form 1 field, and readBaseFields reads it last too.
        output.writeLong(mDuration);
	}

	////////////////////////////////////////////////////////////////////////////
	// MediaItemProxy - properties
	////////////////////////////////////////////////////////////////////////////
	
	/** identifier */
	private String mIdentifier;
	/** title */
	private String mTitle;
	/** path to asset */
	private Uri mAssetUri;
	/** path to thumbnail */
	private Uri mThumbnailUri;
	/** creation date */
	private Date mCreationDate;
	/** location */
	private LocationProxy mLocation;
	/** media type */
	private MediaTypeProxy mMediaType;
	/** curation info */
	private CurationInfoProxy mCurationInfo;
    /** video duration */
    private long mDuration;
}
